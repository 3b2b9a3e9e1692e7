package io.toro.martini.database;

import com.mongodb.client.MongoClient;

/**
 * Hands out the wrapped data source's own client and config; it opens no client of its own.
 */
public class FixedStateMongoDbDataSource extends MongoDbDataSource {

    private final MongoDbDataSource dataSource;

    public FixedStateMongoDbDataSource(MongoDbDataSource dataSource) {
        // Shares the wrapped source's config, so getSettings gives the same settings as the
        // wrapped source.
        super(dataSource.getConfig());
        this.dataSource = dataSource;
    }

    /**
     * Delegates to the wrapped source, so no second client is opened. Closing this client closes
     * the wrapped source's client.
     */
    @Override
    public MongoClient getClient() {
        return dataSource.getClient();
    }
}
