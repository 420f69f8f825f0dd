package rtc;

/**
 * The call's media engine as the engine holds it; WebRtcMediaController is the one
 * implementation.
 */
public interface MediaEngine {
}
