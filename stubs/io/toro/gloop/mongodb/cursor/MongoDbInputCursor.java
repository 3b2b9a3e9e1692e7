// Stand-in for the Gloop library, which can't be had here: reads a MongoDB cursor as a Gloop cursor.
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;

import java.util.NoSuchElementException;

/**
 * Gives the MongoDB cursor's items in order and closes it once exhausted or closed; then, when
 * closeClient is true and a client was given, the client too.
 */
public class MongoDbInputCursor implements GloopCursor {

    private final MongoClient client;
    private final MongoCursor<?> cursor;
    private final boolean closeClient;
    private boolean closed;

    public MongoDbInputCursor(MongoClient client, MongoCursor<?> cursor, boolean closeClient,
                              GloopExecutionContext context) {
        this.client = client;
        this.cursor = cursor;
        this.closeClient = closeClient;
    }

    @Override
    public boolean hasNext() {
        if (!closed && cursor.hasNext())
            return true;
        close();
        return false;
    }

    @Override
    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException("The cursor is exhausted");
        return cursor.next();
    }

    @Override
    public void add(Object item) {
        throw new UnsupportedOperationException("An input cursor takes no items");
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        cursor.close();
        if (closeClient && client != null)
            client.close();
    }
}
