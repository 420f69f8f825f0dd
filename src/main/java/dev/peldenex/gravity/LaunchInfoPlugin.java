package dev.peldenex.gravity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports whether the activity is a fresh launch or a recreation over a
 * restored instance.
 */
@CapacitorPlugin(name = "LaunchInfo")
public class LaunchInfoPlugin extends Plugin {

    /** True when the activity was created over a restored instance. */
    static boolean restored = false;

    @PluginMethod
    public void getLaunch(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the static flag as last assigned in this process.
        ret.put("restored", restored);
        call.resolve(ret);
    }
}
