package space.bradevex.companion;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int home_shadow_auto = 2130968620;
  }

  public static final class dimen {
    private dimen() {}

    public static int home_radius = 2131034122;
  }

  public static final class drawable {
    private drawable() {}

    public static int home_bg_fill = 2131099682;

    public static int home_dot = 2131099683;

    public static int home_glass_sheen = 2131099684;

    public static int home_mark = 2131099685;

    public static int home_pill = 2131099686;

    public static int home_preview_any = 2131099687;

    public static int home_preview_art = 2131099688;

    public static int home_preview_avatar = 2131099689;

    public static int home_preview_bar = 2131099690;

    public static int home_preview_bg = 2131099691;

    public static int home_preview_custom = 2131099692;

    public static int home_preview_discord = 2131099693;

    public static int home_preview_nowplaying = 2131099694;

    public static int home_refresh = 2131099695;

    public static int home_round_box = 2131099696;

    public static int ic_notify = 2131099707;

    public static int ic_share_background = 2131099708;

    public static int ic_share_computer = 2131099709;

    public static int ic_share_computer_fg = 2131099710;

    public static int ic_share_phone = 2131099711;

    public static int ic_share_phone_fg = 2131099712;
  }

  public static final class id {
    private id() {}

    public static int home_chrono = 2131165337;

    public static int home_clock = 2131165338;

    public static int home_text = 2131165339;
  }

  public static final class layout {
    private layout() {}

    public static int home_chrono = 2131362384;

    public static int home_chrono_auto = 2131362385;

    public static int home_chrono_dark = 2131362386;

    public static int home_chrono_light = 2131362387;

    public static int home_clock = 2131362388;

    public static int home_clock_auto = 2131362389;

    public static int home_clock_dark = 2131362390;

    public static int home_clock_light = 2131362391;

    public static int home_clock_thin = 2131362392;

    public static int home_clock_thin_auto = 2131362393;

    public static int home_clock_thin_dark = 2131362394;

    public static int home_clock_thin_light = 2131362395;

    public static int home_preview_any = 2131362396;

    public static int home_preview_custom = 2131362397;

    public static int home_preview_discord = 2131362398;

    public static int home_preview_nowplaying = 2131362399;

    public static int home_text_auto = 2131362400;

    public static int home_text_auto_bold = 2131362401;

    public static int home_text_dark = 2131362402;

    public static int home_text_dark_bold = 2131362403;

    public static int home_text_light = 2131362404;

    public static int home_text_light_bold = 2131362405;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131427328;

    public static int ic_launcher_round = 2131427329;
  }

  public static final class string {
    private string() {}

    public static int home_any_description = 2131558447;

    public static int home_any_label = 2131558448;

    public static int home_custom_description = 2131558449;

    public static int home_custom_label = 2131558450;

    public static int home_discord_description = 2131558451;

    public static int home_discord_label = 2131558452;

    public static int home_nowplaying_description = 2131558453;

    public static int home_nowplaying_label = 2131558454;

    public static int place_picker_go = 2131558464;

    public static int cancel = 2131558465;

    public static int place_picker_coordinates_title = 2131558466;

    public static int place_picker_coordinates_hint = 2131558467;

    public static int place_coordinates_supporting = 2131558468;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;

    public static int home_widget_any = 2131755009;

    public static int home_widget_custom = 2131755010;

    public static int home_widget_discord = 2131755011;

    public static int home_widget_nowplaying = 2131755012;

    public static int shortcuts = 2131755013;
  }
}
