/*
 * Drives NotificationChannels.ensureChannels under Robolectric. It installs grouped channels named
 * in the language stored under "lang" in the "gravity_locale" preferences, deletes a retired
 * channel id, and resolves notification kinds to channel ids through channelForKind. The static
 * appliedConfigKey records whether a language was already applied, and the static vendorChannelIds
 * holds vendor renames, so the tests reset both to stay independent of run order.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

    @Test
    public void appliesLocalizedChannelsOncePerLanguageAndDropsRetiredIds() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Seeds the retired id so that the run can show ensureChannels deletes it.
        nm.createNotificationChannel(new NotificationChannel("call_incoming", "old", NotificationManager.IMPORTANCE_HIGH));
        SharedPreferences locale = ctx.getSharedPreferences("gravity_locale", Context.MODE_PRIVATE);
        locale.edit().putString("lang", "en").commit();
        // Clears the applied marker so this run installs channels even if an earlier test in the
        // same process already applied "en".
        NotificationChannels.appliedConfigKey = null;

        NotificationChannels.ensureChannels(ctx);
        assertEquals(3, nm.getNotificationChannelGroups().size());
        // Nine channels in three groups; the seeded retired channel is gone rather than counted.
        assertEquals(9, nm.getNotificationChannels().size());
        assertNull(nm.getNotificationChannel("call_incoming"));
        NotificationChannel call = nm.getNotificationChannel(NotificationChannels.channelForKind(null, "call_incoming"));
        assertEquals("Incoming calls", call.getName());
        assertEquals("conversations", call.getGroup());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, call.getAudioAttributes().getUsage());

        // The same language applies nothing again; another one renames the channels.
        nm.deleteNotificationChannel("digest");
        NotificationChannels.ensureChannels(ctx);
        assertNull(nm.getNotificationChannel("digest"));
        locale.edit().putString("lang", "zh").commit();
        NotificationChannels.ensureChannels(ctx);
        assertNotNull(nm.getNotificationChannel("digest"));
        assertEquals("来电", nm.getNotificationChannel("call_incoming_v2").getName());
    }

    @Test
    public void vendorOverridesRenameTheInstalledChannelAndItsKinds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppHost.freshProcess();
        // Maps the base id "chat_message" to a vendor id, so the installed channel and every kind
        // routed to that base use the vendor id instead.
        NotificationChannels.vendorChannelIds = new java.util.HashMap<>(java.util.Map.of("chat_message", "chat_message_mi"));
        NotificationChannels.ensureChannels(ctx);
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel("chat_message_mi"));
        assertEquals("chat_message_mi", NotificationChannels.channelForKind(null, "ticket_reply"));
        // A base channel passed as the first argument is used instead of the kind's own channel,
        // and the vendor rename then applies to it.
        assertEquals("chat_message_mi", NotificationChannels.channelForKind("chat_message", "digest"));
        // Resets the static override so later tests see no renames.
        NotificationChannels.vendorChannelIds = null;
    }
}
