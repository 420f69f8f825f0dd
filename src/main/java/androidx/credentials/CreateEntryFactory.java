/*
 * Wraps a platform Slice in a CreateEntry through the static f, so callers need no instance; the
 * class is final and keeps no state.
 */
package androidx.credentials;

import android.app.slice.Slice;
import android.service.credentials.CreateEntry;

/**
 * Static factories for platform create entries.
 */
public final class CreateEntryFactory {

    /**
     * Creates a {@linkplain CreateEntry} for the given slice.
     *
     * @param slice the content of the entry
     * @return a {@linkplain CreateEntry} with the given content
     */
    public static CreateEntry f(Slice slice) {
        // The slice is passed on as is and becomes the entry's content.
        return new CreateEntry(slice);
    }

    public static void g() {
    }

    public static void h() {
    }
}
