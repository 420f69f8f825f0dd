/*
 * Tests the SmsConsent plugin. start keeps its call open until an SMS-retrieved broadcast arrives.
 * On success, the plugin launches the consent intent for a result and settles the call with the
 * message the user allowed. A timeout, a newer start or stop settles the call without a message.
 * pickPhoneNumber reports itself unavailable without Play services.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SmsConsentTest extends HostTestBase {

    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
    }

    /** Plays Play services, which holds the permission the app's receiver asks of its sender. */
    private void retrieved(int status, Intent consent) {
        shadowOf(host.activity().getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        host.context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        host.idle();
    }

    private String start() throws Exception {
        String id = host.send("SmsConsent", "start", new JSONObject());
        // A null reply after 300 ms shows the call is still pending.
        assertNull(host.await(id, 300));
        return id;
    }

    @Test
    public void consentedSmsSettlesTheKeptStartWithItsMessage() throws Exception {
        String id = start();
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        retrieved(CommonStatusCodes.SUCCESS, consent);
        // The consent intent carried by the broadcast is launched for a result from the activity.
        ShadowActivity.IntentForResult asked = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), asked.intent.getAction());

        shadowOf(host.activity()).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"));
        // Returning RESULT_OK with the message settles the start that was kept open.
        JSONObject data = host.await(id, 10000).getJSONObject("data");
        assertEquals("Your code is 123456", data.getString("message"));
        assertEquals(true, data.getBoolean("available"));
    }

    @Test
    public void timeoutRestartOrStopSettlesTheStartWithoutAMessage() throws Exception {
        String timedOut = start();
        retrieved(CommonStatusCodes.TIMEOUT, null);
        // A timeout settles the call without a message field.
        assertFalse(host.await(timedOut, 10000).getJSONObject("data").has("message"));

        // A new start settles the one it replaces.
        String replaced = start();
        // This start replaces the previous one, which is then settled without a message.
        String stopped = start();
        assertFalse(host.await(replaced, 10000).getJSONObject("data").has("message"));
        host.call("SmsConsent", "stop", new JSONObject());
        JSONObject data = host.await(stopped, 10000).getJSONObject("data");
        // stop settles the current start and still reports available.
        assertEquals(true, data.getBoolean("available"));
        // After stop, a successful broadcast launches no consent screen.
        retrieved(CommonStatusCodes.SUCCESS, new Intent("consent"));
        assertNull(shadowOf(host.activity()).getNextStartedActivityForResult());
    }

    @Test
    public void phoneNumberHintIsUnavailableWithoutPlayServices() throws Exception {
        JSONObject data = host.call("SmsConsent", "pickPhoneNumber", new JSONObject()).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
    }
}
