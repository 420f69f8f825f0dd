// Stand-in for the array map (auth-base) that f1_2 reads small flag sets into; it hands on to
// androidx.collection's ArrayMap.
package collection;

import androidx.collection.ArrayMap;

public final class MessageData extends ArrayMap<Object, Object> {
    public MessageData(int capacity) {
        super(capacity);
    }
}
