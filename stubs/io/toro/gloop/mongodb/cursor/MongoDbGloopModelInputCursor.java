// Stand-in for the Gloop library, which can't be had here: reads a MongoDB cursor of Gloop models.
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

/**
 * A {@link MongoDbInputCursor} of Gloop models that also ends the given session, if any, when it
 * closes.
 */
public class MongoDbGloopModelInputCursor extends MongoDbInputCursor {

    private final ClientSession clientSession;

    public MongoDbGloopModelInputCursor(MongoClient client, MongoCursor<GloopModel> cursor, ClientSession clientSession,
                                        boolean closeClient, GloopExecutionContext context) {
        super(client, cursor, closeClient, context);
        this.clientSession = clientSession;
    }

    @Override
    public void close() {
        super.close();
        if (clientSession != null)
            clientSession.close();
    }
}
