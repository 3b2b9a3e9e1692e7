// Stand-in for the Gloop library, which can't be had here: runs write models against a collection.
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.WriteModel;

import io.toro.gloop.engine.GloopExecutionContext;

import java.util.List;

/**
 * Executes the write models added through bulkWrite, batchSize at a time, in the session when one
 * is given. Null options are the driver's defaults.
 */
public class MongoDbBulkWriteOutputCursor extends MongoDbOutputCursor<WriteModel> {

    private final MongoCollection collection;
    private final ClientSession clientSession;
    private final BulkWriteOptions options;

    public MongoDbBulkWriteOutputCursor(MongoClient client, MongoCollection collection, ClientSession clientSession,
                                        int batchSize, boolean closeClient, BulkWriteOptions options,
                                        GloopExecutionContext context) {
        super(client, batchSize, closeClient);
        this.collection = collection;
        this.clientSession = clientSession;
        this.options = options != null ? options : new BulkWriteOptions();
    }

    @Override
    void write(List<WriteModel> batch) {
        if (clientSession != null)
            collection.bulkWrite(clientSession, batch, options);
        else
            collection.bulkWrite(batch, options);
    }
}
