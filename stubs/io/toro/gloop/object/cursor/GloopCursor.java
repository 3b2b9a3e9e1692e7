// Stand-in for the Gloop library, which can't be had here: the cursor type of Gloop's array
// properties.
package io.toro.gloop.object.cursor;

import java.io.Closeable;

/**
 * An input cursor is read item by item, once; an output cursor takes items and writes them. The
 * other direction's methods throw UnsupportedOperationException. Both close.
 */
public interface GloopCursor extends Closeable {

    boolean hasNext();

    Object next();

    void add(Object item);

    @Override
    void close();
}
