// Stand-in for a MongoDB server, which can't be had here: mongo-java-server's in-memory server on
// localhost, with the commands that MongoDbMethods sends and it lacks added.
package io.toro.martini.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class LocalMongoServer {

    private final MongoServer server;
    private final InetSocketAddress address;

    /**
     * Starts the server on localhost at the port, or a free one for 0.
     */
    public LocalMongoServer(int port) {
        server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        address = server.getLocalAddress();
    }

    public String connectionString() {
        return "mongodb://localhost:" + address.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    /**
     * Runs the server at the port given (27017 without one) until stopped.
     */
    public static void main(String[] args) {
        LocalMongoServer server = new LocalMongoServer(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB server stand-in listening at " + server.connectionString());
    }
}
