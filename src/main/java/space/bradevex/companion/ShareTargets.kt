package space.bradevex.companion

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlin.concurrent.thread

/**
 * Share targets for the system share sheet: one dynamic, long-lived shortcut
 * per phone or computer you can send to, capped at what the launcher allows.
 * TVs, this device and anything that can't receive stay out.
 */
object ShareTargets {

    const val EXTRA_DEVICE = "space.bradevex.companion.DEVICE"

    // Every target carries CATEGORY; phones also carry CATEGORY_PHONE, which
    // is how deviceFor tells a phone from a computer.
    private const val CATEGORY = "space.bradevex.companion.category.SEND_TO_DEVICE"
    private const val CATEGORY_PHONE = "space.bradevex.companion.category.PHONE"

    private const val PREFIX = "send:"

    // How long a sync counts as fresh for refresh(ifStale = true): six hours.
    private const val REFRESH_MS = 6 * 60 * 60 * 1000L

    /**
     * For example, device "abc" gets "send:abc", and deviceFor strips the prefix back off.
     */
    fun idFor(deviceId: String) = PREFIX + deviceId

    /**
     * rank is the index in the wanted list, where 0 is the last target.
     */
    private fun shortcut(context: Context, d: SendApi.Device, rank: Int): ShortcutInfoCompat {
        val phone = d.kind == "phone"
        val categories = buildSet {
            add(CATEGORY)
            if (phone) add(CATEGORY_PHONE)
        }
        return ShortcutInfoCompat.Builder(context, idFor(d.id))
            .setShortLabel(d.name)
            .setLongLabel("Send to ${d.name}")
            .setIcon(
                IconCompat.createWithResource(
                    context,
                    if (phone) R.drawable.ic_share_phone else R.drawable.ic_share_computer
                )
            )
            .setIntent(
                Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra(EXTRA_DEVICE, d.id)
            )
            .setCategories(categories)
            .setLongLived(true)
            .setRank(rank)
            .build()
    }

    /** Publish the targets worth publishing from a full listing; no-op when unchanged. */
    fun sync(context: Context, all: List<SendApi.Device>) {
        // The application context is used because the background thread in refresh also calls
        // sync.
        val ctx = context.applicationContext
        val prefs = Prefs(ctx)
        // When signed out, anything published is withdrawn instead of updated.
        if (!prefs.signedIn) {
            clear(ctx)
            return
        }
        // Even when nothing changes, this listing counts as the latest sync.
        prefs.shareTargetsSynced = System.currentTimeMillis()
        // coerceAtLeast(1) keeps take(cap) from emptying the list, and 4 is used when the query
        // throws.
        val cap = runCatching { ShortcutManagerCompat.getMaxShortcutCountPerActivity(ctx).coerceAtLeast(1) }
            .getOrElse { 4 }
        // The sort is stable and lifts only the match, so with no match the listing order stands.
        val lastTarget = prefs.lastTarget

        // Receive-capable phones and computers other than this one, the
        // device last sent to first; trimmed to the launcher's cap.
        val wanted = all
            .filter { !it.self && (it.kind == "phone" || it.kind == "desktop") && it.canReceive }
            .sortedByDescending { it.id == lastTarget }
            .take(cap)
            .mapIndexed { i, d -> shortcut(ctx, d, i) }

        runCatching {
            // Only ids with PREFIX take part, so other dynamic shortcuts don't spoil the
            // comparison.
            val dynamic = ShortcutManagerCompat.getDynamicShortcuts(ctx)
                .filter { it.id.startsWith(PREFIX) }
            // Targets whose id, label, position and categories are unchanged need no republish.
            val sameList = dynamic.size == wanted.size &&
                dynamic.sortedBy { it.rank }.zip(wanted).all { (a, b) ->
                    a.id == b.id && a.shortLabel.toString() == b.shortLabel.toString() &&
                        a.rank == b.rank && a.categories == b.categories
                }
            // runCatching is inline, so this return leaves sync itself and skips the republish
            // below.
            if (sameList) return

            // Clear stale targets by id, including long-lived ones, then
            // publish the list whole.
            val ours = (dynamic + ours(ctx)).map { it.id }.toSet() - wanted.map { it.id }.toSet()
            // Cached long-lived copies can outlive the dynamic set, so stale ids are dropped here
            // before the dynamic list is replaced.
            if (ours.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(ctx, ours.toList())
            // This replaces the whole dynamic set, so each rank equals its index in wanted.
            ShortcutManagerCompat.setDynamicShortcuts(ctx, wanted)
        }
        // Failures are silent here: the share sheet simply lists without us.
    }

    /**
     * A light refresh: republish when the last sync is older than
     * [REFRESH_MS], or always when [ifStale] is false. One background
     * fetch; on failure the current list stays and the stamp is set so the
     * next try comes after about fifteen minutes. [sync] no-ops when
     * nothing changed.
     */
    fun refresh(context: Context, ifStale: Boolean = false) {
        val ctx = context.applicationContext
        val prefs = Prefs(ctx)
        if (!prefs.signedIn) return
        if (ifStale && System.currentTimeMillis() - prefs.shareTargetsSynced < REFRESH_MS) return
        // Stamp before the fetch so further calls don't start another one.
        prefs.shareTargetsSynced = System.currentTimeMillis()
        thread(isDaemon = true, name = "bradevex-share-targets") {
            // On failure the stamp moves 20,700,000 ms back (21,600,000 − 900,000), so it turns
            // stale 900,000 ms (15 minutes) later.
            when (val r = SendApi.devices(ctx)) {
                is SendApi.Result.Ok -> sync(ctx, r.value)
                // Roughly fifteen minutes until the next try.
                else -> prefs.shareTargetsSynced =
                    System.currentTimeMillis() - (REFRESH_MS - 15 * 60 * 1000L)
            }
        }
    }

    /** Withdraw every target we published (e.g. on sign-out). */
    fun clear(context: Context) {
        val ctx = context.applicationContext
        // Dynamic and cached stores alike — a leftover is worse than a
        // redundant call.
        runCatching {
            // An id can be both dynamic and cached, hence distinct.
            val ours = (ShortcutManagerCompat.getDynamicShortcuts(ctx) + ours(ctx))
                .map { it.id }.filter { it.startsWith(PREFIX) }.distinct()
            if (ours.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(ctx, ours)
            ShortcutManagerCompat.removeAllDynamicShortcuts(ctx)
        }
        // Zero makes the next refresh(ifStale = true) run at once.
        Prefs(ctx).shareTargetsSynced = 0L
    }

    /** Report a target as used so the system can rank it up. */
    fun used(context: Context, device: SendApi.Device) {
        // These are the same kinds sync publishes, so other kinds have no target to report.
        if (device.kind != "phone" && device.kind != "desktop") return
        runCatching { ShortcutManagerCompat.reportShortcutUsed(context.applicationContext, idFor(device.id)) }
    }

    /** Our shortcuts among the dynamic and cached ones, by id. */
    private fun ours(context: Context): List<ShortcutInfoCompat> = runCatching {
        // When the query throws, the result is empty, so callers see no targets.
        ShortcutManagerCompat.getShortcuts(
            context,
            ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or
                ShortcutManagerCompat.FLAG_MATCH_CACHED
        ).filter { it.id.startsWith(PREFIX) }
    }.getOrElse { emptyList() }

    /** The device a published target stands for (launch intent), or null. */
    fun deviceFor(context: Context, shortcutId: String?): SendApi.Device? {
        // Null or foreign ids return without querying the shortcut manager.
        if (shortcutId == null || !shortcutId.startsWith(PREFIX)) return null
        // Only targets we currently publish — anything else is stale.
        val live = ours(context).firstOrNull { it.id == shortcutId } ?: return null
        return SendApi.Device(
            shortcutId.removePrefix(PREFIX),
            live.shortLabel.toString(),
            if (live.categories?.contains(CATEGORY_PHONE) == true) "phone" else "desktop",
            false,
            true,
            false
        )
    }
}
