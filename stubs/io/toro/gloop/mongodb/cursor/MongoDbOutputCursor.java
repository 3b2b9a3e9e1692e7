// Stand-in for the Gloop library, which can't be had here: the batching that both MongoDB output
// cursors share.
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.MongoClient;

import io.toro.gloop.object.cursor.GloopCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers the items added and writes them batchSize at a time, the rest on close; then, when
 * closeClient is true and a client was given, closes the client.
 */
abstract class MongoDbOutputCursor<T> implements GloopCursor {

    private final MongoClient client;
    private final int batchSize;
    private final boolean closeClient;
    private final List<T> buffer = new ArrayList<>();

    MongoDbOutputCursor(MongoClient client, int batchSize, boolean closeClient) {
        this.client = client;
        this.batchSize = batchSize;
        this.closeClient = closeClient;
    }

    /**
     * Writes one batch.
     */
    abstract void write(List<T> batch);

    @Override
    public boolean hasNext() {
        throw new UnsupportedOperationException("An output cursor is not read");
    }

    @Override
    public Object next() {
        throw new UnsupportedOperationException("An output cursor is not read");
    }

    @Override
    public void add(Object item) {
        buffer.add((T) item);
        if (buffer.size() >= batchSize)
            flush();
    }

    private void flush() {
        if (buffer.isEmpty())
            return;
        write(new ArrayList<>(buffer));
        buffer.clear();
    }

    @Override
    public void close() {
        flush();
        if (closeClient && client != null)
            client.close();
    }
}
