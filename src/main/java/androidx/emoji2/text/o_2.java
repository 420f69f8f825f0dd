package androidx.emoji2.text;

/**
 * Call participant ids: "userId.deviceId", or the bare userId when there is no device id.
 */
public final class o_2 {

    /** The trimmed device id, or null when it is null or blank. */
    public static String c(String deviceId) {
        if (deviceId == null) return null;
        String trimmed = deviceId.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** The participant id: f("u1", "dev7") is "u1.dev7", f("u1", null) is "u1". */
    public static String f(String userId, String deviceId) {
        return deviceId == null ? userId : userId + "." + deviceId;
    }

    /**
     * The owning user id, the part before the first '.': i("u1.dev7") is "u1", i("u1") is "u1".
     * Null for a null or empty id.
     */
    public static String i(String participantId) {
        if (participantId == null || participantId.isEmpty()) return null;
        int dot = participantId.indexOf('.');
        return dot < 0 ? participantId : participantId.substring(0, dot);
    }
}
