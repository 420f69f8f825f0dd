/*
 * Provides telemetry helpers for calls. There is a label sanitizer, a random attempt id generator
 * and mutable per-call context fields that reset clears together under the object's lock. LogEvent
 * is an immutable record of one event that toJson turns into a JSON object. FAILURE_EVENT_PATTERN
 * recognizes event names treated as failures.
 */
package dev.peldenex.gravity.call;

public final class CallTelemetry {
  /**
   * Returns the first whitespace-delimited word of the trimmed input, cut to 64 characters, and
   * returns "call" for null or blank input. For example, "  ice_failed extra " gives "ice_failed".
   */
  public static String firstToken(String value) {
    if (value == null) return "call";
    String trimmed = value.trim();
    if (trimmed.isEmpty()) return "call";
    int end = 0;
    while (end < trimmed.length() && !Character.isWhitespace(trimmed.charAt(end))) end++;
    String token = trimmed.substring(0, end);
    if (token.length() > 64) token = token.substring(0, 64);
    return token;
  }

  public static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

  /**
   * Eight random bytes become sixteen lowercase hex characters; masking with 0xff keeps negative
   * bytes from formatting as signed values.
   */
  public static String newAttemptId() {
    byte[] b = new byte[8];
    RANDOM.nextBytes(b);
    StringBuilder out = new StringBuilder(16);
    for (byte value : b) out.append(String.format(java.util.Locale.US, "%02x", value & 0xff));
    return out.toString();
  }

  public String callId;
  public String conversationId;
  public String pid;
  public String attemptId;
  public int seq;
  public long lastTimeMs;

  /**
   * Clears all context fields in one synchronized step, leaving seq at 0 and lastTimeMs at -1.
   */
  public final synchronized void reset() {
    callId = null; conversationId = null; pid = null; attemptId = null; seq = 0; lastTimeMs = -1;
  }

  public static final class LogEvent {
    public final String callId;
    public final String conversationId;
    public final String pid;
    public final String attemptId;
    public final int seq;
    public final long tMs;
    public final String event;
    public final String level;
    public final org.json.JSONObject data;

    public LogEvent(String callId, String conversationId, String pid, String attemptId, int seq, long tMs, String event, String level, org.json.JSONObject data) {
      this.callId = callId;
      this.conversationId = conversationId;
      this.pid = pid;
      this.attemptId = attemptId;
      this.seq = seq;
      this.tMs = tMs;
      this.event = event;
      this.level = level;
      this.data = data;
    }

    /**
     * The call_id, conversation_id, pid, attempt_id and data keys are written only when set. A
     * JSONException stops the remaining puts but still returns the object built so far.
     */
    public final org.json.JSONObject toJson() {
      org.json.JSONObject log = new org.json.JSONObject();
      try {
        if (callId != null) log.put("call_id", callId);
        if (conversationId != null) log.put("conversation_id", conversationId);
        if (pid != null) log.put("pid", pid);
        log.put("seq", seq);
        log.put("t_ms", tMs);
        if (attemptId != null) log.put("attempt_id", attemptId);
        log.put("event", event);
        log.put("level", level);
        if (data != null) log.put("data", data);
      } catch (org.json.JSONException ignored) {
      }
      return log;
    }
  }

  /**
   * The pattern is anchored with $, so it matches only event names that end in one of the listed
   * suffixes or words.
   */
  public static final java.util.regex.Pattern FAILURE_EVENT_PATTERN = java.util.regex.Pattern.compile("(_dropped|_failed|watchdog|sdp_error|path_switch|audio_play_rejected)$");

}
