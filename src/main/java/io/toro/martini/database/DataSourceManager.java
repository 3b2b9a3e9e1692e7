package io.toro.martini.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holds the saved connections by name.
 */
@Component
public class DataSourceManager {

    /**
     * A concurrent map, so connections can be saved and looked up from different threads. Null
     * names are rejected by the map.
     */
    private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

    /**
     * The data source saved under the name, or null when there is none.
     */
    public DataSource getDataSource(String name) {
        return dataSources.get(name);
    }

    /**
     * Saves a MongoDB data source for the config under the config's name.
     */
    public void saveConfig(MongoDbDatabase config) {
        // Saving under a name that is already present replaces the earlier data source.
        dataSources.put(config.name(), new MongoDbDataSource(config));
    }
}
