/*
 * Acts as the Consumer that WebRTC log lines are passed to. Each line is checked against the
 * counters held in one ParseState, and only lines within the limits reach call.report. The
 * throttle is bound at construction to one CallEngine and one ParseState. Once the call installs a
 * different state as bweCollector, this throttle ignores everything.
 */
package app.call;

import java.util.function.Consumer;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebrtcLogPatterns;

/**
 * Rate-limits WebRTC log lines before forwarding them to the call's diagnostics.
 */
public final class WebrtcLogThrottle implements Consumer {
    public final CallEngine call;
    public final WebrtcLogPatterns.ParseState state;

    public WebrtcLogThrottle(CallEngine call, WebrtcLogPatterns.ParseState state) {
        this.call = call;
        this.state = state;
    }

    @Override
    public final void accept(Object o) {
        // Logs at most 60 lines in total and 4 per key; further lines go to a bounded overflow queue.
        String line = (String) o;
        WebrtcLogPatterns.ParseState current = state;
        // Reference comparison: only the state object currently installed on the call is accepted.
        if (call.bweCollector != current) return;   // ignore lines for a state that is no longer current
        // Locking on the state serialises counting for every thread feeding it, so count, carried
        // and ctx stay consistent.
        synchronized (current) {
            // the key is the second space-separated word, or the whole line without a space
            int space = line.indexOf(' ');
            String key;
            if (space < 0) {
                key = line;
            } else {
                // Example: "bwe probe x=1" gives the key "probe".
                int keyStart = space + 1, keyEnd = line.indexOf(' ', keyStart);
                // A trailing space yields an empty key, which is counted like any other.
                key = keyEnd < 0 ? line.substring(keyStart) : line.substring(keyStart, keyEnd);
            }
            Integer seen = current.carried.get(key);
            int keyCount = seen == null ? 0 : seen;
            // Checked before counting, so a refused line never raises count; for example, a fifth
            // line with the key "probe" goes to ctx.
            if (current.count >= 60 || keyCount >= 4) {
                // keep only the 20 newest dropped lines
                if (current.ctx.size() >= 20) current.ctx.pollFirst();    // evict oldest
                current.ctx.addLast(line);
                return;
            }
            // Counts persist in the state, so limits apply across all lines sent to it.
            current.count++;
            current.carried.put(key, keyCount + 1);
        }
        // Logged outside the lock.
        call.report(line, null);
    }
}
