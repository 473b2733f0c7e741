package androidx.core.remoteviews;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int invalid_list_item = 2131362408;
    }
}
