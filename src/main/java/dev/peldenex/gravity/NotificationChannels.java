/*
 * Sets up the Android notification channels and routes pushed kinds to them. ensureChannels stores
 * the application context in appContext, and until that happens resolveVendorChannelId passes ids
 * through unchanged, so vendor overrides take effect only after a first ensureChannels call on API
 * 26 or later. appliedConfigKey makes ensureChannels a no-op until the resolved language tag
 * changes, while vendorChannelIds is filled once from a string resource and then reused by both
 * createChannel and channelForKind. Channel and group names come from a Context reconfigured to
 * the app's stored language rather than the system one.
 */
package dev.peldenex.gravity;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cn.jiguang.commons.a.d0_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's Android notification channels and channel groups (API 26+), and the mapping of
 * pushed notification kinds onto channel ids, with per-manufacturer channel id overrides.
 *
 * <pre>
 *   chat / peer requests / feedback / tickets / moderation → chat_message
 *   call_incoming      → call_incoming_v2
 *   call_missed        → call_missed
 *   connection_request → connection_request
 *   connections / joins / profile views → network_activity
 *   weekly digest / app update / win-backs → digest
 *   (unknown)          → network_activity
 * </pre>
 */
public final class NotificationChannels {

    /** One channel definition (id, group, name, description, importance, sound, vibration, badge). */
    public static final class ChannelSpec {
        /**
         * The specs below use only three group ids: conversations, network and background.
         */
        public final String id, group;
        /**
         * Name and description are resource ids, resolved in createChannel against the localized
         * Context, so the text follows the app language.
         */
        public final int nameResId, descriptionResId, importance;
        /**
         * usesSound is ignored for call_incoming_v2, which always takes the ringtone branch, and
         * vibrates is read only in the plain sound branch.
         */
        public final boolean usesSound, vibrates, showBadge;

        public ChannelSpec(
                String id,
                String group,
                int nameResId,
                int descriptionResId,
                int importance,
                boolean usesSound,
                boolean vibrates,
                boolean showBadge) {
            this.id = id;
            this.group = group;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.importance = importance;
            this.usesSound = usesSound;
            this.vibrates = vibrates;
            this.showBadge = showBadge;
        }
    }

    // The app's 9 channels.
    public static final ChannelSpec[] CHANNEL_SPECS =
            new ChannelSpec[] {
                new ChannelSpec(
                        "chat_message",
                        "conversations",
                        R.string.ch_chat_message,
                        R.string.chd_chat_message,
                        NotificationManager.IMPORTANCE_HIGH,
                        true,
                        true,
                        true),
                new ChannelSpec(
                        "call_incoming_v2",
                        "conversations",
                        R.string.ch_call_incoming,
                        R.string.chd_call_incoming,
                        NotificationManager.IMPORTANCE_HIGH,
                        true,
                        true,
                        false),
                new ChannelSpec(
                        "call_missed",
                        "conversations",
                        R.string.ch_call_missed,
                        R.string.chd_call_missed,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        true,
                        false,
                        true),
                new ChannelSpec(
                        "connection_request",
                        "network",
                        R.string.ch_connection_request,
                        R.string.chd_connection_request,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        true,
                        false,
                        true),
                new ChannelSpec(
                        "network_activity",
                        "network",
                        R.string.ch_network_activity,
                        R.string.chd_network_activity,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        true,
                        false,
                        false),
                new ChannelSpec(
                        "digest",
                        "network",
                        R.string.ch_digest,
                        R.string.chd_digest,
                        NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false),
                new ChannelSpec(
                        "in_call",
                        "background",
                        R.string.ch_in_call,
                        R.string.chd_in_call,
                        NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false),
                new ChannelSpec(
                        "presence_location",
                        "background",
                        R.string.ch_presence_location,
                        R.string.chd_presence_location,
                        NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false),
                new ChannelSpec(
                        "push_fallback",
                        "background",
                        R.string.ch_push_fallback,
                        R.string.chd_push_fallback,
                        NotificationManager.IMPORTANCE_MIN,
                        false,
                        false,
                        false),
            };

    // Retired channel ids, deleted whenever the channels are (re)applied.
    public static final String[] CHANNEL_IDS_TO_DELETE =
            new String[] {
                "connection_accepted",
                "profile_view",
                "feedback",
                "weekly_digest",
                "invite_joined",
                "friends_connected",
                "p2p_request",
                "ongoing_call",
                "screen_cast",
                "default",
                "com.equimaps.capacitor_background_geolocation",
                "call_incoming",
                "fcm_fallback_notification_channel",
            };

    /**
     * Server-pushed kind → channel id:
     *   chat/peer/staff/ticket/moderation → chat_message ; call_incoming → call_incoming_v2 ;
     *   call_missed → call_missed ; connection_request → connection_request ;
     *   connections/joins/profile views → network_activity ; weekly_digest/win-backs/app_update → digest.
     */
    public static final HashMap channelAliases = new HashMap();

    static {
        // No kind appears in more than one of these lists or single puts, so no later put
        // overwrites an earlier mapping.
        String[] chatKinds =
                new String[] {
                    "chat_message",
                    "p2p_request",
                    "feedback",
                    "ticket_new",
                    "ticket_assigned",
                    "ticket_overdue",
                    "ticket_user_reply",
                    "ticket_reply",
                    "ticket_resolved",
                    "verification_approved",
                    "verification_rejected",
                    "content_removed",
                    "moderation_warning",
                    "account_suspended",
                };
        for (String k : chatKinds) channelAliases.put(k, "chat_message");
        // Only call_incoming is renamed; call_missed and connection_request map to themselves so
        // they are not sent to the fallback channel.
        channelAliases.put("call_incoming", "call_incoming_v2");
        channelAliases.put("call_missed", "call_missed");
        channelAliases.put("connection_request", "connection_request");
        String[] networkKinds =
                new String[] {
                    "connection_accepted",
                    "invite_joined",
                    "invite_joined_chain",
                    "friends_connected",
                    "profile_view",
                    "profile_view_anon",
                };
        for (String k : networkKinds) channelAliases.put(k, "network_activity");
        String[] digestKinds =
                new String[] {
                    "weekly_digest",
                    "app_update",
                    "win_back_unread",
                    "win_back_requests",
                    "win_back_views",
                    "win_back_org",
                    "win_back_similar",
                    "win_back_growth",
                    "win_back_generic",
                };
        // Kinds missing from every list here are not keys, so channelForKind sends them to
        // network_activity.
        for (String k : digestKinds) channelAliases.put(k, "digest");
    }

    // Vendor channel-id overrides (id -> vendor id), parsed once from the vendor_channel_ids
    // string resource and cached.
    public static volatile HashMap vendorChannelIds = null;

    // App context captured by ensureChannels; lets resolveVendorChannelId read the overrides.
    public static Context appContext = null;

    /** Map a server-pushed category onto a real installed channel id (vendor-overridden). */
    public static String channelForKind(String explicitChannelId, String kind) {
        // An explicit id is used only if it equals a base id in CHANNEL_SPECS; for example,
        // channel "digest" with kind "chat_message" returns digest, while an unknown or override
        // id is ignored and the kind decides.
        if (explicitChannelId != null) {
            for (int i = 0; i < CHANNEL_SPECS.length; i++) {
                if (CHANNEL_SPECS[i].id.equals(explicitChannelId)) {
                    return resolveVendorChannelId(explicitChannelId);
                }
            }
        }
        // A null or unmapped kind falls back to network_activity, and both return paths go through
        // the vendor lookup.
        String mapped = (kind == null) ? null : (String) channelAliases.get(kind);
        return resolveVendorChannelId(mapped != null ? mapped : "network_activity");
    }

    /** Config key ("2|" + language tag) of the last successful ensureChannels run. */
    public static volatile String appliedConfigKey = null;

    /** The language to name channels in: the app's stored choice, else the system default. */
    public static Locale resolveLocale(Context context) {
        // Only "zh" and "en" are recognised; any other stored value, or none, uses the device
        // default.
        String lang =
                context
                        .getApplicationContext()
                        .getSharedPreferences("gravity_locale", Context.MODE_PRIVATE)
                        .getString("lang", null);
        if ("zh".equals(lang)) return Locale.SIMPLIFIED_CHINESE;
        if ("en".equals(lang)) return Locale.ENGLISH;
        return Locale.getDefault();
    }

    /** A Context whose resources resolve to the app's language. */
    public static Context localizedContext(Context context) {
        Context appCtx = context.getApplicationContext();
        // Copying the current Configuration keeps every other setting and changes only the locale.
        Configuration cfg = new Configuration(appCtx.getResources().getConfiguration());
        cfg.setLocale(resolveLocale(appCtx));
        return appCtx.createConfigurationContext(cfg);
    }

    /**
     * Create-or-update every app channel and group, and delete retired ones. Does nothing if
     * already applied for the current app language.
     */
    public static void ensureChannels(Context context) {
        // Older devices return before appContext is set, so vendor overrides stay off there as
        // well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Context appCtx = context.getApplicationContext();
        // Set before the early returns below, so even a call for an already-applied key keeps
        // appContext available to resolveVendorChannelId.
        appContext = appCtx;
        // Re-apply (and so rename groups/channels) only when the app language changes.
        String cfgKey = "2|" + resolveLocale(appCtx).toLanguageTag();
        // This is a lock-free fast path, and volatile makes a key written by another thread
        // visible here; for example, a stored "en" gives the key "2|en".
        if (cfgKey.equals(appliedConfigKey)) return;
        synchronized (NotificationChannels.class) {
            // Rechecked under the class lock because another thread may have finished the same key
            // while this one waited.
            if (cfgKey.equals(appliedConfigKey)) return;
            NotificationManager nm =
                    (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns without recording the key, so the next call tries the whole pass again.
            if (nm == null) return;
            Context localized = localizedContext(appCtx);
            try {
                // Groups first, before the channels that reference them.
                NotificationChannelGroup[] groups = new NotificationChannelGroup[3];
                cn.jiguang.av.a0_2.i();
                groups[0] = cn.jiguang.av.z_2.c(localized.getString(R.string.chg_conversations));
                cn.jiguang.av.a0_2.i();
                groups[1] =
                        androidx.credentials.provider.NetworkChannelGroup.create(
                                localized.getString(R.string.chg_network));
                cn.jiguang.av.a0_2.i();
                groups[2] = cn.jiguang.av.a0_2.d(localized.getString(R.string.chg_background));
                // All three groups are registered in one call before any channel refers to them.
                nm.createNotificationChannelGroups(Arrays.asList(groups));
                for (ChannelSpec s : CHANNEL_SPECS) {
                    // For an existing id, Android updates only limited fields such as name and
                    // description, which is how a language change renames channels here.
                    nm.createNotificationChannel(createChannel(localized, s));
                }
                // Drop retired ids so the settings list doesn't keep them.
                for (String id : CHANNEL_IDS_TO_DELETE) nm.deleteNotificationChannel(id);
            } catch (Exception e) {
                // appliedConfigKey stays unchanged, so the next call repeats the pass; steps that
                // finished before the exception stay in effect.
                Log.w("NotificationChannels", "ensureAll failed", e);
                return;
            }
            // Recorded only after every group, channel and deletion call returned without
            // throwing.
            appliedConfigKey = cfgKey;
        }
    }

    /**
     * Builds one channel from a spec, using the text from the given context and the
     * vendor-resolved id; the ringtone branch is chosen by base id, sound by usesSound, and the
     * last branch handles silent channels.
     */
    public static NotificationChannel createChannel(Context context, ChannelSpec spec) {
        cn.jiguang.commons.a.i0_2.e();
        // Resolving here means that, on a manufacturer with an override, the installed channel
        // carries the same id that channelForKind returns.
        String channelId = resolveVendorChannelId(spec.id);
        NotificationChannel channel =
                cn.jiguang.av.a0_2.c(
                        spec.importance,
                        channelId,
                        context.getString(spec.nameResId));
        cn.jiguang.commons.a.b0_2.h(
                context.getString(spec.descriptionResId),
                channel);
        cn.jiguang.commons.a.b0_2.j(spec.group, channel);
        channel.setShowBadge(spec.showBadge);
        d0_2.i(channel);

        // Matched on the base id, so the ringtone branch still applies when an override renames
        // the channel.
        if (spec.id.equals("call_incoming_v2")) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes audio =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            channel.setSound(ringtone, audio);
            cn.jiguang.av.y_2.d(channel);
            // The pattern reads as a 0 ms delay, 800 ms of vibration and then 800 ms off.
            channel.setVibrationPattern(new long[] {0, 800, 800});
            cn.jiguang.av.x_2.h(channel);
        } else if (spec.usesSound) {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            // chat_message gets instant-communication usage, and the other sounding channels get
            // plain notification usage.
            AudioAttributes alarm =
                    new AudioAttributes.Builder()
                            .setUsage(
                                    spec.id.equals("chat_message")
                                            ? AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT
                                            : AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            cn.jiguang.av.y_2.e(channel, alarm);
            // Among the sounding non-call channels, only chat_message has vibrates set to true.
            channel.enableVibration(spec.vibrates);
        } else {
            // Channels without sound.
            cn.jiguang.commons.a.i0_2.h(channel);
            cn.jiguang.commons.a.c0_2.b(channel);
        }
        return channel;
    }

    /** Resolve a base channel id to this manufacturer's configured override id (else itself). */
    public static String resolveVendorChannelId(String id) {
        // With no appContext, ids pass through and nothing is cached, so the override map can
        // still load on a later call.
        Context ctx = appContext;
        if (ctx == null || id == null) return id;
        HashMap out = vendorChannelIds;
        // The first call with a context builds the map; concurrent first calls may each build one,
        // and the last assignment is kept.
        if (out == null) {
            out = new HashMap();
            try {
                // The lower-cased manufacturer is matched by substring, so mixed-case or suffixed
                // names still match; the first group of substrings picks one subtree, the second
                // group another, and anything else gives no subtree and an empty map.
                String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
                String subtree =
                        (brand.contains("xiaomi") || brand.contains("redmi"))
                                ? "xiaomi"
                                : (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme"))
                                        ? "oppo"
                                        : null;
                // getIdentifier returns 0 when the resource is absent, which also leaves the map
                // empty.
                int resId =
                        ctx.getResources()
                                .getIdentifier("vendor_channel_ids", "string", ctx.getPackageName());
                if (subtree != null && resId != 0) {
                    // The resource is JSON keyed by subtree name, each value an object of base id
                    // to override id; for example, {"oppo":{"digest":"d2"}} maps digest to d2 on a
                    // matching device.
                    JSONObject root = new JSONObject(ctx.getString(resId));
                    JSONObject ids = root.optJSONObject(subtree);
                    if (ids != null) {
                        Iterator it = ids.keys();
                        while (it.hasNext()) {
                            String k = (String) it.next();
                            // The fallback keeps the base id when no value can be read for that
                            // key.
                            out.put(k, ids.optString(k, k));
                        }
                    }
                }
            } catch (Exception ignored) {}
            // Cached even when empty or left partly filled by an error, so later calls skip the
            // parse.
            vendorChannelIds = out;
        }
        // Ids with no override, including every id on other manufacturers, return unchanged.
        String mapped = (String) out.get(id);
        return mapped != null ? mapped : id;
    }
}
