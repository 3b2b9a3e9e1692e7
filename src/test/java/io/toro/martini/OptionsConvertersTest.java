/*
 * Checks that the driver's session and transaction options keep every part when converted to a
 * GloopModel and back, including after the model is handed to a live session. The server and
 * context start once for the class, with the saved connection named "converters". Other tests pin
 * the stored shape of some values, which inputs are rejected in each direction, and how absent
 * options come back.
 */
package io.toro.martini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.mongodb.ClientSessionOptions;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;

import io.toro.gloop.Gloop;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.example.MongoDbExample;
import io.toro.martini.stubs.LocalMongoServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The option converters, reached as MongoDbMethods and the host reach them: GloopModel.getValue(Class)
 * one way, Gloop's conversion of a returned value to a GloopModel the other.
 */
public class OptionsConvertersTest {

    static LocalMongoServer server;
    static AnnotationConfigApplicationContext context;

    /**
     * Sets read concern, write concern with timeout and journal, a tagged read preference with max
     * staleness, and max commit time, so a round trip must carry each of them.
     */
    static final TransactionOptions FULL_TRANSACTION_OPTIONS = TransactionOptions.builder()
        .readConcern(ReadConcern.MAJORITY)
        .writeConcern(WriteConcern.W2.withWTimeout(250, TimeUnit.MILLISECONDS).withJournal(true))
        .readPreference(ReadPreference.secondaryPreferred(new TagSet(new Tag("region", "east")), 120, TimeUnit.SECONDS))
        .maxCommitTime(5L, TimeUnit.SECONDS)
        .build();

    @BeforeClass
    public static void start() {
        server = new LocalMongoServer(0);
        context = MongoDbExample.start("converters", server.connectionString());
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop();
    }

    /**
     * Goes through Gloop's registered converters, which MongoDbExample.start handed to Gloop.
     */
    static GloopModel toModel(Object options) {
        return Gloop.convert(options, GloopModel.class);
    }

    /**
     * Converts to a GloopModel and straight back to TransactionOptions.
     */
    static TransactionOptions roundTrip(TransactionOptions options) {
        return toModel(options).getValue(TransactionOptions.class);
    }

    @Test
    public void sessionOptionsRoundTripWithEveryPartSet() {
        ClientSessionOptions options = ClientSessionOptions.builder().causallyConsistent(false)
            .defaultTransactionOptions(FULL_TRANSACTION_OPTIONS).build();
        // Both directions must agree, so the model reads back as an equal ClientSessionOptions.
        GloopModel model = toModel(options);
        assertEquals(options, model.getValue(ClientSessionOptions.class));

        // The model form is accepted by startSession, and the transaction options read back from
        // the session equal the full set.
        try (ClientSession session = MongoDbMethods.startSession("converters", model)) {
            assertFalse(session.isCausallyConsistent());
            MongoDbMethods.startTransaction(session, toModel(FULL_TRANSACTION_OPTIONS));
            assertEquals(FULL_TRANSACTION_OPTIONS, MongoDbMethods.getTransactionOptions(session));
            MongoDbMethods.abortTransaction(session);
        }
    }

    @Test
    public void unsupportedValuesAreRejected() {
        // A numeric w such as 5 has no stored form and fails on the way to the model.
        assertEquals("W object '5' is unsupported", assertThrows(IllegalArgumentException.class,
            () -> toModel(TransactionOptions.builder().writeConcern(new WriteConcern(5)).build())).getMessage());

        // Nested option models sit under names ending in "$Gloop"; an unknown w there fails on the
        // way back.
        GloopModel unknownW = toModel(FULL_TRANSACTION_OPTIONS);
        ((GloopModel) unknownW.get("writeConcern$Gloop")).put("w", "w9");
        assertThrows(IllegalArgumentException.class, () -> unknownW.getValue(TransactionOptions.class));

        GloopModel unknownReadPreference = toModel(FULL_TRANSACTION_OPTIONS);
        ((GloopModel) unknownReadPreference.get("readPreference$Gloop")).put("type", "fastest");
        assertThrows(IllegalArgumentException.class, () -> unknownReadPreference.getValue(TransactionOptions.class));

        // Each converter handles only its own option type: asked for another target, this one
        // fails with AssertionError.
        assertThrows(AssertionError.class, () -> new io.toro.martini.gloop.converter.impl.TransactionOptionsConverter()
            .convertTo(toModel(FULL_TRANSACTION_OPTIONS), ClientSessionOptions.class));
        // This converter reports that it does not handle GloopModel to TransactionOptions.
        assertFalse(new io.toro.martini.gloop.converter.impl.ClientSessionOptionsConverter()
            .supports(GloopModel.class, TransactionOptions.class));
    }

    @Test
    public void tagsOfSeveralSetsComeBackAsOneSet() {
        // Two tag sets go in, but they come back as one set holding both tags.
        TransactionOptions options = TransactionOptions.builder().readPreference(ReadPreference.nearest(Arrays.asList(
            new TagSet(new Tag("a", "1")), new TagSet(new Tag("b", "2"))))).build();
        assertEquals(ReadPreference.nearest(Collections.singletonList(new TagSet(Arrays.asList(new Tag("a", "1"),
            new Tag("b", "2"))))), roundTrip(options).getReadPreference());
        // An untagged primary preference comes back unchanged.
        assertEquals(ReadPreference.primary(), roundTrip(TransactionOptions.builder()
            .readPreference(ReadPreference.primary()).build()).getReadPreference());
    }

    @Test
    public void storedFormsOfReadConcernAndWriteConcern() {
        GloopModel model = toModel(TransactionOptions.builder().readConcern(ReadConcern.DEFAULT)
            .writeConcern(WriteConcern.MAJORITY.withWTimeout(3, TimeUnit.SECONDS)).build());
        // Read concern is stored as a lowercase string, "default" here.
        assertEquals("default", model.get("readConcern"));
        // The timeout is stored in milliseconds: 3 s becomes 3000L.
        assertEquals(3000L, ((GloopModel) model.get("writeConcern$Gloop")).get("wTimeoutMS"));
        TransactionOptions back = model.getValue(TransactionOptions.class);
        assertEquals(ReadConcern.DEFAULT, back.getReadConcern());
        assertEquals(WriteConcern.MAJORITY.withWTimeout(3, TimeUnit.SECONDS), back.getWriteConcern());
        assertEquals(WriteConcern.ACKNOWLEDGED, roundTrip(TransactionOptions.builder()
            .writeConcern(WriteConcern.ACKNOWLEDGED).build()).getWriteConcern());
    }

    @Test
    public void absentOptionsStayAbsent() {
        // A session without default transaction options must come back without them.
        ClientSessionOptions noDefaults = ClientSessionOptions.builder().causallyConsistent(true).build();
        GloopModel model = toModel(noDefaults);
        // The nested property exists but holds a null value.
        assertNull(((GloopModel) model.get("transactionOptions$Gloop")).getValue());
        assertEquals(noDefaults, model.getValue(ClientSessionOptions.class));
        // An empty transaction options model also reads as null, both as a value and as
        // TransactionOptions.
        GloopModel empty = (GloopModel) GloopObject.fromGloopDoc(
            "transactionOptions#io.toro.martini.mongodb.TransactionOptions{\n}\n");
        assertNull(empty.getValue());
        assertNull(empty.getValue(TransactionOptions.class));
    }
}
