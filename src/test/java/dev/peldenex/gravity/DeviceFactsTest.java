package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    @Test
    public void collectsFactsWithStoredDeviceIdClampedTo64() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("gravity_device_facts", Context.MODE_PRIVATE).edit()
                .putString("device_id", "  " + "d".repeat(70) + " ").commit();

        JSONObject facts = DeviceFacts.collectDeviceFacts(ctx);

        assertEquals("d".repeat(64), facts.getString("device_id"));
        assertEquals("android", facts.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, facts.getInt("sdk_int"));
        assertTrue(facts.getString("screen").matches("\\d+x\\d+@.+"));
        assertEquals("sideload", facts.getString("install_source"));
        assertFalse(facts.has("webview_pkg"));
    }
}
