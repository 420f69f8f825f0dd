// Stands in for the WebRTC engine (org.webrtc): lists the cameras the CameraManager reports.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** False when a camera offers only the LEGACY hardware level. */
    public static boolean isSupported(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        // If the camera list cannot be read, no names are checked and this gives true, whereas
        // WebRTC's Camera2Enumerator returns false when reading the cameras throws.
        for (String name : enumerator.getDeviceNames()) {
            Integer level = enumerator.get(name, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
        }
        return true;
    }

    private <T> T get(String name, CameraCharacteristics.Key<T> key) {
        try {
            return cameraManager.getCameraCharacteristics(name).get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String name) {
        Integer facing = get(name, CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String name) {
        Integer facing = get(name, CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    /** One format for each auto-exposure fps range, in thousandths of a frame per second. */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String name) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Range<Integer>[] ranges = get(name, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> r : ranges) {
                int unit = r.getUpper() < 1000 ? 1000 : 1;
                formats.add(new CameraEnumerationAndroid.CaptureFormat(
                    new CameraEnumerationAndroid.CaptureFormat.FramerateRange(r.getLower() * unit, r.getUpper() * unit)));
            }
        }
        return formats;
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(this, name, eventsHandler);
    }
}
