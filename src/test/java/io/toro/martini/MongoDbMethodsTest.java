/*
 * Runs the jobs of MongoDbMethods against a local MongoDB server opened on a free port, with the
 * Spring context and saved connection set up once for the whole class by MongoDbExample.start. All
 * tests share that server and the "jobs" database, so each test works in its own collection or
 * database and its counts stay independent of the others. Helpers build GloopModel documents of
 * the form {n: value}, insert them, drain result cursors and pull out the n values, so assertions
 * compare plain lists. One test runs a database watch on its own thread, which reports each change
 * through recordChange into CHANGES.
 */
package io.toro.martini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mongodb.ClientSessionOptions;
import com.mongodb.MongoNamespace;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CreateViewOptions;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.database.DataSourceManager;
import io.toro.martini.database.MongoDbDatabase;
import io.toro.martini.example.MongoDbExample;
import io.toro.martini.stubs.LocalMongoServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Every job of MongoDbMethods, called as the host calls it, against the MongoDB server stand-in.
 */
public class MongoDbMethodsTest {

    /**
     * The name every MongoDbMethods call here uses to look up the saved connection, and the
     * database most tests write into.
     */
    static final String CONNECTION = "test";
    static final String DB = "jobs";

    static LocalMongoServer server;
    static AnnotationConfigApplicationContext context;
    /**
     * A copy-on-write list because the watcher thread adds to it while the test thread polls its
     * size and reads it.
     */
    static final List<Object> CHANGES = new CopyOnWriteArrayList<>();

    /**
     * Port 0 lets the server pick a free port; the server and context live for every test in the
     * class.
     */
    @BeforeClass
    public static void start() {
        server = new LocalMongoServer(0);
        context = MongoDbExample.start(CONNECTION, server.connectionString());
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop();
    }

    /** The service the database watch invokes. */
    public static void recordChange(ChangeStreamDocument<Document> change) {
        // Reached by name through the string "MongoDbMethodsTest.recordChange" passed to the
        // database watch; it keeps only the n field of each changed document.
        CHANGES.add(change.getFullDocument().get("n"));
    }

    static GloopModel model(Object... namesAndValues) {
        GloopModel model = new GloopModel("document", false, true);
        // Reads the arguments as name, value pairs, so model("n", 1, "address", nested) sets two
        // properties; an odd count fails on i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2)
            model.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return model;
    }

    /**
     * Adds one {n: x} document per number, in the given order, e.g. insert("find", 1, 2, 3) writes
     * three documents.
     */
    static void insert(String collection, int... numbers) {
        MongoDbMethods.insertMany(CONNECTION, DB, collection, null,
            Arrays.stream(numbers).mapToObj(n -> model("n", n)).collect(Collectors.toList()), true, null);
    }

    /**
     * Reads the cursor until hasNext is false and keeps the items in cursor order.
     */
    static List<Object> drain(GloopCursor cursor) {
        List<Object> items = new ArrayList<>();
        while (cursor.hasNext())
            items.add(cursor.next());
        return items;
    }

    /**
     * Each item must be a GloopModel; its n value is taken, or null where the field was left out.
     */
    static List<Object> numbers(List<?> models) {
        return models.stream().map(model -> ((GloopModel) model).get("n")).collect(Collectors.toList());
    }

    /**
     * An empty filter and projection return every document with all fields; the tests rely on the
     * results coming back in insertion order.
     */
    static List<Object> numbersIn(String collection) {
        return numbers(drain((GloopCursor) MongoDbMethods.find(CONNECTION, DB, collection, "", "", null, false, null)
            .get("mongoFindCursor")));
    }

    /**
     * An empty filter string counts every document in the collection.
     */
    static long count(String collection) {
        return MongoDbMethods.countDocuments(CONNECTION, DB, collection, "", null);
    }

    /**
     * "nothing" was never saved, so the lookup finds no MongoDB data source and the call must fail
     * with the message below.
     */
    @Test
    public void unsavedConnectionNameIsRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> MongoDbMethods.countDocuments("nothing", DB, "find", "", null));
        assertEquals("Datasource is not a MongoDb Datasource", e.getMessage());
    }

    @Test
    public void findThroughCursorByNameAndByClient() {
        insert("find", 1, 2, 3);
        // The filter keeps n = 2 and 3, and the projection drops _id, which is why the first
        // result has no _id below.
        GloopCursor cursor = (GloopCursor) MongoDbMethods.find(CONNECTION, DB, "find", "{n: {$gt: 1}}", "{n: 1, _id: 0}",
            null, false, null).get("mongoFindCursor");
        List<Object> found = drain(cursor);
        assertEquals(Arrays.asList(2, 3), numbers(found));
        assertNull(((GloopModel) found.get(0)).get("_id"));
        assertFalse(cursor.hasNext());

        // The same query through the client overload: a blank filter and null projection return
        // all three documents, _id included.
        MongoClient client = MongoDbMethods.connection(CONNECTION).getClient();
        List<Object> all = drain((GloopCursor) MongoDbMethods.find(client, DB, "find", " ", null, null, false, null)
            .get("mongoFindCursor"));
        assertEquals(Arrays.asList(1, 2, 3), numbers(all));
        assertNotNull(((GloopModel) all.get(0)).get("_id"));
    }

    @Test
    public void findFirstGivesTheMatchOrNull() {
        insert("first", 4, 5);
        // findFirst puts the single match under "mongoResult", and null there when nothing
        // matches.
        GloopModel first = (GloopModel) MongoDbMethods.findFirst(CONNECTION, DB, "first", "{n: 5}", "", null, false, null)
            .get("mongoResult");
        assertEquals(5, first.get("n"));
        assertNull(MongoDbMethods.findFirst(CONNECTION, DB, "first", "{n: 6}", "", null, false, null).get("mongoResult"));
    }

    @Test
    public void insertOneAndMany() {
        // A nested GloopModel is stored as a subdocument and comes back as a GloopModel with the
        // same field.
        GloopModel nested = model("street", "Main");
        MongoDbMethods.insertOne(CONNECTION, DB, "insert", null, model("n", 1, "address", nested), null);
        MongoDbMethods.insertMany(CONNECTION, DB, "insert", null, Arrays.asList(model("n", 2), model("n", 3)), false, true);
        assertEquals(Arrays.asList(1, 2, 3), numbersIn("insert"));
        GloopModel read = (GloopModel) MongoDbMethods.findFirst(CONNECTION, DB, "insert", "{n: 1}", "", null, false, null)
            .get("mongoResult");
        assertEquals("Main", ((GloopModel) read.get("address")).get("street"));
    }

    @Test
    public void insertCursorWritesInBatchesAndTheRestOnClose() {
        // With a batch size of 2 the cursor writes nothing on the first add, writes both documents
        // on the second, holds the third, and writes it only on close: counts 0, 2, 2, then 3.
        GloopCursor cursor = MongoDbMethods.insertMany(CONNECTION, DB, "insertCursor", 2, null, false, null);
        cursor.add(model("n", 1));
        assertEquals(0, count("insertCursor"));
        cursor.add(model("n", 2));
        assertEquals(2, count("insertCursor"));
        cursor.add(model("n", 3));
        assertEquals(2, count("insertCursor"));
        cursor.close();
        assertEquals(Arrays.asList(1, 2, 3), numbersIn("insertCursor"));
    }

    @Test
    public void bulkWriteThroughCursor() {
        insert("bulk", 1, 2);
        // Batch size 2 again: the insert and the update are written together on the second add,
        // giving [10, 2, 3]; the delete waits until close, leaving [10, 3].
        GloopCursor cursor = MongoDbMethods.bulkWrite(CONNECTION, DB, "bulk", null, 2, false, true, null, null);
        cursor.add(new InsertOneModel<>(new Document("n", 3)));
        cursor.add(new UpdateOneModel<Document>(new Document("n", 1), new Document("$set", new Document("n", 10))));
        assertEquals(Arrays.asList(10, 2, 3), numbersIn("bulk"));
        cursor.add(new DeleteOneModel<Document>(new Document("n", 2)));
        cursor.close();
        assertEquals(Arrays.asList(10, 3), numbersIn("bulk"));
    }

    @Test
    public void updateOneAndMany() {
        insert("update", 1, 2, 3);
        // Both filter forms are used, Bson and query string. Trace: [1, 2, 3] becomes [11, 2, 3];
        // the upsert finds no n = 9 and inserts it, giving [11, 2, 3, 9]; n < 4 adds 100 to two
        // documents, giving [11, 102, 103, 9]; the empty filter adds 1 to all four.
        assertEquals(1, MongoDbMethods.updateOne(CONNECTION, DB, "update", null, new Document("n", 1),
            new Document("$set", new Document("n", 11)), null).getModifiedCount());
        assertNotNull(MongoDbMethods.updateOne(CONNECTION, DB, "update", null, "{n: 9}", "{$set: {n: 9}}",
            new UpdateOptions().upsert(true)).getUpsertedId());
        assertEquals(2, MongoDbMethods.updateMany(CONNECTION, DB, "update", null, new Document("n", new Document("$lt", 4)),
            new Document("$inc", new Document("n", 100)), null).getModifiedCount());
        assertEquals(4, MongoDbMethods.updateMany(CONNECTION, DB, "update", null, "{}", "{$inc: {n: 1}}",
            new UpdateOptions()).getModifiedCount());
        assertEquals(Arrays.asList(12, 103, 104, 10), numbersIn("update"));
    }

    @Test
    public void replaceOne() {
        insert("replace", 1, 2);
        // 1 becomes 5 and 2 becomes 6; no document has n = 3, so only the upsert option makes the
        // third call insert 7.
        assertEquals(1, MongoDbMethods.replaceOne(CONNECTION, DB, "replace", null, new Document("n", 1), model("n", 5),
            null).getModifiedCount());
        assertEquals(1, MongoDbMethods.replaceOne(CONNECTION, DB, "replace", null, "{n: 2}", model("n", 6), null)
            .getModifiedCount());
        assertNotNull(MongoDbMethods.replaceOne(CONNECTION, DB, "replace", null, "{n: 3}", model("n", 7),
            new ReplaceOptions().upsert(true)).getUpsertedId());
        assertEquals(Arrays.asList(5, 6, 7), numbersIn("replace"));
    }

    @Test
    public void deleteOneAndMany() {
        insert("delete", 1, 2, 3, 4, 5);
        // Trace: [1, 2, 3, 4, 5] loses 1, then one match of n > 1, then the two documents above 3,
        // and the empty filter removes the one left, so the collection ends empty.
        assertEquals(1, MongoDbMethods.deleteOne(CONNECTION, DB, "delete", null, new Document("n", 1), null)
            .getDeletedCount());
        assertEquals(1, MongoDbMethods.deleteOne(CONNECTION, DB, "delete", null, "{n: {$gt: 1}}", null).getDeletedCount());
        assertEquals(2, MongoDbMethods.deleteMany(CONNECTION, DB, "delete", null, new Document("n", new Document("$gt", 3)),
            null).getDeletedCount());
        assertEquals(1, MongoDbMethods.deleteMany(CONNECTION, DB, "delete", null, "{}", null).getDeletedCount());
        assertEquals(0, count("delete"));
    }

    @Test
    public void findAndModify() {
        insert("modify", 1, 2, 3);
        // Returns the deleted document; the second call finds no n = 1 and returns null.
        assertEquals(1, MongoDbMethods.findOneAndDelete(CONNECTION, DB, "modify", null, new Document("n", 1), null).get("n"));
        assertNull(MongoDbMethods.findOneAndDelete(CONNECTION, DB, "modify", null, "{n: 1}", null));
        // By default the document from before the replace comes back (n = 2); with
        // ReturnDocument.AFTER the new one (n = 30) is returned.
        assertEquals(2, MongoDbMethods.findOneAndReplace(CONNECTION, DB, "modify", null, new Document("n", 2), model("n", 20),
            null).get("n"));
        assertEquals(30, MongoDbMethods.findOneAndReplace(CONNECTION, DB, "modify", null, "{n: 3}", model("n", 30),
            new FindOneAndReplaceOptions().returnDocument(ReturnDocument.AFTER)).get("n"));
        // The update also returns the before state (20) while storing 21, which with 30 gives the
        // final [21, 30].
        assertEquals(20, MongoDbMethods.findOneAndUpdate(CONNECTION, DB, "modify", null, new Document("n", 20),
            new Document("$inc", new Document("n", 1)), null).get("n"));
        assertNull(MongoDbMethods.findOneAndUpdate(CONNECTION, DB, "modify", null, "{n: 99}", "{$inc: {n: 1}}", null));
        assertEquals(Arrays.asList(21, 30), numbersIn("modify"));
    }

    @Test
    public void countDocumentsAndEstimate() {
        insert("count", 1, 2, 3);
        // Filter as Bson here and as a query string next; both are counted server side, 2 of 3 and
        // 1 of 3.
        assertEquals(2, MongoDbMethods.countDocuments(CONNECTION, DB, "count", null, new Document("n", new Document("$gt", 1))));
        assertEquals(1, MongoDbMethods.countDocuments(CONNECTION, DB, "count", "{n: 3}", null));
        assertEquals(3, MongoDbMethods.countDocuments(CONNECTION, DB, "count", "", null));
        // Both the 0 and the 1000 argument give the full count of 3 on this small collection.
        assertEquals(3, MongoDbMethods.estimatedDocumentCount(CONNECTION, DB, "count", 0));
        assertEquals(3, MongoDbMethods.estimatedDocumentCount(CONNECTION, DB, "count", 1000));
    }

    @Test
    public void distinctValues() {
        insert("distinct", 1, 1, 2, 3);
        // The duplicate 1 is returned once; the (Bson) cast picks the Bson filter overload over
        // the String one.
        assertEquals(Arrays.asList(1, 2, 3), drain(MongoDbMethods.distinct(CONNECTION, DB, "distinct", "n", (Bson) null,
            null, Integer.class, false, null)));
        assertEquals(Arrays.asList(2, 3), drain(MongoDbMethods.distinct(CONNECTION, DB, "distinct", "n",
            new Document("n", new Document("$gt", 1)), null, Integer.class, false, null)));
        assertEquals(Collections.singletonList(1), drain(MongoDbMethods.distinct(CONNECTION, DB, "distinct", "n", "{n: 1}",
            null, Integer.class, false, null)));
    }

    @Test
    public void aggregateWithBsonAndQueries() {
        insert("aggregate", 3, 1, 2);
        // Inserted as 3, 1, 2; $match keeps 2 and 3 and $sort orders them upward, while the query
        // strings sort downward and $limit keeps the first two, giving [3, 2].
        assertEquals(Arrays.asList(2, 3), numbers(drain(MongoDbMethods.aggregate(CONNECTION, DB, "aggregate",
            Arrays.asList(new Document("$match", new Document("n", new Document("$gt", 1))),
                new Document("$sort", new Document("n", 1))), null, false, null))));
        assertEquals(Arrays.asList(3, 2), numbers(drain(MongoDbMethods.aggregateWithQuery(CONNECTION, DB, "aggregate",
            Arrays.asList("{$sort: {n: -1}}", "{$limit: 2}"), null, false, null))));
    }

    @Test
    public void mapReduceGroupsAndReduces() {
        MongoDbMethods.insertMany(CONNECTION, DB, "mapReduce", null, Arrays.asList(model("k", "a", "v", 1),
            model("k", "b", "v", 2), model("k", "a", "v", 3)), true, null);
        // Map emits k with v; key "a" gets 1 and 3 and reduces to 4, key "b" keeps its single 2.
        List<Object> results = drain(MongoDbMethods.mapReduce(CONNECTION, DB, "mapReduce", null, Document.class,
            "function() { emit(this.k, this.v); }",
            "function(key, values) { var sum = 0; values.forEach(function(v) { sum += v; }); return sum; }", false, null));
        // The JavaScript numbers come back as doubles, hence 4.0 and 2.0.
        assertEquals(Arrays.asList(new Document("_id", "a").append("value", 4.0), new Document("_id", "b").append("value", 2.0)),
            results);
    }

    @Test
    public void watchClientStreams() {
        // Both client-wide streams are opened before the inserts so they see them; the unfiltered
        // one sees changes in any database, the matched one only documents with n = 2.
        try (MongoCursor<ChangeStreamDocument<Document>> all = MongoDbMethods.watch(CONNECTION, null, null).iterator();
             MongoCursor<ChangeStreamDocument<Document>> matched = MongoDbMethods.watchWithQuery(CONNECTION, null,
                 Collections.singletonList("{$match: {'fullDocument.n': 2}}")).iterator()) {
            // One insert lands in "jobs" and one in "otherDb", so the unfiltered stream yields 1
            // then 2 while the matched stream yields only the 2.
            insert("watched", 1);
            MongoDbMethods.insertOne(CONNECTION, "otherDb", "watched", null, model("n", 2), null);
            assertEquals(1, all.next().getFullDocument().get("n"));
            assertEquals(2, all.next().getFullDocument().get("n"));
            assertEquals(2, matched.next().getFullDocument().get("n"));
        }
    }

    @Test
    public void watchDatabaseInvokesTheServicePerChange() throws Exception {
        // A second saved connection to the same server, so its client can be closed to stop the
        // watch without touching the client the other tests use.
        context.getBean(DataSourceManager.class).saveConfig(MongoDbDatabase.builder().name("watcher")
            .connectionString(server.connectionString()).build());
        // Makes a first call over the new connection before the watcher thread uses it.
        MongoDbMethods.listDatabaseNames("watcher", null);
        // The watch blocks, calling recordChange once per change in "watchedDb", until the client
        // closes and it throws.
        Thread watcher = new Thread(() -> {
            try {
                MongoDbMethods.watch("watcher", "watchedDb", null, null,
                    MongoDbMethodsTest.class.getName() + ".recordChange");
            } catch (RuntimeException closed) {
                // the client was closed
            }
        });
        watcher.start();
        // Gives the thread time to open its change stream; changes made before that would not be
        // seen.
        Thread.sleep(500);
        MongoDbMethods.insertOne(CONNECTION, "watchedDb", "first", null, model("n", 1), null);
        MongoDbMethods.insertOne(CONNECTION, "watchedDb", "second", null, model("n", 2), null);
        // Polls for up to 100 × 50 ms, stopping as soon as both changes have arrived.
        for (int wait = 0; wait < 100 && CHANGES.size() < 2; wait++)
            Thread.sleep(50);
        // Closing the client ends the blocking watch, and join then waits up to 5 s for the thread
        // to exit.
        MongoDbMethods.connection("watcher").getClient().close();
        watcher.join(5000);
        assertEquals(Arrays.asList(1, 2), CHANGES);
    }

    @Test
    public void indexes() {
        insert("indexed", 1);
        // Without a name the index is named from its key and direction, {n: 1} giving "n_1";
        // IndexOptions.name overrides that with "byK".
        assertEquals("n_1", MongoDbMethods.createIndex(CONNECTION, DB, "indexed", null, new Document("n", 1), null));
        assertEquals("byK", MongoDbMethods.createIndex(CONNECTION, DB, "indexed", null, "{k: -1}", new IndexOptions().name("byK")));
        assertEquals(Arrays.asList("a_1", "b_1"), MongoDbMethods.createIndexes(CONNECTION, DB, "indexed", null,
            Arrays.asList(new IndexModel(new Document("a", 1)), new IndexModel(new Document("b", 1))), null));
        // The _id_ index always comes first, then the others in creation order; dropIndexes below
        // removes all but _id_.
        assertEquals(Arrays.asList("_id_", "n_1", "byK", "a_1", "b_1"), indexNames());
        MongoDbMethods.dropIndex(CONNECTION, DB, "indexed", null, "byK", null);
        assertEquals(Arrays.asList("_id_", "n_1", "a_1", "b_1"), indexNames());
        MongoDbMethods.dropIndexes(CONNECTION, DB, "indexed", null, null);
        assertEquals(Collections.singletonList("_id_"), indexNames());
    }

    static List<Object> indexNames() {
        // Each listed index is a Document whose "name" field is collected.
        return drain(MongoDbMethods.listIndexes(CONNECTION, DB, "indexed", null, false, null)).stream()
            .map(index -> ((Document) index).get("name")).collect(Collectors.toList());
    }

    @Test
    public void collections() {
        // Creating a collection in a database that does not exist yet creates the database too.
        MongoDbMethods.createDatabaseAndCollection(CONNECTION, "collections", "a", null);
        MongoDbMethods.createDatabaseAndCollection(CONNECTION, "collections", "b", null);
        MongoDbMethods.createDatabaseAndCollection(CONNECTION, "collections", "c", null);
        // Renames a to d inside the same database; with b dropped, c and d remain, sorted because
        // listing order is not fixed.
        MongoDbMethods.renameCollection(CONNECTION, "collections", "a", null, new MongoNamespace("collections", "d"), false);
        MongoDbMethods.dropCollection(CONNECTION, "collections", "b", null);
        assertEquals(Arrays.asList("c", "d"), sorted(MongoDbMethods.listCollectionNames(CONNECTION, "collections", null)));
        // With a collection name this drop removes one collection; the three-argument form in the
        // databases test drops a whole database.
        MongoDbMethods.drop(CONNECTION, "collections", "c", null);
        // listCollections puts the collections as GloopModels under "mongoDbCollections", each
        // with its name.
        List<?> listed = (List<?>) MongoDbMethods.listCollections(CONNECTION, "collections", null).get("mongoDbCollections");
        assertEquals(Collections.singletonList("d"), listed.stream().map(c -> ((GloopModel) c).get("name"))
            .collect(Collectors.toList()));
    }

    static List<String> sorted(Collection<String> names) {
        return names.stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void viewsGiveThePipelinesResult() {
        insert("viewed", 1, 2, 3);
        // bigOnes shows only n > 1 from "viewed"; the second view sorts downward.
        MongoDbMethods.createView(CONNECTION, DB, "bigOnes", "viewed",
            Collections.singletonList(new Document("$match", new Document("n", new Document("$gt", 1)))), null, null);
        MongoDbMethods.createView(CONNECTION, DB, "sortedDown", "viewed",
            Collections.singletonList(new Document("$sort", new Document("n", -1))), null, new CreateViewOptions());
        assertEquals(Arrays.asList(2, 3), numbersIn("bigOnes"));
        // A find filter on a view is applied on top of the view's own pipeline, so only 3 is left.
        assertEquals(Collections.singletonList(3), numbers(drain((GloopCursor) MongoDbMethods.find(CONNECTION, DB, "bigOnes",
            "{n: 3}", "", null, false, null).get("mongoFindCursor"))));
        // An empty pipeline on sortedDown still gives the view's own order, [3, 2, 1].
        assertEquals(Arrays.asList(3, 2, 1), numbers(drain(MongoDbMethods.aggregateWithQuery(CONNECTION, DB, "sortedDown",
            Collections.emptyList(), null, false, null))));
    }

    @Test
    public void databases() {
        // Each insert makes its database exist, so all three are listed below.
        insert("dbs", 1);
        MongoDbMethods.insertOne(CONNECTION, "dropMe", "x", null, model("n", 1), null);
        MongoDbMethods.insertOne(CONNECTION, "dropMeToo", "x", null, model("n", 1), null);
        assertTrue(MongoDbMethods.listDatabaseNames(CONNECTION, null).containsAll(Arrays.asList(DB, "dropMe", "dropMeToo")));
        List<?> listed = (List<?>) MongoDbMethods.listDatabases(CONNECTION, null).get("mongoDbDatabases");
        assertTrue(listed.stream().anyMatch(db -> DB.equals(((GloopModel) db).get("name"))));
        // At least the three databases written here must be reported.
        assertTrue(((List<?>) MongoDbMethods.getUsedDatabases(CONNECTION).get("databases")).size() >= 3);
        // getDatabase is an instance method, so it is reached through the bean.
        assertEquals(DB, context.getBean(MongoDbMethods.class).getDatabase(CONNECTION, DB).getName());
        MongoDbMethods.dropDatabase(CONNECTION, "dropMe");
        // drop with a database and a null session removes a whole database, like dropDatabase.
        MongoDbMethods.drop(CONNECTION, "dropMeToo", null);
        assertFalse(MongoDbMethods.listDatabaseNames(CONNECTION, null).contains("dropMe"));
        assertFalse(MongoDbMethods.listDatabaseNames(CONNECTION, null).contains("dropMeToo"));
    }

    @Test
    public void runCommand() {
        insert("command", 1, 2);
        // The count command reports under "n": 2 for the whole collection, 1 with the query on n =
        // 2.
        assertEquals(2, MongoDbMethods.runCommand(CONNECTION, DB, null, new Document("count", "command")).get("n"));
        assertEquals(1, MongoDbMethods.runCommand(CONNECTION, DB, null, "{count: 'command', query: {n: 2}}").get("n"));
    }

    @Test
    public void serverState() {
        // fsync answers with ok 1.0; isLocked is false before fsyncAndLock, true after it, and
        // false again after unlock.
        assertEquals(1.0, MongoDbMethods.fsync(CONNECTION, false).get("ok"));
        assertFalse(MongoDbMethods.isLocked(CONNECTION));
        MongoDbMethods.fsyncAndLock(CONNECTION);
        assertTrue(MongoDbMethods.isLocked(CONNECTION));
        MongoDbMethods.unlock(CONNECTION);
        assertFalse(MongoDbMethods.isLocked(CONNECTION));
        assertEquals(server.connectionString().substring("mongodb://".length()), MongoDbMethods.getConnectPoint(CONNECTION));
        // A connection whose string carries appName and maxPoolSize, read back as applicationName
        // and 7.
        context.getBean(DataSourceManager.class).saveConfig(MongoDbDatabase.builder().name("options")
            .connectionString(server.connectionString() + "/?appName=jobs&maxPoolSize=7").build());
        Document options = MongoDbMethods.getMongoClientOptions("options");
        assertEquals("jobs", options.get("applicationName"));
        assertEquals(7, options.get("maxPoolSize"));
        // The test connection string carries no credentials, so no users are listed.
        assertEquals(Collections.emptyList(), MongoDbMethods.getCredentialsList(CONNECTION).get("users"));
    }

    @Test
    public void connection() {
        // Both lookups must yield the same client, so the client has to be opened once and reused.
        assertEquals(MongoDbMethods.connection(CONNECTION).getClient(), MongoDbMethods.connection(CONNECTION).getClient());
        // Gives back the connection string exactly as it was saved.
        assertEquals(server.connectionString(), context.getBean(MongoDbMethods.class).connectionToString(CONNECTION));
        assertNotNull(MongoDbMethods.getGloopCodecRegistry().get(GloopModel.class));
        assertNotNull(MongoDbMethods.getDefaultCodecRegistry().get(Document.class));
    }

    @Test
    public void sessionsAndTransactions() {
        // The (GloopModel) cast picks the overload that takes options as a GloopModel; null means
        // no options.
        try (ClientSession session = MongoDbMethods.startSession(CONNECTION, (GloopModel) null)) {
            assertFalse(MongoDbMethods.hasActiveTransaction(session));
            MongoDbMethods.startTransaction(session, (GloopModel) null);
            assertTrue(MongoDbMethods.hasActiveTransaction(session));
            assertNotNull(MongoDbMethods.getTransactionOptions(session));
            MongoDbMethods.insertOne(CONNECTION, DB, "session", session, model("n", 1), null);
            MongoDbMethods.commitTransaction(session);
            assertFalse(MongoDbMethods.hasActiveTransaction(session));
            // Counting within the same session after commit sees the one inserted document.
            assertEquals(1, MongoDbMethods.countDocuments(CONNECTION, DB, "session", "", session));
        }
        // Driver options given directly; causallyConsistent(false) reaches the session.
        try (ClientSession session = MongoDbMethods.startSession(CONNECTION,
            ClientSessionOptions.builder().causallyConsistent(false).build())) {
            assertFalse(session.isCausallyConsistent());
            // Abort after start leaves no active transaction, as commit does in the first session.
            MongoDbMethods.startTransaction(session, (com.mongodb.TransactionOptions) null);
            MongoDbMethods.abortTransaction(session);
            assertFalse(MongoDbMethods.hasActiveTransaction(session));
        }
    }
}
