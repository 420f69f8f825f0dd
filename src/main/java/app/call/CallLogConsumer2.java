package app.call;

import java.util.function.Consumer;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebrtcLogPatterns;

/**
 * Rate-limits WebRTC log lines before forwarding them to the call's diagnostics.
 */
public final class CallLogConsumer2 implements Consumer {
    public final CallEngine call;
    public final WebrtcLogPatterns.ParseState state;

    public CallLogConsumer2(CallEngine call, WebrtcLogPatterns.ParseState state) {
        this.call = call;
        this.state = state;
    }

    @Override
    public final void accept(Object o) {
        // Logs at most 60 lines in total and 4 per key; further lines go to a bounded overflow queue.
        String line = (String) o;
        WebrtcLogPatterns.ParseState s = state;
        // Reference comparison: only the state object currently installed on the call is accepted.
        if (call.bweCollector != s) return;   // ignore lines for a state that is no longer current
        synchronized (s) {
            // the key is the second space-separated word, or the whole line without a space
            int sp = line.indexOf(' ');
            String pfx;
            if (sp < 0) {
                pfx = line;
            } else {
                // Example: "bwe probe x=1" gives the key "probe".
                int words = sp + 1, sp2 = line.indexOf(' ', words);
                pfx = sp2 < 0 ? line.substring(words) : line.substring(words, sp2);
            }
            Integer seen = s.carried.get(pfx);
            int pseen = seen == null ? 0 : seen;
            if (s.count >= 60 || pseen >= 4) {
                // keep only the 20 newest dropped lines
                if (s.ctx.size() >= 20) s.ctx.pollFirst();    // evict oldest
                s.ctx.addLast(line);
                return;
            }
            // Counts persist in the state, so limits apply across all lines sent to it.
            s.count++;
            s.carried.put(pfx, pseen + 1);
        }
        // Logged outside the lock.
        call.report(line, null);
    }
}
