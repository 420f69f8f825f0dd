/*
 * Lists the communication devices that the controller's AudioManager currently offers. Each device
 * becomes a CommDeviceRouter entry whose id, such as "TYPE_2:12" for type 2 and id 12, is also the
 * key that maps it back to its AudioDeviceInfo.
 */
package dev.peldenex.gravity.call;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceRouteHelper {

    public final WebRtcMediaController controller;
    public final HashMap<String, AudioDeviceInfo> deviceById = new HashMap<>();

    public DeviceRouteHelper(final WebRtcMediaController instance) {
        this.controller = instance;
    }

    public static CommDeviceRouter.DeviceEntry describeDevice(final AudioDeviceInfo device) {
        return new CommDeviceRouter.DeviceEntry(
                WebRtcMediaController.deviceTypeName(device),
                "TYPE_" + device.getType() + ":" + device.getId());
    }

    public final ArrayList listDevices() {
        ArrayList entries = new ArrayList();
        // The map is cleared on every listing, so ids from an earlier call stop resolving and only
        // the latest device set is held.
        deviceById.clear();
        for (AudioDeviceInfo device : controller.audioManager.getAvailableCommunicationDevices()) {
            CommDeviceRouter.DeviceEntry entry = describeDevice(device);
            deviceById.put(entry.id, device);
            entries.add(entry);
        }
        return entries;
    }
}
