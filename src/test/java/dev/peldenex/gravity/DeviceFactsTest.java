/*
 * Checks that the DeviceFacts plugin trims and length-limits the ids it remembers, stores them in
 * the "gravity_device_facts" preferences, and returns them along with fixed platform facts.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceFactsTest extends HostTestBase {

    @Test
    public void rememberedIdsAreTrimmedAndReportedWithTheFacts() throws Exception {
        host.start(MainActivity.class, null);
        SharedPreferences prefs = host.context.getSharedPreferences("gravity_device_facts", Context.MODE_PRIVATE);

        // The device id is 2 spaces, 70 'd' characters and a space; after trimming it is 70
        // characters, which are then cut to 64.
        host.call("DeviceFacts", "remember", new JSONObject().put("device_id", "  " + "d".repeat(70) + " ").put("user_id", " u-1 "));
        JSONObject facts = host.call("DeviceFacts", "get", new JSONObject()).getJSONObject("data");

        assertEquals("d".repeat(64), facts.getString("device_id"));
        assertEquals("u-1", prefs.getString("user_id", null));
        assertEquals("android", facts.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, facts.getInt("sdk_int"));
        assertTrue(facts.getString("screen").matches("\\d+x\\d+@.+"));
        assertEquals("com.google.android.webview", facts.getString("webview_pkg"));
        assertEquals("dev", facts.getString("install_source"));

        // A blank device_id leaves the stored value untouched, while an empty user_id removes the
        // key entirely.
        host.call("DeviceFacts", "remember", new JSONObject().put("device_id", "   ").put("user_id", ""));
        assertEquals("d".repeat(64), prefs.getString("device_id", null));
        assertFalse(prefs.contains("user_id"));
    }
}
