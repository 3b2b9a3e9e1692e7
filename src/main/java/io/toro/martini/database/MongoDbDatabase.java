/*
 * Immutable name and connection string, set only through Builder; build copies the builder's
 * current values, so later builder calls leave an already built config unchanged.
 */
package io.toro.martini.database;

/**
 * The saved config of a MongoDB connection: its name and its MongoDB connection string.
 */
public final class MongoDbDatabase {

    private final String name;
    private final String connectionString;

    private MongoDbDatabase(Builder builder) {
        this.name = builder.name;
        this.connectionString = builder.connectionString;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    public String connectionString() {
        return connectionString;
    }

    public static final class Builder {

        /**
         * Stays null unless name is called; DataSourceManager.saveConfig keys the saved connection
         * by this value.
         */
        private String name;
        // The driver's own default server
        private String connectionString = "mongodb://localhost:27017";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder connectionString(String connectionString) {
            this.connectionString = connectionString;
            return this;
        }

        public MongoDbDatabase build() {
            return new MongoDbDatabase(this);
        }
    }
}
