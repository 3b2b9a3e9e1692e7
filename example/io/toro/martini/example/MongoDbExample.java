package io.toro.martini.example;

import io.toro.gloop.Gloop;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.MongoDbMethods;
import io.toro.martini.database.DataSourceManager;
import io.toro.martini.database.MongoDbDatabase;
import io.toro.martini.stubs.LocalMongoServer;

import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host runtime's part: starts the Spring context, hands the converters to Gloop and saves
 * a MongoDB connection; then calls MongoDbMethods as a service would.
 */
public final class MongoDbExample {

    private MongoDbExample() {
    }

    /**
     * Starts the host's part and saves the connection string under the connection name.
     */
    public static AnnotationConfigApplicationContext start(String connectionName, String connectionString) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.scan("io.toro.martini");
        context.registerBean(MongoDbMethods.class);
        context.refresh();
        // Must follow refresh, because the converter beans exist only once the context is
        // refreshed. Gloop needs them before MongoDbMethods converts options or documents.
        Gloop.setObjectConverters(context.getBeansOfType(GloopObjectConverter.class).values());
        context.getBean(DataSourceManager.class).saveConfig(MongoDbDatabase.builder()
            .name(connectionName)
            .connectionString(connectionString)
            .build());
        return context;
    }

    /**
     * Takes a MongoDB connection string; without one, starts the MongoDB server stand-in on a
     * free port.
     */
    public static void main(String[] args) {
        LocalMongoServer server = args.length == 0 ? new LocalMongoServer(0) : null;
        String connectionString = server != null ? server.connectionString() : args[0];
        // The context is closed first. The finally block then stops the server, but only if this
        // method started it.
        try (AnnotationConfigApplicationContext context = start("example", connectionString)) {
            GloopModel document = new GloopModel("document", false, true);
            document.put("greeting", "Hello, MongoDB");
            // The first two arguments are the connection name saved by start and the database
            // name.
            MongoDbMethods.insertOne("example", "example", "greetings", null, document, null);
            // Empty filter and projection strings match every document in the collection.
            GloopCursor cursor = (GloopCursor) MongoDbMethods.find("example", "example", "greetings", "", "", null, false,
                null).get("mongoFindCursor");
            while (cursor.hasNext())
                System.out.println(((GloopModel) cursor.next()).getProperties().values().stream()
                    .map(property -> property.getName() + ": " + property.getValue())
                    .collect(Collectors.joining(", ")));
        } finally {
            if (server != null)
                server.stop();
        }
    }
}
