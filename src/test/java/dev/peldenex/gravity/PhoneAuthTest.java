/*
 * Checks the PhoneAuth bridge plugin in a build without the one-tap SDK: availability reads false
 * and getLoginToken fails with a fixed message, while prefetch and quit still report success.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PhoneAuthTest extends HostTestBase {

    @Test
    public void oneTapLoginIsUnavailableInThisBuild() throws Exception {
        host.start(MainActivity.class, null);
        assertFalse(host.call("PhoneAuth", "isAvailable", new JSONObject()).getJSONObject("data").getBoolean("available"));
        assertTrue(host.call("PhoneAuth", "prefetch", new JSONObject()).getBoolean("success"));
        assertEquals("one-tap SDK is not bundled in this build",
                host.call("PhoneAuth", "getLoginToken", new JSONObject()).getJSONObject("error").getString("message"));
        assertTrue(host.call("PhoneAuth", "quit", new JSONObject()).getBoolean("success"));
    }
}
