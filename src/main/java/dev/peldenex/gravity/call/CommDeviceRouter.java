package dev.peldenex.gravity.call;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;

import app.call.CallMessageConsumer;

/**
 * Audio route selection: a pure routing policy (want + devices + actual
 * → applied/retry) plus the imperative dispatch that applies the chosen
 * communication device.
 *
 *   - want device absent → fall back to speaker, or null if that is absent too
 *   - applied only when the device was set and the current communication
 *     device matches; up to 3 attempts while unconfirmed.
 */
public final class CommDeviceRouter {

    public static final class DeviceEntry {
        public final String type;
        public final String id;

        public DeviceEntry(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    public static final class RouteResult {
        /** null when neither the wanted device nor the speaker is available */
        public final String deviceName;
        public final boolean applied;
        public final boolean retry;
        public final int attempts;

        public RouteResult(String deviceName, boolean applied, int attempts, boolean retry) {
            this.deviceName = deviceName;
            this.applied = applied;
            this.retry = retry;
            this.attempts = attempts;
        }
    }

    /**
     * Pure route policy.
     *   - want available → route to want, else speaker if available, else null
     *   - applied when the device was routed and the current device equals
     *     the chosen one
     *   - retry while not applied, up to 3 attempts
     */
    public static RouteResult resolveRoute(String wanted,
                                           ArrayList<String> availableDevices,
                                           boolean deviceRouted,
                                           String currentDeviceName, int attempts) {
        boolean hasWanted = availableDevices.contains(wanted);
        String deviceName;
        // If the wanted device is missing and the speaker is also missing, the result is null. The
        // same holds when the speaker itself was wanted.
        if (!hasWanted && availableDevices.contains("speaker")) {
            deviceName = "speaker";
        } else {
            deviceName = hasWanted ? wanted : null;
        }
        // A null chosen device is never applied.
        boolean applied = deviceName != null && deviceRouted && deviceName.equals(currentDeviceName);
        // Retries happen while attempts is 0, 1 or 2. The count is bumped only when a retry is
        // granted, so it stops at 3.
        boolean retry = !applied && attempts < 3;
        return new RouteResult(deviceName, applied, retry ? attempts + 1 : attempts, retry);
    }

    /**
     * Pick the currently-connected device matching the requested route,
     * apply it to the communication session, and report which device we
     * actually confirmed.
     */
    public static RouteResult applyRoute(DeviceRouteHelper helper, String wanted,
                                         int attempts, CallMessageConsumer log) {
        ArrayList<DeviceEntry> connected;
        try {
            // If listing fails, the empty list means no device is chosen and avail=0 is logged.
            connected = helper.listDevices();
        } catch (Exception e) {
            connected = new ArrayList<>();
        }
        ArrayList<String> types = new ArrayList<>();
        for (DeviceEntry d : connected) types.add(d.type);
        // use the routing policy to decide which device type we target,
        // then map the chosen type back to the live device entry.
        RouteResult routeResult = resolveRoute(wanted, types, false, null, attempts);
        String decidedName = routeResult.deviceName;
        DeviceEntry picked = null;
        if (decidedName != null) {
            // The first connected entry of the chosen type wins.
            for (DeviceEntry d : connected) {
                if (decidedName.equals(d.type)) {
                    picked = d;
                    break;
                }
            }
        }
        boolean applied = false;
        String actual = null;
        if (picked != null) {
            try {
                AudioDeviceInfo target = helper.deviceById.get(picked.id);
                if (target != null
                        && helper.controller.audioManager.setCommunicationDevice(target)) {
                    applied = true;
                }
            } catch (Exception ignored) {
            }
            // Confirmation compares types only, so any current device of the chosen type counts as
            // applied.
            try {
                AudioDeviceInfo current = helper.controller.audioManager.getCommunicationDevice();
                DeviceEntry currentEntry = current == null ? null : DeviceRouteHelper.describeDevice(current);
                if (currentEntry != null) {
                    actual = currentEntry.type;
                }
            } catch (Exception ignored) {
            }
        }
        // the policy decides applied/retry off what we actually confirmed
        RouteResult routed = resolveRoute(wanted, types, applied, actual, attempts);

        // A negative mode, including this default when getMode throws, is logged as "-".
        int mode = -1;
        try {
            mode = helper.controller.audioManager.getMode();
        } catch (Exception ignored) {
        }
        // n is the incoming attempt count, not the incremented one.
        log.accept("route want=" + wanted
                + " dev=" + (picked == null ? "-" : picked.id)
                + " ok=" + (routed.applied ? 1 : 0)
                + " avail=" + connected.size()
                + " mode=" + (mode >= 0 ? String.valueOf(mode) : "-")
                + " n=" + attempts);
        return routed;
    }
}
