/*
 * Runs for every WebRTC log message and forwards bandwidth-estimation lines to the throttle stored
 * in WebRtcMediaController.bweLogThrottle, which applies its own limits before reporting.
 */
package cn.jpush.android.ab;

import app.call.WebrtcLogThrottle;

import dev.peldenex.gravity.call.WebRtcMediaController;
import dev.peldenex.gravity.call.WebrtcLogPatterns;

import java.util.regex.Matcher;

import org.webrtc.Logging;
import org.webrtc.Loggable;

/**
 * The WebRTC engine's log sink. Lines from the bandwidth-estimation sources go on, as "bwe
 * <file stem> <message>", to the current call's collector; everything else is dropped. The source
 * file comes from a "(file.cc:123): " prefix, or from the tag when the line only says "(line 123): ".
 */
public final class WebrtcBweLogSink implements Loggable {

    @Override
    public final void onLogMessage(String message, Logging.Severity severity, String tag) {
        // Read on every message, so clearing the static field stops forwarding from the next
        // message on.
        WebrtcLogThrottle collector = WebRtcMediaController.bweLogThrottle;
        if (collector == null || message == null) return;
        String file = null;
        String text = message;
        Matcher located = WebrtcLogPatterns.locatedLinePattern.matcher(message);
        if (located.matches()) {
            file = located.group(1);
            text = located.group(3);
        } else {
            Matcher lineOnly = WebrtcLogPatterns.lineOnlyPattern.matcher(message);
            if (lineOnly.matches()) text = lineOnly.group(2);
            // Used only when the message itself carries no file; a null tag leaves file null, and
            // the line is dropped.
            Matcher ref = tag == null ? null : WebrtcLogPatterns.fileRefPattern.matcher(tag.trim());
            if (ref != null && ref.matches()) file = ref.group(1);
        }
        if (file == null || !WebrtcLogPatterns.bweSourceFiles.contains(file)) return;
        // The last three characters are cut, so "foo.cc" becomes "foo"; being the second word,
        // that stem becomes the throttle's per-key bucket, limiting each source file separately.
        collector.accept("bwe " + file.substring(0, file.length() - 3) + " " + text.trim());
    }
}
