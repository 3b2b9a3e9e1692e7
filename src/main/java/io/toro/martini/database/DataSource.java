package io.toro.martini.database;

/**
 * A connection saved in the DataSourceManager under a name.
 */
public interface DataSource {
}
