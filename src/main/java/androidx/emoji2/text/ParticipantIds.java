/*
 * Builds and splits participant ids. Passing a device id through normalizeDeviceId first means a
 * blank one yields the bare user id from of.
 */
package androidx.emoji2.text;

/**
 * Call participant ids: "userId.deviceId", or the bare userId when there is no device id.
 */
public final class ParticipantIds {

    /** The trimmed device id, or null when it is null or blank. */
    public static String normalizeDeviceId(String deviceId) {
        if (deviceId == null) return null;
        String trimmed = deviceId.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** The participant id: of("u1", "dev7") is "u1.dev7", of("u1", null) is "u1". */
    public static String of(String userId, String deviceId) {
        return deviceId == null ? userId : userId + "." + deviceId;
    }

    /**
     * The owning user id, before the first '.': ownerOf("u1.dev7") is "u1", ownerOf("u1") is "u1".
     * Null for a null or empty id.
     */
    public static String ownerOf(String participantId) {
        if (participantId == null || participantId.isEmpty()) return null;
        // Only the first dot splits, so "u1.a.b" yields "u1", and a user id that itself contains a
        // dot is cut short.
        int dot = participantId.indexOf('.');
        return dot < 0 ? participantId : participantId.substring(0, dot);
    }
}
