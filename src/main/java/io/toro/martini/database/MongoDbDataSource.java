package io.toro.martini.database;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import io.toro.martini.MongoDbMethods;

import org.bson.codecs.configuration.CodecRegistries;

/**
 * A saved MongoDB connection. The client is opened on first use, with the Gloop codec registry
 * beside the driver's default one, so collections can be typed to GloopModel.
 */
public class MongoDbDataSource implements DataSource {

    private final MongoDbDatabase config;
    private MongoClient client;

    public MongoDbDataSource(MongoDbDatabase config) {
        this.config = config;
    }

    public MongoDbDatabase getConfig() {
        return config;
    }

    /**
     * The settings the client is opened with.
     */
    public MongoClientSettings getSettings() {
        // The Gloop registry is consulted first, so types it has codecs for are encoded by it. The
        // driver's default registry covers the rest.
        return MongoClientSettings.builder()
            .applyConnectionString(new ConnectionString(config.connectionString()))
            .codecRegistry(CodecRegistries.fromRegistries(MongoDbMethods.getGloopCodecRegistry(),
                MongoClientSettings.getDefaultCodecRegistry()))
            .build();
    }

    /**
     * Synchronized so that concurrent first calls open only one client. Every later call returns
     * that same client.
     */
    public synchronized MongoClient getClient() {
        if (client == null) {
            // A malformed connection string throws here, on first use, not when the config is
            // saved.
            client = MongoClients.create(getSettings());
        }
        return client;
    }
}
