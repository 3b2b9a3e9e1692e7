// Stand-in for a MongoDB server, which can't be had here: mongo-java-server's in-memory server on
// localhost, with what MongoDbMethods sends and it lacks added: sessions (transactions are only
// acknowledged, with no isolation), fsync locking, currentOp, usersInfo, map-reduce run with Rhino,
// views, and change streams of a whole database or cluster.
package io.toro.martini.stubs;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.Oplog;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class LocalMongoServer {

    private static final String HOST = "localhost";

    private final MongoServer server;
    private final InetSocketAddress address;
    private final AtomicInteger fsyncLocks = new AtomicInteger();
    // "database.view" -> the view's {viewOn, pipeline}
    private final Map<String, Document> views = new ConcurrentHashMap<>();

    /**
     * Starts the server on localhost at the port, or a free one for 0.
     */
    public LocalMongoServer(int port) {
        MemoryBackend backend = new Backend();
        backend.version(ServerVersion.MONGO_4_0);
        backend.enableOplog();
        server = new MongoServer(backend);
        server.bind(HOST, port);
        address = server.getLocalAddress();
    }

    public String connectionString() {
        return "mongodb://" + HOST + ":" + address.getPort();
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

    private static Document ok(Document reply) {
        return reply.append("ok", 1.0);
    }

    private class Backend extends MemoryBackend {

        @Override
        public Document handleCommand(Channel channel, String database, String command, Document query) {
            switch (command.toLowerCase()) {
                case "ismaster":
                case "hello":
                    return super.handleCommand(channel, database, command, query).append("logicalSessionTimeoutMinutes", 30);
                case "committransaction":
                case "aborttransaction":
                    // Commit and abort only reply ok here: nothing is isolated and an abort undoes
                    // no write, unlike MongoDB.
                    return ok(new Document());
                case "fsync":
                    // Only a lock count is kept, and writes still go on while it is above zero,
                    // unlike MongoDB, which blocks writes until fsyncUnlock.
                    return ok(new Document("lockCount", Boolean.TRUE.equals(query.get("lock")) ?
                        fsyncLocks.incrementAndGet() : fsyncLocks.get()));
                case "fsyncunlock":
                    if (fsyncLocks.get() == 0)
                        throw new MongoServerError(125, "fsyncUnlock called when not locked");
                    return ok(new Document("info", "unlock completed").append("lockCount", fsyncLocks.decrementAndGet()));
                case "currentop":
                    // One fixed operation on this server's host is reported, whatever is running,
                    // unlike MongoDB, which lists the operations in progress.
                    Document reply = new Document("inprog", Collections.singletonList(
                        new Document("host", HOST + ":" + address.getPort()).append("op", "command")));
                    if (fsyncLocks.get() > 0)
                        reply.append("fsyncLock", true);
                    return ok(reply);
                case "usersinfo":
                    // The user list is always empty, unlike MongoDB, which lists the database's
                    // users.
                    return ok(new Document("users", Collections.emptyList()));
                case "mapreduce":
                    // Results always come back inline, and only the map, reduce and query fields
                    // are read, so out, sort, limit, finalize and scope are ignored, unlike
                    // MongoDB.
                    return ok(new Document("results", mapReduce(database, query)));
                case "create":
                    if (query.get("viewOn") != null)
                        views.put(database + "." + query.get(command), query);
                    return super.handleCommand(channel, database, command, query);
                case "find":
                    Document view = views.get(database + "." + query.get(command));
                    if (view == null)
                        return super.handleCommand(channel, database, command, query);
                    // A find on a view keeps only its filter and projection, so sort, skip and
                    // limit are dropped, unlike MongoDB.
                    List<Object> stages = new ArrayList<>();
                    stages.add(new Document("$match", query.getOrDefault("filter", new Document())));
                    if (query.get("projection") != null)
                        stages.add(new Document("$project", query.get("projection")));
                    return handleCommand(channel, database, "aggregate", new Document("aggregate", query.get(command))
                        .append("pipeline", stages).append("cursor", new Document()));
                case "aggregate":
                    Document aggregated = views.get(database + "." + query.get(command));
                    if (aggregated != null) {
                        List<Object> pipeline = new ArrayList<>((List<?>) aggregated.get("pipeline"));
                        pipeline.addAll((List<?>) query.get("pipeline"));
                        return handleCommand(channel, database, command, query.clone()
                            .append(command, aggregated.get("viewOn")).append("pipeline", pipeline));
                    }
                    if ("admin".equals(database))
                        return resolveDatabase(database).handleCommand(channel, command, query, this::resolveDatabase, oplog);
                    return super.handleCommand(channel, database, command, query);
                default:
                    return super.handleCommand(channel, database, command, query);
            }
        }

        /**
         * Each change is also recorded under "database.1" and "admin.1", the namespaces that the
         * change streams of a database and of the cluster read.
         */
        @Override
        protected Oplog createOplog() {
            Oplog oplog = super.createOplog();
            return new Oplog() {
                @Override
                public void handleInsert(String namespace, List<Document> documents) {
                    streamNamespaces(namespace).forEach(streamed -> oplog.handleInsert(streamed, documents));
                }

                @Override
                public void handleUpdate(String namespace, Document selector, Document query, List<Object> ids) {
                    streamNamespaces(namespace).forEach(streamed -> oplog.handleUpdate(streamed, selector, query, ids));
                }

                @Override
                public void handleDelete(String namespace, Document query, List<Object> ids) {
                    streamNamespaces(namespace).forEach(streamed -> oplog.handleDelete(streamed, query, ids));
                }

                @Override
                public void handleDropCollection(String namespace) {
                    // A drop is recorded only under the collection's own namespace, so database
                    // and cluster change streams here see no drop events, unlike MongoDB.
                    oplog.handleDropCollection(namespace);
                }

                @Override
                public Cursor createCursor(Document changeStream, String namespace, Aggregation aggregation) {
                    return oplog.createCursor(changeStream, namespace, aggregation);
                }
            };
        }

        private List<String> streamNamespaces(String namespace) {
            return Arrays.asList(namespace, namespace.substring(0, namespace.indexOf('.')) + ".1", "admin.1");
        }

        /**
         * Runs the map function on each document of the collection that matches the query, then
         * the reduce function on each key emitted more than once; gives {_id: key, value} each.
         */
        private List<Document> mapReduce(String database, Document command) {
            Map<Object, List<Object>> emitted = new LinkedHashMap<>();
            MongoCollection<?> collection = resolveDatabase(database).resolveCollection((String) command.get("mapreduce"), false);
            Context context = Context.enter();
            try {
                Scriptable scope = context.initStandardObjects();
                scope.put("emit", scope, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        emitted.computeIfAbsent(toJava(args[0]), key -> new ArrayList<>()).add(toJava(args[1]));
                        return Undefined.instance;
                    }
                });
                Function map = context.compileFunction(scope, code(command.get("map")), "map", 1, null);
                Function reduce = context.compileFunction(scope, code(command.get("reduce")), "reduce", 1, null);
                if (collection != null) {
                    Document query = (Document) command.getOrDefault("query", new Document());
                    for (Document document : collection.handleQuery(query))
                        map.call(context, scope, (Scriptable) toScript(context, scope, document), new Object[0]);
                }
                List<Document> results = new ArrayList<>();
                emitted.forEach((key, values) -> results.add(new Document("_id", key).append("value", values.size() == 1 ?
                    values.get(0) : toJava(reduce.call(context, scope, scope, new Object[] {
                        toScript(context, scope, key), toScript(context, scope, values)})))));
                return results;
            } finally {
                Context.exit();
            }
        }

        private String code(Object function) {
            return function instanceof BsonJavaScript ? ((BsonJavaScript) function).getCode() : (String) function;
        }

        private Object toScript(Context context, Scriptable scope, Object value) {
            if (value instanceof Map) {
                Scriptable object = context.newObject(scope);
                ((Map<String, ?>) value).forEach((name, item) -> object.put(name, object, toScript(context, scope, item)));
                return object;
            }
            if (value instanceof List)
                return context.newArray(scope, ((List<?>) value).stream().map(item -> toScript(context, scope, item)).toArray());
            return Context.javaToJS(value, scope);
        }

        // JavaScript numbers are doubles
        private Object toJava(Object value) {
            if (value instanceof NativeArray)
                return ((NativeArray) value).stream().map(this::toJava).collect(Collectors.toList());
            if (value instanceof Scriptable && !(value instanceof Function)) {
                Document document = new Document();
                for (Object id : ((Scriptable) value).getIds())
                    document.put(id.toString(), toJava(((Scriptable) value).get(id.toString(), (Scriptable) value)));
                return document;
            }
            if (value instanceof Number)
                return ((Number) value).doubleValue();
            return value instanceof CharSequence ? value.toString() : value == Undefined.instance ? null : value;
        }
    }
}
