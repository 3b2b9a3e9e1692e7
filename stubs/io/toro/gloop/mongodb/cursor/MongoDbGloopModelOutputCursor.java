// Stand-in for the Gloop library, which can't be had here: writes Gloop models to a collection.
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertManyOptions;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.util.List;

/**
 * Inserts the models added, batchSize at a time, in the session when one is given. Null options
 * are the driver's defaults.
 */
public class MongoDbGloopModelOutputCursor extends MongoDbOutputCursor<GloopModel> {

    private final MongoCollection<GloopModel> collection;
    private final InsertManyOptions options;
    private final ClientSession clientSession;

    public MongoDbGloopModelOutputCursor(MongoClient client, MongoCollection<GloopModel> collection,
                                         InsertManyOptions options, int batchSize, ClientSession clientSession,
                                         boolean closeClient, GloopExecutionContext context) {
        super(client, batchSize, closeClient);
        this.collection = collection;
        this.options = options != null ? options : new InsertManyOptions();
        this.clientSession = clientSession;
    }

    @Override
    void write(List<GloopModel> batch) {
        if (clientSession != null)
            collection.insertMany(clientSession, batch, options);
        else
            collection.insertMany(batch, options);
    }
}
