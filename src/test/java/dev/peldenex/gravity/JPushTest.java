/*
 * Drives the JPush bridge through the host harness, checking registration and push delivery and
 * what reaches PendingCallStore and CallEvent. Registration goes through the page call, and
 * delivery broadcasts the intent that JPushMessageReceiver listens for. The appkey lives in
 * manifest metadata, which withAppKey writes into Robolectric's package info. Any test that
 * expects a non-empty registration id must call withAppKey before it registers.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.call.PendingCallStore;

import cn.jpush.android.service.JPushMessageReceiver;

import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONObject;
import org.junit.Test;

public class JPushTest extends HostTestBase {

    /**
     * Calls JPushBridge.register with debug on and returns the "rid" from the reply's data, where
     * an empty string means no registration id was resolved.
     */
    private String register() throws Exception {
        return host.call("JPushBridge", "register", new JSONObject().put("debug", true)).getJSONObject("data").getString("rid");
    }

    private void withAppKey() {
        // Writes JPUSH_APPKEY into the mutable package info's application metadata, so register
        // calls made afterwards find an appkey.
        shadowOf(host.context.getPackageManager()).getInternalMutablePackageInfo(host.context.getPackageName())
                .applicationInfo.metaData.putString("JPUSH_APPKEY", "k1");
    }

    @Test
    public void registerResolvesTheRegistrationIdOnlyWithAnAppKey() throws Exception {
        host.start(MainActivity.class, null);
        // With no appkey metadata yet, register answers with an empty id.
        assertEquals("", register());
        withAppKey();
        String rid = register();
        assertFalse(rid.isEmpty());
        // A second register returns the same id rather than a fresh one.
        assertEquals(rid, register());
    }

    @Test
    public void stopHaltsDeliveryUntilTheNextRegister() throws Exception {
        withAppKey();
        host.start(MainActivity.class, null);
        register();
        // After stop, a call notification broadcast leaves nothing pending; the next register
        // resumes delivery of the same payload.
        host.call("JPushBridge", "stop", new JSONObject());
        JSONObject ring = new JSONObject().put("kind", "call_incoming").put("call_id", "j1");
        deliver("notification", ring);
        assertNull(PendingCallStore.loadPending(host.context));
        register();
        deliver("notification", ring);
        assertEquals("j1", PendingCallStore.loadPending(host.context).getString("call_id"));
    }

    private void deliver(String type, JSONObject extra) {
        // Targets the app by using its package name as category; title "Ann" and content "calling"
        // go as extras and the JSON goes as a string.
        host.context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION).addCategory(host.context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, type).putExtra(JPushMessageReceiver.EXTRA_TITLE, "Ann")
                .putExtra(JPushMessageReceiver.EXTRA_CONTENT, "calling").putExtra(JPushMessageReceiver.EXTRA_EXTRA, extra.toString()));
        // Runs the queued broadcast so the receiver has finished before the caller asserts.
        host.idle();
    }

    @Test
    public void arrivedCallNotificationIsSavedWithItsTitleAndBody() throws Exception {
        // MainActivity is never started here; the title comes from EXTRA_TITLE and the body from
        // the JSON's "body", not from EXTRA_CONTENT.
        deliver("notification", new JSONObject().put("kind", "call_incoming").put("call_id", "j1").put("body", "ring"));
        JSONObject pending = PendingCallStore.loadPending(host.context);
        assertEquals("j1", pending.getString("call_id"));
        assertEquals("Ann", pending.getString("title"));
        assertEquals("ring", pending.getString("body"));
        assertTrue(pending.has("received_at"));
        // A stored incoming call leaves the call outcome unset.
        assertNull(CallEvent.currentOutcome);
    }

    @Test
    public void callCancelMessageClearsTheCallButNotTheAnswerEcho() throws Exception {
        PendingCallStore.savePending(host.context, new JSONObject().put("call_id", "j1"));
        CallEngine.getInstance().pendingCallId = "j1";
        // A cancel whose origin is "answer" keeps the pending call, while a plain cancel for the
        // same id clears it and records CANCELLED.
        deliver("message", new JSONObject().put("kind", "call_cancel").put("call_id", "j1").put("origin", "answer"));
        assertEquals("j1", PendingCallStore.loadPending(host.context).getString("call_id"));
        deliver("message", new JSONObject().put("kind", "call_cancel").put("call_id", "j1"));
        assertNull(PendingCallStore.loadPending(host.context));
        assertEquals(CallEvent.CallOutcome.CANCELLED, CallEvent.currentOutcome);
    }
}
