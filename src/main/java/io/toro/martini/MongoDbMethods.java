/*
 * Exposes MongoDB client, database, collection, session, transaction and index operations as
 * static Gloop-callable methods. Each method resolves a named connection through a shared
 * DataSourceManager and forwards the call to the MongoDB Java driver. Only the autowired
 * constructor fills that static manager, so the bean must exist before any method taking a
 * connection name runs. Most operations come in pairs: one takes driver types such as Bson, the
 * other takes JSON strings that are parsed with BasicDBObject.parse and passed on. A nullable
 * ClientSession chooses between the session and plain driver overloads, so callers can start a
 * session, begin a transaction, pass the session to operations, then commit or abort.
 */
package io.toro.martini;

import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.ClientSessionOptions;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoNamespace;
import com.mongodb.TransactionOptions;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.CreateViewOptions;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.Nullable;

import io.toro.gloop.Gloop;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.mongodb.GloopMongoCodec;
import io.toro.gloop.mongodb.cursor.MongoDbBulkWriteOutputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbGloopModelInputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbGloopModelOutputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbInputCursor;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.database.DataSource;
import io.toro.martini.database.DataSourceManager;
import io.toro.martini.database.FixedStateMongoDbDataSource;
import io.toro.martini.database.MongoDbDataSource;
import io.toro.martini.database.MongoDbDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This acts as a Plugin to perform client-based operations on a Mongo Database. All methods that handle Mongo Documents
 * require a registered Codec to ensure that {@link GloopModel}s and {@link Bson} objects can be converted to and from
 * Mongo Documents. As such only methods that permits the client to be passed to it should be done
 */
public final class MongoDbMethods {

  /**
   * Used only by the database-level watch callback, to record a GloopException from one service
   * invocation without ending the change stream.
   */
  private static final Logger logger = LoggerFactory.getLogger( MongoDbMethods.class );

  /**
   * Shared by every static method that takes a connection name. It is assigned only in the
   * constructor, so it stays null until the container builds this bean; a lookup before then fails
   * with a NullPointerException inside getMongoDataSource. Constructing the class again replaces
   * the manager for all callers at once.
   */
  private static DataSourceManager MANAGER;

  /**
   * Gloop doc that names the GloopModel type for client session options with an empty body. It
   * serves as the object-parameter schema of the GloopModel overload of startSession, which
   * converts the model with getValue before the session starts.
   */
  private static final String
      CLIENT_SESSION_OPTIONS_GLOOP_DOC =
      "clientSessionOptions#io.toro.martini.mongodb.ClientSessionOptions{\n" +
          "}\n";

  /**
   * Gloop doc for the GloopModel form of transaction options, used the same way by the GloopModel
   * overload of startTransaction; the model is converted with getValue into TransactionOptions.
   */
  private static final String
      TRANSACTION_OPTIONS_GLOOP_DOC = "transactionOptions#io.toro.martini.mongodb.TransactionOptions{\n" +
      "}\n";

  @Autowired
  MongoDbMethods(final DataSourceManager dataSourceManager) {
    MANAGER = dataSourceManager;
  }

  /**
   * Turns each JSON string into one pipeline stage and keeps the input order. For example,
   * ["{$match: {a: 1}}", "{$limit: 5}"] becomes a two-stage list that matches first and then
   * limits to five. An empty input list gives an empty pipeline. A malformed string fails during
   * parsing, before any stage reaches the server. A null list fails at the loop.
   */
  private static List<BasicDBObject> parseQueries(final List<String> queries) {
    final List<BasicDBObject> pipeline = new ArrayList<>( );
    for (final String pipelineQuery : queries) {
      pipeline.add( BasicDBObject.parse( pipelineQuery ) );
    }
    return pipeline;
  }

  /**
   * Saves a MongoDbDatabase config built from only a name, so every other setting comes from the
   * builder defaults. The host argument becomes the config's name, and the config is stored
   * through the shared manager with saveConfig. The method returns nothing to its caller.
   */
  @GloopComment(
      "This method is used to build a MongoDBDatabase using mostly default values, and a CodecRegistry for Gloop Models"
  )
  private static void configureClient(
      @NotNull
      @GloopParameter(name = "host", value = "the hostname of the mongo db server")
      final String host
  ) {
    final MongoDbDatabase databaseConfig = MongoDbDatabase.builder( )
        .name( host )
        .build( );
    MANAGER.saveConfig( databaseConfig );
  }

  /**
   * Resolves every connectionName parameter in this class. It asks the manager for the named data
   * source and accepts the result only when it is a MongoDbDataSource. A name that resolves to
   * another kind of data source fails the instanceof test, and so does a null result. Either case
   * raises IllegalArgumentException, so callers never go on with a non-Mongo connection.
   */
  @GloopParameter("MongoDbDataSource")
  @GloopComment(
      "Returns a managed MongoDbDataSource object from the Martini Runtime DataSourceManager"
  )
  private static MongoDbDataSource getMongoDataSource(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection registered in Martini Runtime")
      final String connectionName) {
    final DataSource dataSource = MANAGER.getDataSource( connectionName );
    if (dataSource instanceof MongoDbDataSource) {
      return (MongoDbDataSource) dataSource;
    } else {
      throw new IllegalArgumentException( "Datasource is not a MongoDb Datasource" );
    }
  }

  @GloopComment(
      "Returns a codec registry which contains the Codec for Gloop Models. If you're creating your own Mongo Client for\n" +
          "use with Gloop, this registry must be added. Example:\n" +
          "<pre>\n" +
          "    import static org.bson.codecs.configuration.CodecRegistries.fromProviders;\n" +
          "    import static org.bson.codecs.configuration.CodecRegistries.fromRegistries;\n" +
          "\n" +
          "    ...\n" +
          "\n" +
          "\n" +
          "    CodecRegistry pojoCodecRegistry = fromRegistries(\n" +
          "    MongoClient.getDefaultCodecRegistry(), MongoDbMethods.getGloopCodecRegistry(), // <-- added gloop codec here\n" +
          "        fromProviders( PojoCodecProvider.builder().automatic( true ).build() ) );\n" +
          "    return new MongoClient( host, MongoClientOptions.builder().codecRegistry( pojoCodecRegistry ).build() );\n" +
          "</pre>"
  )
  public static CodecRegistry getGloopCodecRegistry() {
    // A new registry is built on each call, and it holds only the Gloop codec. On its own it
    // cannot encode strings, numbers or ordinary documents. As the example shows, it has to be
    // combined with the driver's default registry, which getDefaultCodecRegistry below also
    // returns.
    return CodecRegistries.fromCodecs( new GloopMongoCodec( ) );
  }

  /**
   * Resolves the named connection's managed client and delegates to the client overload, passing
   * every other argument unchanged. With closeClient set to true, the cursor that comes back is
   * given the managed client itself to close once exhausted.
   */
  @GloopComment(
      "Open a Mongo Input cursor that will use the Gloop codec to convert records in MongoDB to Gloop Models"
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoFindCursor[]*{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel find(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the databaseName name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collection", value = "the collection name")
      final String collection,
      @GloopParameter(name = "filter", value = "selection filter using query operators.")
      final String filter,
      @GloopParameter(name = "projection", value = "specifies the fields to return in the documents that match the query filter")
      final String projection,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context", value = "the Gloop Execution Context")
      final GloopExecutionContext context
  ) {

    return find( getMongoDataSource( connectionName ).getClient( ), databaseName, collection, filter, projection,
        clientSession, closeClient, context );
  }

  /**
   * Builds a streaming GloopModel result over one collection. The collection is typed to
   * GloopModel, so each document decodes through the client's codec registry, which must include
   * the Gloop codec. Blank filter and projection strings are treated as absent. A null session or
   * a real one picks between the plain and session find overloads, which gives four query shapes.
   * The result is an output model with one array property, mongoFindCursor, holding the cursor
   * rather than a list.
   */
  @GloopComment(
      "Open a Mongo Input cursor that will use the Gloop codec to convert records in MongoDB to Gloop Models"
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoFindCursor[]*{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel find(
      @NotNull
      @GloopParameter(
          name = "client",
          value = "a pre-configured Mongo client, which must have the GloopCodec included. See {@link\n" +
              "    #getGloopCodecRegistry() here}."
      )
      final MongoClient client,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the databaseName name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collection", value = "the collection name")
      final String collection,
      @GloopParameter(name = "filter", value = "selection filter using query operators.")
      final String filter,
      @GloopParameter(name = "projection", value = "specifies the fields to return in the documents that match the query filter")
      final String projection,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context", value = "the Gloop Execution Context")
      final GloopExecutionContext context
  ) {

    final MongoDatabase mongoDatabase = client.getDatabase( databaseName );
    final MongoCollection<GloopModel>
        mongoCollection =
        mongoDatabase.getCollection( collection, GloopModel.class );
    // Assigned on exactly one of the four branches below, each of which ends in iterator().
    MongoCursor<GloopModel> mongoCursor;

    // Stays null when projection is blank (null, empty or whitespace only), and the driver then
    // applies no projection, so all fields come back. Otherwise a string such as {name: 1, _id: 0}
    // is parsed here and limits each result to the name field. Malformed JSON fails at this parse,
    // before any query is sent.
    Document projectionDocument = null;
    if (!StringUtils.isBlank( projection )) {
      projectionDocument = Document.parse( projection );
    }

    // A blank filter takes the no-argument find, which matches every document. A non-blank one is
    // parsed from JSON, so "{age: {$gt: 30}}" keeps only documents whose age exceeds 30.
    if (StringUtils.isBlank( filter )) {
      if (clientSession != null) {
        // Calling iterator() sends the find to the server now, so server-side errors surface from
        // this method rather than on the first read of the cursor.
        mongoCursor = mongoCollection.find( clientSession ).projection( projectionDocument ).iterator( );
      } else {
        mongoCursor = mongoCollection.find( ).projection( projectionDocument ).iterator( );
      }
    } else {
      // The session overload ties the query to the session, so inside an active transaction it
      // reads through that transaction.
      if (clientSession != null) {
        mongoCursor = mongoCollection.find( clientSession, BasicDBObject.parse( filter ) ).projection( projectionDocument )
            .iterator( );
      } else {
        mongoCursor = mongoCollection.find( BasicDBObject.parse( filter ) ).projection( projectionDocument ).iterator( );
      }
    }

    // Documents are pulled only as Gloop iterates mongoFindCursor. allowExtraProperties lets each
    // item carry whatever fields the stored document has. The client and closeClient are handed to
    // the cursor together.
    return GloopModelBuilder.New( "output" )
        .property(
            GloopModelBuilder.New( "mongoFindCursor" )
                .allowExtraProperties( true )
                .array( true )
                .value(
                    new MongoDbGloopModelInputCursor( client, mongoCursor, null, closeClient, context )
                )
        ).build( );
  }

  /**
   * Resolves the named connection's managed client and delegates to the client overload below,
   * with all other arguments passed through unchanged.
   */
  @GloopParameter("GloopModel the first item or null.")
  @GloopComment(
      "Return a gloop model, which is the first result of the given query"
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoResult*{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel findFirst(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the databaseName name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collection", value = "the collection name")
      final String collection,
      @GloopParameter(name = "filter", value = "selection filter using query operators.")
      final String filter,
      @GloopParameter(name = "projection", value = "specifies the fields to return in the documents that match the query filter")
      final String projection,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context", value = "the Gloop Execution Context")
      final GloopExecutionContext context
  ) {

    return findFirst( getMongoDataSource( connectionName ).getClient( ), databaseName, collection, filter, projection,
        clientSession, closeClient, context );
  }

  /**
   * Builds the query exactly as find does, but calls first(), which returns at most one document
   * and needs no cursor handed back. When nothing matches, first() gives null, and the output's
   * mongoResult property then holds null.
   */
  @GloopParameter("GloopModel the first item or null.")
  @GloopComment(
      "Return a gloop model, which is the first result of the given query"
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoResult*{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel findFirst(
      @NotNull
      @GloopParameter(
          name = "client",
          value = "a pre-configured Mongo client, which must have the GloopCodec included. See {@link\n" +
              "    #getGloopCodecRegistry() here}."
      )
      final MongoClient client,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the databaseName name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collection", value = "the collection name")
      final String collection,
      @GloopParameter(name = "filter", value = "selection filter using query operators.")
      final String filter,
      @GloopParameter(name = "projection", value = "specifies the fields to return in the documents that match the query filter")
      final String projection,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context", value = "the Gloop Execution Context")
      final GloopExecutionContext context
  ) {

    final MongoDatabase mongoDatabase = client.getDatabase( databaseName );
    final MongoCollection<GloopModel>
        mongoCollection =
        mongoDatabase.getCollection( collection, GloopModel.class );

    Document projectionDocument = null;
    if (!StringUtils.isBlank( projection )) {
      projectionDocument = Document.parse( projection );
    }

    // Set on exactly one of the four branches below. No sort is applied, so when several documents
    // match, the server decides which of them comes first.
    final GloopModel firstResult;
    if (StringUtils.isBlank( filter )) {
      if (clientSession != null) {
        firstResult =
            mongoCollection.find( clientSession ).projection( projectionDocument ).first( );
      } else {
        firstResult = mongoCollection.find( ).projection( projectionDocument ).first( );
      }
    } else {
      if (clientSession != null) {
        firstResult = mongoCollection.find( clientSession, BasicDBObject.parse( filter ) )
            .projection( projectionDocument ).first( );
      } else {
        firstResult = mongoCollection.find( BasicDBObject.parse( filter ) ).projection( projectionDocument ).first( );
      }
    }

    // The single model, or null, is wrapped under mongoResult without the array flag, so Gloop
    // sees one object rather than a list.
    return GloopModelBuilder.New( "output" )
        .property(
            GloopModelBuilder.New( "mongoResult" )
                .allowExtraProperties( true )
                .value(
                    firstResult
                )
        ).build( );
  }

  /**
   * Returns an output cursor instead of writing anything at once. Gloop writes models into the
   * cursor, and the cursor sends them to the GloopModel-typed collection. batchSize (default
   * 10000), the session and closeClient are all handed to that cursor. The Gloop name is shared
   * with the list overload below, which performs its insert immediately.
   */
  @GloopComment(
      "Open a Mongo Output cursor that will use the Gloop Codec to convert Gloop Models to Mongo DB documents, allowing\n" +
          "Gloop to write records."
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoInsertCursor[]*{\n" +
          "  }\n" +
          "}"
  )
  public static GloopCursor insertMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the databaseName name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collection", value = "the collection name")
      final String collection,
      @GloopParameter(
          name = "batchSize",
          defaultValue = "10000"
      )
      final int batchSize,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context", value = "the Gloop Execution Context")
      final GloopExecutionContext context
  ) {

    // The data source and collection are resolved eagerly, so an unknown connection name fails
    // when this method is called rather than at the first write.
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    final MongoDatabase mongoDatabase = mongoDataSource.getClient( ).getDatabase( databaseName );
    final MongoCollection<GloopModel>
        mongoCollection =
        mongoDatabase.getCollection( collection, GloopModel.class );

    return new MongoDbGloopModelOutputCursor( null, mongoCollection, null, batchSize,
        clientSession, closeClient, context );
  }

  /**
   * Writes the whole list in one driver insertMany call, encoding each GloopModel through the
   * Gloop codec. ordered defaults to false, so the server may keep inserting after one document
   * fails; with ordered true it stops at the first error. A null bypassDocumentValidation leaves
   * that option unset, so the server's default validation applies.
   */
  @GloopComment(
      "Inserts one or more documents.  A call to this method is equivalent to a call to the {@code bulkWrite} method\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static void insertMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "documents", value = "the documents to insert") final List<GloopModel> documents,
      @GloopParameter(name = "ordered", defaultValue = "false")
      final boolean ordered,
      @GloopParameter(name = "bypassDocumentValidation")
      final Boolean bypassDocumentValidation
  ) {

    // Both branches build the same InsertManyOptions; the only difference is whether the insert is
    // tied to the session.
    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .insertMany( clientSession, documents,
              new InsertManyOptions( ).bypassDocumentValidation( bypassDocumentValidation ).ordered( ordered ) );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .insertMany( documents,
              new InsertManyOptions( ).bypassDocumentValidation( bypassDocumentValidation ).ordered( ordered ) );
    }
  }

  /**
   * Sends the command {listDatabases: 1} to the admin database and returns the server's raw reply
   * as a Document. The reply is produced by the server at call time, so its contents reflect the
   * databases the server holds at that moment.
   */
  @GloopParameter("a collection of database objects")
  @GloopComment(
      "Returns the list of databases used by the driver since this Mongo instance was created. This may include DBs that\n" +
          "exist in the client but not yet on the server."
  )
  public static Document getUsedDatabases(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {

    final Document command = new Document( "listDatabases", 1 );
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command );
  }

  /**
   * Looks up the database by name on the managed client and drops it without a session. This does
   * the same work as the database-level drop overload further down when its session is null.
   */
  @GloopComment(
      "Drops the database if it exists."
  )
  public static void dropDatabase(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "name of database to drop")
      final String databaseName
  ) {

    getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .drop( );
  }

  /**
   * The command always starts as {fsync: 1}, and the async key is added only when the flag is
   * true. So async false sends exactly {fsync: 1}, while async true sends {fsync: 1, async: true}.
   * The command runs on the admin database, and its reply is returned unchanged.
   */
  @GloopParameter("result of the command execution")
  @GloopComment(
      "Forces the master server to fsync the RAM data to disk. This is done automatically by the server at intervals,\n" +
          "but can be forced for better reliability."
  )
  public static Document fsync(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "async",
          value = "if true, the fsync will be done asynchronously on the server.",
          defaultValue = "false")
      final boolean async) {

    final Document command = new Document( "fsync", 1 );
    if (async) {
      command.put( "async", async );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command );
  }

  /**
   * Sends {fsync: 1, lock: true} to the admin database. After it succeeds, writes stay blocked
   * until unlock sends its fsyncUnlock command. isLocked can read the lock state in between.
   */
  @GloopParameter("result of the command execution")
  @GloopComment(
      "Forces the master server to fsync the RAM data to disk, then lock all writes. The database will be read-only\n" +
          "after this command returns."
  )
  public static Document fsyncAndLock(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {
    final Document command = new Document( "fsync", 1 );
    command.put( "lock", true );
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command );
  }

  /**
   * Sends {fsyncUnlock: 1} to the admin database. It is the counterpart of fsyncAndLock and
   * returns the server's raw reply.
   */
  @GloopParameter("{@code DBObject} in the following form {@code {\"ok\": 1,\"info\": \"unlock completed\"}}")
  @GloopComment(
      "Unlocks the database, allowing the write operations to go through. This command may be asynchronous on the\n" +
          "server, which means there may be a small delay before the database becomes writable."
  )
  public static Document unlock(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {
    final Document command = new Document( "fsyncUnlock", 1 );
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command );
  }

  /**
   * Runs currentOp on the admin database and reads one field of the reply. Boolean.TRUE.equals
   * yields true only for a Boolean true value, so an absent field, a null, or any non-Boolean
   * value all give false.
   */
  @GloopParameter("result of the command execution")
  @GloopComment(
      "Returns true if the database is locked (read-only), false otherwise."
  )
  public static boolean isLocked(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {
    final Document command = new Document( "currentOp", 1 );
    // the "fsyncLock" field is only present while the server is locked
    return Boolean.TRUE.equals( getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command )
        .get( "fsyncLock" ) );
  }

  /**
   * Reads the connection string from the data source's saved config instead of asking the client,
   * so it reports what was stored under that connection name. Unlike its static neighbours this is
   * an instance method, so it needs a MongoDbMethods object.
   */
  @GloopParameter("result of the command execution")
  @GloopComment(
      "Returns a string representation of the mongo client object."
  )
  public String connectionToString(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName
  ) {

    return getMongoDataSource(connectionName).getConfig( ).connectionString( );
  }

  /**
   * Hidden from Gloop. It wraps the managed data source in a new FixedStateMongoDbDataSource on
   * every call, so each caller receives its own wrapper object.
   */
  @GloopParameter("datasource")
  @GloopComment(
      "Return mongo datasource object"
  )
  @GloopHide
  public static MongoDbDataSource connection(
      @GloopParameter(
          name = "connectionName",
          value = "the name of the saved database connection in Martini")
      final String connectionName
  ) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    return new FixedStateMongoDbDataSource( mongoDataSource );
  }

  /**
   * Derives a host string from the first in-progress operation that currentOp reports. Each step
   * returns null when its piece is missing: the reply, the inprog list, an empty inprog list, or a
   * null first entry. A server with no listed operations therefore yields null. Otherwise the
   * first entry's host value is returned, in the host:port form the annotation describes.
   */
  @GloopParameter("server address in a host:port form")
  @GloopComment(
      "Gets a {@code String} representation of current connection point, i.e. master."
  )
  @Nullable
  public static String getConnectPoint(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {

    final Document command = new Document( "currentOp", 1 );
    final MongoDatabase
        admin =
        getMongoDataSource(connectionName).getClient( ).getDatabase( "admin" );
    final Document document = admin.runCommand( command );
    if (document == null) { return null; }
    // Read as a raw List because the reply carries no element typing. The first element is then
    // cast to Document, the type the driver's default codec uses for nested documents in a reply.
    final List resultList = document.get( "inprog", List.class );
    if (resultList == null || resultList.size( ) == 0) { return null; }
    final Document inprog = (Document) resultList.get( 0 );
    if (inprog == null) { return null; }
    return inprog.getString( "host" );
  }

  /**
   * Returns the driver's standard registry. It is the usual base to combine with
   * getGloopCodecRegistry when a client must also handle GloopModel values.
   */
  @GloopParameter("the default codec registry")
  @GloopComment(
      "Gets the default codec registry.  It includes the following providers:\n" +
          "\n" +
          "<ul>\n" +
          "<li>{@link ValueCodecProvider}</li>\n" +
          "<li>{@link BsonValueCodecProvider}</li>\n" +
          "<li>{@link DBRefCodecProvider}</li>\n" +
          "<li>{@link DBObjectCodecProvider}</li>\n" +
          "<li>{@link DocumentCodecProvider}</li>\n" +
          "<li>{@link IterableCodecProvider}</li>\n" +
          "<li>{@link MapCodecProvider}</li>\n" +
          "<li>{@link GeoJsonCodecProvider}</li>\n" +
          "<li>{@link GridFSFileCodecProvider}</li>\n" +
          "<li>{@link Jsr310CodecProvider}</li>\n" +
          "</ul>"
  )
  public static CodecRegistry getDefaultCodecRegistry() {
    return MongoClientSettings.getDefaultCodecRegistry( );
  }

  /**
   * Summarises the connection's MongoClientSettings as a flat Document instead of returning the
   * settings object. The read preference becomes its name, and write and read concerns become
   * their document forms. Timeouts are converted to milliseconds, so a 10 second connect timeout
   * appears as connectTimeoutMS 10000. applicationName holds null when no application name was
   * set.
   */
  @GloopParameter("the options")
  @GloopComment(
      "Gets the options that this client uses to connect to server.")
  public static Document getMongoClientOptions(
      @NotNull
      @GloopParameter(
          name = "connectionName",
          value = "the name of the mongo db connection\n" +
          "    <p>Note: {@link MongoClientOptions} is immutable.</p>"
      )
      final String connectionName) {

    final MongoClientSettings settings = getMongoDataSource(connectionName).getSettings( );
    // Each value comes from a different nested settings group (socket, connection pool, cluster,
    // SSL). Adding a key means reading it from the matching group, with any time value converted
    // through TimeUnit.MILLISECONDS.
    return new Document( "applicationName", settings.getApplicationName( ) )
        .append( "readPreference", settings.getReadPreference( ).getName( ) )
        .append( "writeConcern", settings.getWriteConcern( ).asDocument( ) )
        .append( "readConcern", settings.getReadConcern( ).asDocument( ) )
        .append( "retryWrites", settings.getRetryWrites( ) )
        .append( "retryReads", settings.getRetryReads( ) )
        .append( "connectTimeoutMS", settings.getSocketSettings( ).getConnectTimeout( TimeUnit.MILLISECONDS ) )
        .append( "socketTimeoutMS", settings.getSocketSettings( ).getReadTimeout( TimeUnit.MILLISECONDS ) )
        .append( "maxPoolSize", settings.getConnectionPoolSettings( ).getMaxSize( ) )
        .append( "minPoolSize", settings.getConnectionPoolSettings( ).getMinSize( ) )
        .append( "serverSelectionTimeoutMS",
            settings.getClusterSettings( ).getServerSelectionTimeout( TimeUnit.MILLISECONDS ) )
        .append( "ssl", settings.getSslSettings( ).isEnabled( ) );
  }


  /**
   * Sends {usersInfo: 1, showCredentials: true} to the admin database and returns the raw reply.
   * usersInfo with the value 1 asks for every user defined on the database the command runs
   * against, here admin.
   */
  @GloopParameter("the list of credentials")
  @GloopComment(
      "Gets the list of credentials that this client authenticates all connections with"
  )
  public static Document getCredentialsList(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName) {
    final Document command = new Document( "usersInfo", 1 );
    command.put( "showCredentials", true );
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( "admin" )
        .runCommand( command );
  }

  /**
   * Hidden variant that takes driver ClientSessionOptions directly; null options fall back to the
   * driver's default options. The returned session belongs to the caller. It must not be used by
   * concurrent operations, and nothing in this class closes it.
   */
  @GloopParameter("the client session")
  @GloopComment(
      "Creates a client session.\n" +
          "\n" +
          "<p>Note: A ClientSession instance can not be used concurrently in multiple operations.</p>"
  )
  @GloopHide
  public static ClientSession startSession(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "options",
          value = "the options for the client session. If null, default options will be used"
      )
      final ClientSessionOptions options) {
    if (options != null) {
      return getMongoDataSource(connectionName).getClient( ).startSession( options );
    }
    return getMongoDataSource(connectionName).getClient( ).startSession( );
  }

  /**
   * Gloop-facing variant. The options arrive as a GloopModel shaped by
   * CLIENT_SESSION_OPTIONS_GLOOP_DOC and are converted with getValue into ClientSessionOptions
   * before the session starts. A null model starts the session with default options. The returned
   * session is exposed to Gloop under the name $clientSession.
   */
  @GloopParameter(
      name = "$clientSession",
      value = "the client session"
  )
  @GloopComment(
      "Creates a client session.\n" +
          "\n" +
          "<p>Note: A ClientSession instance can not be used concurrently in multiple operations.</p>"
  )
  public static ClientSession startSession(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "clientSessionOptions",
          value = "the options for the client session. If null, default options will be used") @GloopObjectParameter(
          CLIENT_SESSION_OPTIONS_GLOOP_DOC) final GloopModel clientSessionOptions
  ) {
    if (clientSessionOptions != null) {
      return getMongoDataSource(connectionName).getClient( )
          .startSession( clientSessionOptions.getValue( ClientSessionOptions.class ) );
    }
    return getMongoDataSource(connectionName).getClient( ).startSession( );
  }

  /**
   * Hidden variant. Null options start the transaction with the session's default transaction
   * options. The session must come from startSession and must have no active transaction.
   * Operations join the transaction by receiving the same session, and it ends only through
   * commitTransaction or abortTransaction.
   */
  @GloopComment(
      "Start a transaction in the context of this session with the given transaction options. A transaction can not be\n" +
          "started if there is already an active transaction on this session."
  )
  @GloopHide
  public static void startTransaction(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session")
      final ClientSession clientSession,
      @GloopParameter(name = "transactionOptions", value = "the options to apply to the transaction")
      final TransactionOptions transactionOptions
  ) {
    if (transactionOptions != null) {
      clientSession.startTransaction( transactionOptions );
    } else {
      clientSession.startTransaction( );
    }
  }

  /**
   * Gloop-facing variant. The options model is shaped by TRANSACTION_OPTIONS_GLOOP_DOC and
   * converted with getValue into TransactionOptions. A null model takes the no-argument start, so
   * the session's defaults apply.
   */
  @GloopComment(
      "Start a transaction in the context of this session with the given transaction options. A transaction can not be\n" +
          "started if there is already an active transaction on this session."
  )
  public static void startTransaction(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session")
      final ClientSession clientSession,
      @GloopParameter(name = "transactionOptions", value = "the options to apply to the transaction")
      @GloopObjectParameter(TRANSACTION_OPTIONS_GLOOP_DOC)
      final GloopModel transactionOptions
  ) {
    if (transactionOptions != null) {
      clientSession.startTransaction( transactionOptions.getValue( TransactionOptions.class ) );
    } else {
      clientSession.startTransaction( );
    }
  }

  /**
   * Direct pass-through to the session. It is the check to make before getTransactionOptions,
   * commitTransaction or abortTransaction, each of which expects a transaction to be running.
   */
  @GloopParameter("true if there is an active transaction on this session")
  @GloopComment(
      "Returns true if there is an active transaction on this session, and false otherwise"
  )
  public static boolean hasActiveTransaction(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session")
      final ClientSession clientSession
  ) {
    return clientSession.hasActiveTransaction( );
  }

  /**
   * Pass-through with no checks of its own, so the active-transaction requirement is enforced only
   * by the driver.
   */
  @GloopParameter("the transaction options")
  @GloopComment(
      "Gets the transaction options.  Only call this method of the session has an active transaction"
  )
  public static TransactionOptions getTransactionOptions(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session*")
      final ClientSession clientSession
  ) {
    return clientSession.getTransactionOptions( );
  }

  /**
   * Commits the writes made with this session since startTransaction. Afterwards the session has
   * no active transaction, and a new one may be started on it.
   */
  @GloopComment(
      "Commit a transaction in the context of this session.  A transaction can only be commmited if one has first been\n" +
          "started."
  )
  public static void commitTransaction(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session*")
      final ClientSession clientSession
  ) {
    clientSession.commitTransaction( );
  }

  /**
   * Discards the writes made with this session since startTransaction. Afterwards the session has
   * no active transaction, so it can start another or go on without one.
   */
  @GloopComment(
      "Abort a transaction in the context of this session.  A transaction can only be aborted if one has first been\n" +
          "started."
  )
  public static void abortTransaction(
      @NotNull
      @GloopParameter(name = "clientSession", value = "the client session")
      final ClientSession clientSession
  ) {
    clientSession.abortTransaction( );
  }

  /**
   * Drains the driver's name iterable into a new ArrayList with into(). The full list is therefore
   * fetched before this method returns, and no cursor is left open.
   */
  @GloopParameter("an iterable containing all the names of all the databases")
  @GloopComment(
      "Get a list of the database names"
  )
  public static Collection<String> listDatabaseNames(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession) {

    if (clientSession != null) {
      return getMongoDataSource(connectionName).getClient( ).listDatabaseNames( clientSession ).into( new ArrayList<>( ) );
    }
    return getMongoDataSource(connectionName).getClient( ).listDatabaseNames( ).into( new ArrayList<>( ) );
  }


  /**
   * Builds its output from a Gloop doc that types mongoDbDatabases as an array of the Database
   * model. It then fills that property with every database entry, each decoded as a GloopModel
   * through the client's codec. All entries are read into a list before returning, so the work
   * grows with the number of databases.
   */
  @GloopParameter("the list databases iterable interface")
  @GloopComment(
      "Gets the list of databases"
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoDbDatabases#io.toro.martini.mongodb.Database[]{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel listDatabases(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession) {

    // The same Gloop doc text appears in the method's annotation. The annotation describes the
    // output and this string builds it, so the two must be kept alike.
    final GloopModel
        output =
        (GloopModel) GloopObject.fromGloopDoc( "output{\n" +
            "  mongoDbDatabases#io.toro.martini.mongodb.Database[]{\n" +
            "  }\n" +
            "}" );
    if (clientSession != null) {
      output.put( "mongoDbDatabases",
          getMongoDataSource(connectionName).getClient( ).listDatabases( clientSession, GloopModel.class )
              .into( new ArrayList<>( ) ) );
    } else {
      output.put( "mongoDbDatabases",
          getMongoDataSource(connectionName).getClient( ).listDatabases( GloopModel.class ).into( new ArrayList<>( ) ) );
    }

    return output;
  }

  /**
   * Returns the driver's database handle without contacting the server. A database that does not
   * exist yet can be named, because MongoDB creates it on the first write. As an instance method,
   * it needs a MongoDbMethods object to be called.
   */
  @GloopParameter("a {@code MongoDatabase} representing the specified database")
  public MongoDatabase getDatabase(
      @NotNull
      @GloopParameter(
          name = "connectionName",
          value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the name of the database to retrieve")
      final String databaseName) {

    return getMongoDataSource(connectionName).getClient( ).getDatabase( databaseName );
  }

  /**
   * Runs any command document against the named database and decodes the reply as a GloopModel
   * through the client's codec. For example, the command {ping: 1} returns a model holding the
   * server's ok field. With a session, the command is tied to that session.
   */
  @GloopParameter("the command result")
  @GloopComment(
      "Executes the given command in the context of the current database with a read preference of {@link\n" +
          "ReadPreference#primary()}."
  )
  public static GloopModel runCommand(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "command", value = "the command to be run")
      final Bson command
  ) {

    if (clientSession != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .runCommand( clientSession, command, GloopModel.class );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .runCommand( command, GloopModel.class );
  }

  /**
   * String form of the method above. The JSON is parsed with BasicDBObject.parse inside whichever
   * branch runs and is then sent the same way, so "{dbStats: 1}" becomes the command {dbStats: 1}.
   * The two Gloop overloads differ only in whether the last parameter is Bson or a String.
   */
  @GloopParameter("the command result")
  @GloopComment(
      "Executes the given command in the context of the current database with a read preference of {@link\n" +
          "ReadPreference#primary()}."
  )
  public static GloopModel runCommand(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "query", value = "the command to be run")
      final String query
  ) {

    if (clientSession != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .runCommand( clientSession, BasicDBObject.parse( query ), GloopModel.class );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .runCommand( BasicDBObject.parse( query ), GloopModel.class );
  }

  /**
   * Database-level drop. Gloop tells it apart from the collection overload below because this one
   * has no collectionName parameter. With a session, the drop is tied to that session.
   */
  @GloopComment(
      "Drops this database."
  )
  public static void drop(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {

    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .drop( clientSession );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .drop( );
    }
  }

  /**
   * Collection-level drop. The collection is fetched untyped because only its name matters. It
   * does the same work as dropCollection further down.
   */
  @GloopComment(
      "Drops this collection from the Database."
  )
  public static void drop(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {
    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .drop( clientSession );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .drop( );
    }
  }

  /**
   * Drains the name iterable into a new ArrayList, inside the session when one is given, so the
   * full list is built before returning.
   */
  @GloopParameter("an iterable containing all the names of all the collections in this database")
  @GloopComment(
      "Gets the names of all the collections in this database."
  )
  public static List<String> listCollectionNames(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {

    if (clientSession != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .listCollectionNames( clientSession )
          .into( new ArrayList<>( ) );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .listCollectionNames( )
        .into( new ArrayList<>( ) );
  }

  /**
   * Same pattern as listDatabases. A Gloop doc types mongoDbCollections as an array of the
   * Collection model, and every collection entry is decoded as GloopModel and read fully into a
   * list before the output is returned.
   */
  @GloopParameter("the list collections iterable interface")
  @GloopComment(
      "Finds all the collections in this database."
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoDbCollections#io.toro.martini.mongodb.Collection[]{\n" +
          "  }\n" +
          "}"
  )
  public static GloopModel listCollections(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {

    // Must stay identical to the Gloop doc in this method's annotation, since the annotation
    // declares the output shape that this string builds.
    final GloopModel
        output =
        (GloopModel) GloopObject.fromGloopDoc( "output{\n" +
            "  mongoDbCollections#io.toro.martini.mongodb.Collection[]{\n" +
            "  }\n" +
            "}" );
    if (clientSession != null) {
      output.put( "mongoDbCollections",
          getMongoDataSource(connectionName).getClient( )
              .getDatabase( databaseName )
              .listCollections( clientSession, GloopModel.class )
              .into( new ArrayList<>( ) ) );
    } else {
      output.put( "mongoDbCollections",
          getMongoDataSource(connectionName).getClient( )
              .getDatabase( databaseName )
              .listCollections( GloopModel.class )
              .into( new ArrayList<>( ) ) );
    }

    return output;
  }

  /**
   * MongoDB creates a database implicitly when its first collection is made, so a single
   * createCollection call covers both. With a session, the creation is tied to that session.
   */
  @GloopComment(
      "Create a new collection with the given name."
  )
  public static void createDatabaseAndCollection(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name, will be created if it doesn't already exist")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the name for the new collection to create")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {
    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .createCollection( clientSession, collectionName );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .createCollection( collectionName );
    }
  }

  /**
   * Same work as the collection-level drop overload: the collection is looked up untyped by name
   * and dropped, inside the session when one is given.
   */
  @GloopComment(
      "Drop a collection with the given name."
  )
  public static void dropCollection(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the name for the collection to drop")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {

    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .drop( clientSession );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .drop( );
    }
  }

  /**
   * Two independent null checks, one for the session and one for the options, give four branches.
   * Each maps to the matching driver overload. viewOn and pipeline are passed as given. An empty
   * pipeline defines a view that exposes the backing collection's documents unchanged.
   */
  @GloopComment(
      "Creates a view with the given name, backing collection/view name, and aggregation pipeline that defines the\n" +
          "view."
  )
  public static void createView(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "viewName", value = "the name of the view to create")
      final String viewName,
      @GloopParameter(name = "viewOn", value = "the backing collection/view for the view")
      final String viewOn,
      @GloopParameter(name = "pipeline", value = "the pipeline that defines the view")
      final List<? extends Bson> pipeline,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "createViewOptions",
          value = "create view options")
      final CreateViewOptions createViewOptions
  ) {
    if (clientSession != null) {
      if (createViewOptions != null) {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .createView( clientSession, viewName, viewOn, pipeline, createViewOptions );
      } else {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .createView( clientSession, viewName, viewOn, pipeline );
      }
    } else if (createViewOptions != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .createView( viewName, viewOn, pipeline, createViewOptions );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .createView( viewName, viewOn, pipeline );
    }
  }

  /**
   * Counts the documents that match the filter by running it on the server, with the filter passed
   * through unchanged. The String overload below shares the Gloop name but places clientSession
   * last.
   */
  @GloopParameter("the number of documents in the collection")
  @GloopComment(
      "Counts the number of documents in the collection according to the given options.\n" +
          "\n" +
          "<p>\n" +
          "Note: When migrating from {@code count()} to {@code countDocuments()} the following query operators must be\n" +
          "replaced:\n" +
          "</p>\n" +
          "<pre>\n" +
          "\n" +
          " +-------------+--------------------------------+\n" +
          " | Operator    | Replacement                    |\n" +
          " +=============+================================+\n" +
          " | $where      |  $expr                         |\n" +
          " +-------------+--------------------------------+\n" +
          " | $near       |  $geoWithin with $center       |\n" +
          " +-------------+--------------------------------+\n" +
          " | $nearSphere |  $geoWithin with $centerSphere |\n" +
          " +-------------+--------------------------------+\n" +
          "</pre>"
  )
  public static long countDocuments(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter")
      final Bson filter
  ) {

    if (clientSession != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .countDocuments( clientSession, filter );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .countDocuments( filter );
  }

  /**
   * A blank query (null, empty or whitespace only) counts every document through the overload
   * without a filter. Otherwise the JSON is parsed, so "{status: 'A'}" counts only the documents
   * whose status is A. Unlike estimatedDocumentCount, this evaluates the filter on the server, so
   * it is exact but costs more on large collections.
   */
  @GloopParameter("the number of documents in the collection")
  @GloopComment(
      "Counts the number of documents in the collection according to the given options."
  )
  public static long countDocuments(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @GloopParameter(
          name = "query",
          value = "leave null to count all documents in the collection\n" +
          "    <p>\n" +
          "    Note: When migrating from {@code count()} to {@code countDocuments()} the following query operators\n" +
          "    must be\n" +
          "    replaced:\n" +
          "    </p>\n" +
          "    <pre>\n" +
          "\n" +
          "         +-------------+--------------------------------+\n" +
          "         | Operator    | Replacement                    |\n" +
          "         +=============+================================+\n" +
          "         | $where      |  $expr                         |\n" +
          "         +-------------+--------------------------------+\n" +
          "         | $near       |  $geoWithin with $center       |\n" +
          "         +-------------+--------------------------------+\n" +
          "         | $nearSphere |  $geoWithin with $centerSphere |\n" +
          "         +-------------+--------------------------------+\n" +
          "        </pre>"
      )
      final String query,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession
  ) {

    if (StringUtils.isBlank( query )) {
      if (clientSession != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .countDocuments( clientSession );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .countDocuments( );
    } else {
      if (clientSession != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .countDocuments( clientSession, BasicDBObject.parse( query ) );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .countDocuments( BasicDBObject.parse( query ) );
    }
  }

  /**
   * Only a positive maxTime sets a time limit: 500 becomes a 500 ms cap, while 0 or -1 takes the
   * call with no options and no limit. The count comes from collection metadata, so it can differ
   * from countDocuments. This method has no session parameter.
   */
  @GloopParameter("the number of documents in the collection")
  @GloopComment(
      "Gets an estimate of the count of documents in a collection using collection metadata."
  )
  public static long estimatedDocumentCount(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @NotNull
      @GloopParameter(
          name = "maxTime",
          value = "The maximum time to wait in milliseconds. Set to a number <= 0 for no time limit."
      )
      final long maxTime
  ) {
    // The limit is passed in milliseconds, matching the unit the parameter description gives.
    if (maxTime > 0) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .estimatedDocumentCount( new EstimatedDocumentCountOptions( ).maxTime( maxTime, TimeUnit.MILLISECONDS ) );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .estimatedDocumentCount( );
  }

  /**
   * Four branches cover whether a session and a filter are given; a null filter takes every
   * document into account. Values are decoded as resultClass, for example String.class for a field
   * holding text. The driver cursor opened by iterator() is wrapped in a MongoDbInputCursor that
   * Gloop reads lazily, with closeClient passed to it.
   */
  @GloopParameter("an iterable of distinct values")
  @GloopComment(
      "Gets the distinct values of the specified field name."
  )
  @GloopObjectParameter(
      "mongoDbDistinctValuesCursor[]:object"
  )
  public static <T> GloopCursor distinct(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @NotNull
      @GloopParameter(name = "fieldName", value = "the field name")
      final String fieldName,
      @GloopParameter(name = "filter", value = "the filter")
      final Bson filter,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "resultClass",
          value = "the class to cast any distinct items into."
      )
      final Class<T> resultClass,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been\n" +
          "    exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    final MongoCursor<T> mongoCursor;
    if (clientSession != null) {
      if (filter != null) {
        mongoCursor = mongoDataSource.getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .distinct( clientSession, fieldName, filter, resultClass ).iterator( );
      } else {
        mongoCursor = mongoDataSource.getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .distinct( clientSession, fieldName, resultClass ).iterator( );
      }
    } else if (filter != null) {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .distinct( fieldName, filter, resultClass ).iterator( );
    } else {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .distinct( fieldName, resultClass ).iterator( );
    }
    // The wrapper receives the driver cursor and closeClient; values reach Gloop only as this
    // cursor is read.
    return new MongoDbInputCursor( null, mongoCursor, closeClient, context );
  }

  /**
   * String-filter form. The query is always parsed, so unlike the Bson overload there is no branch
   * without a filter. A query of "{}" is how to include every document.
   */
  @GloopParameter("an iterable of distinct values")
  @GloopComment(
      "Gets the distinct values of the specified field name."
  )
  @GloopObjectParameter(
      "distinctValuesCursor[]:object"
  )
  public static <T> GloopCursor distinct(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @NotNull
      @GloopParameter(name = "fieldName", value = "the field name")
      final String fieldName,
      @NotNull
      @GloopParameter(name = "query", value = "the query")
      final String query,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "resultClass", value = "the class to cast any distinct items into.")
      final Class<T> resultClass,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been\n" +
          "    exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    final MongoCursor<T> mongoCursor;
    if (clientSession != null) {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .distinct( clientSession, fieldName, BasicDBObject.parse( query ), resultClass ).iterator( );
    } else {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .distinct( fieldName, BasicDBObject.parse( query ), resultClass ).iterator( );
    }
    return new MongoDbInputCursor( null, mongoCursor, closeClient, context );
  }

  /**
   * Runs the pipeline on the server, with the stages applied in list order, and decodes each
   * output document as a GloopModel. The driver cursor is wrapped in a
   * MongoDbGloopModelInputCursor so results stream to Gloop as they are read.
   */
  @GloopParameter("an iterable containing the result of the aggregation operation")
  @GloopComment(
      "Aggregates documents according to the specified aggregation pipeline."
  )
  @GloopObjectParameter(
      "mongoAggregateCursor[]:object"
  )
  public static GloopCursor aggregate(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @GloopParameter(name = "pipeline", value = "the aggregation pipeline")
      final List<? extends Bson> pipeline,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been\n" +
          "    exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    final AggregateIterable<GloopModel> result;
    if (clientSession != null) {
      result =
          mongoDataSource.getClient( )
              .getDatabase( databaseName )
              .getCollection( collectionName )
              .aggregate( clientSession, pipeline, GloopModel.class );
    } else {
      result =
          mongoDataSource.getClient( )
              .getDatabase( databaseName )
              .getCollection( collectionName )
              .aggregate( pipeline, GloopModel.class );
    }
    // Calling iterator() sends the aggregate command now, so errors in the pipeline surface from
    // this method rather than on the first read.
    return new MongoDbGloopModelInputCursor( null, result.iterator( ), null, closeClient, context );
  }

  /**
   * Takes the stages as JSON strings, converts them with parseQueries in their given order, and
   * delegates to aggregate. After parsing, its behaviour is the same as aggregate's.
   */
  @GloopParameter("an iterable containing the result of the aggregation operation")
  @GloopComment(
      "Aggregates documents according to the specified aggregation pipeline."
  )
  @GloopObjectParameter(
      "mongoAggregateCursor[]:object"
  )
  public static GloopCursor aggregateWithQuery(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName", value = "the collection name")
      final String collectionName,
      @NotNull
      @GloopParameter(name = "pipelineQueries", value = "the aggregation pipeline queries")
      final List<String> pipelineQueries,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", value = "boolean stating whether the cursor will close the mongoDb client after it has been\n" +
          "    exhausted",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {
    return aggregate( connectionName, databaseName, collectionName, parseQueries( pipelineQueries ), clientSession,
        closeClient,
        context );
  }

  /**
   * Returns the driver's change-stream iterable for the whole deployment without opening it; the
   * stream starts only when the caller iterates it. A null pipeline means every change event is
   * delivered. A pipeline such as [{$match: {operationType: 'insert'}}] narrows the events to
   * inserts.
   */
  @GloopParameter("the change stream iterable")
  @GloopComment(
      "Creates a change stream for this client."
  )
  public static ChangeStreamIterable<Document> watch(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "pipeline",
          value = "the aggregation pipeline to apply to the change stream. Leave as null if there are no queries"
      )
      final List<? extends Bson> pipeline
  ) {
    if (clientSession != null) {
      if (pipeline != null) {
        return getMongoDataSource(connectionName).getClient( ).watch( clientSession, pipeline );
      }
      return getMongoDataSource(connectionName).getClient( ).watch( clientSession );
    }

    if (pipeline != null) {
      return getMongoDataSource(connectionName).getClient( ).watch( pipeline );
    }

    return getMongoDataSource(connectionName).getClient( ).watch( );
  }

  /**
   * Unlike the client-level overload, this one returns nothing. forEach iterates the database's
   * change stream on the calling thread and invokes the named Gloop service once per event, so the
   * call blocks while the stream keeps delivering events. A GloopException from one invocation is
   * logged and iteration continues. Any other exception ends the loop and propagates to the
   * caller.
   */
  @GloopComment(
      "Creates a change stream for this database."
  )
  @GloopObjectParameter(
      "output{\n" +
          "  mongoAggregateCursor[]*{\n" +
          "  }\n" +
          "}"
  )
  public static void watch(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "pipeline", value = "the aggregation pipeline to apply to the change stream")
      final List<? extends Bson> pipeline,
      @NotNull
      @GloopParameter(name = "gloopService", value = "The gloop service to invoke when a change is made")
      final String gloopService
  ) {
    // Defined once and shared by all four branches below. Each change event is passed to the Gloop
    // service as the invocation's input.
    final Block<ChangeStreamDocument<Document>>
        gloopBlock =
        (changeStreamDocument) -> {
          try {
            // The catch covers only GloopException. Any other failure inside the service escapes
            // forEach and stops the stream.
            Gloop.invokeGloop( gloopService, changeStreamDocument );
          } catch (final GloopException e) {
            logger.error( "Error invoking Gloop Watch service", e );
          }
        };
    if (clientSession != null) {
      if (pipeline != null) {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .watch( clientSession, pipeline )
            .forEach( gloopBlock );
      } else {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .watch( clientSession )
            .forEach( gloopBlock );
      }
    } else if (pipeline != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .watch( pipeline )
          .forEach( gloopBlock );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .watch( )
          .forEach( gloopBlock );
    }
  }

  /**
   * String form of the client-level watch, with each stage parsed by parseQueries. A null list
   * delivers every event. An empty list parses to an empty pipeline, which also delivers every
   * event.
   */
  @GloopParameter("the change stream iterable")
  @GloopComment(
      "Creates a change stream for this client."
  )
  public static ChangeStreamIterable<Document> watchWithQuery(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "pipelineQueries",
          value = "the aggregation pipeline queries to apply to the change stream. Leave as null if\n" +
              "    there are\n" +
              "    no queries"
      )
      final List<String> pipelineQueries
  ) {
    if (clientSession != null) {
      if (pipelineQueries != null) {
        return getMongoDataSource(connectionName).getClient( ).watch( clientSession, parseQueries( pipelineQueries ) );
      }
      return getMongoDataSource(connectionName).getClient( ).watch( clientSession );
    }

    if (pipelineQueries != null) {
      return getMongoDataSource(connectionName).getClient( )
          .watch( parseQueries( pipelineQueries ) );
    }

    return getMongoDataSource(connectionName).getClient( )
        .watch( );
  }

  /**
   * Runs the given map and reduce JavaScript functions on the server. The cursor yields Document
   * values, which are streamed through a MongoDbInputCursor. No output collection is set, so the
   * results come back inline through that cursor.
   */
  @GloopParameter("an iterable containing the result of the map-reduce operation")
  @GloopComment(
      "Aggregates documents according to the specified map-reduce function."
  )
  @GloopObjectParameter(
      "mongoDbMapReduceCursor[]:object"
  )
  public static <T> GloopCursor mapReduce(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "resultClass")
      final Class<T> resultClass,
      @NotNull
      @GloopParameter(
          name = "mapFunction",
          value = "A JavaScript function that associates or \"maps\" a value with a key and emits the key\n" +
              "    and value\n" +
              "    pair."
      )
      final String mapFunction,
      @NotNull
      @GloopParameter(
          name = "reduceFunction",
          value = "A JavaScript function that \"reduces\" to a single object all the values associated\n" +
              "    with a"
      )
      final String reduceFunction,
      @GloopParameter(
          name = "closeClient",
          value = "boolean stating whether the cursor will close the mongoDb client after it has been\n" +
              "    exhausted\n" +
              "    particular key.",
          defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    final MongoCursor<Document> mongoCursor;
    if (clientSession != null) {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .mapReduce( clientSession, mapFunction, reduceFunction ).iterator( );
    } else {
      mongoCursor = mongoDataSource.getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .mapReduce( mapFunction, reduceFunction ).iterator( );
    }
    // The wrapped driver cursor holds the map-reduce results as Document values, and closeClient
    // is passed on with it.
    return new MongoDbInputCursor( null, mongoCursor, closeClient, context );

  }

  /**
   * Returns a cursor that collects the WriteModel items Gloop writes into it. The cursor sends
   * them to the collection as driver bulk writes, caching up to batchSize models (default 10000)
   * before each send. With ordered false, the server carries on past a failing model. A null
   * bypassDocumentValidation leaves that option unset.
   */
  @GloopParameter("a gloop output cursor that accepts mondo db write models")
  @GloopComment(
      "Executes a mix of inserts, updates, replaces, and deletes.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled. The eligibility for retryable write support for bulk operations is determined on the whole bulk\n" +
          "write.\n" +
          "If the {@code requests} contain any {@code UpdateManyModels} or {@code DeleteManyModels} then the bulk\n" +
          "operation\n" +
          "will not support retryable writes.</p>"
  )
  @GloopObjectParameter("mongoDbBulkWriteCursor[]:object:::::com.mongodb.client.model.WriteModel")
  public static GloopCursor bulkWrite(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "batchSize",
          value = "how many write models to cache before sending them to mongo db",
          defaultValue = "10000"
      )
      final int batchSize,
      @GloopParameter(
          name = "closeClient",
          value = "a boolean stating whether to close the client once the cursor has been closed",
          defaultValue = "false"
      )
      final boolean closeClient,
      @GloopParameter(name = "ordered", defaultValue = "false")
      final boolean ordered,
      @GloopParameter(name = "bypassDocumentValidation")
      final Boolean bypassDocumentValidation,
      @GloopParameter(name = "context")
      final GloopExecutionContext context
  ) {

    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    // Raw type because the cursor takes write models of any document type. getCollection without a
    // class gives the client's default Document collection.
    final MongoCollection
        mongoCollection =
        mongoDataSource.getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName );

    return new MongoDbBulkWriteOutputCursor( null, mongoCollection,
        clientSession,
        batchSize,
        closeClient,
        new BulkWriteOptions( )
            .ordered( ordered )
            .bypassDocumentValidation( bypassDocumentValidation ),
        context );
  }

  /**
   * Inserts one GloopModel through the Gloop codec on a GloopModel-typed collection. The session
   * picks the overload. A null bypassDocumentValidation leaves that option unset in both branches.
   */
  @GloopComment(
      "Inserts the provided document. If the document is missing an identifier, the driver should generate one.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static void insertOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "document", value = "the document to insert")
      final GloopModel document,
      @GloopParameter(name = "bypassDocumentValidation")
      final Boolean bypassDocumentValidation
  ) {
    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .insertOne( clientSession, document, new InsertOneOptions( ).bypassDocumentValidation(
              bypassDocumentValidation ) );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .insertOne( document, new InsertOneOptions( ).bypassDocumentValidation( bypassDocumentValidation ) );
    }

  }

  /**
   * Four branches, chosen by whether a session and options are present, map to the matching driver
   * overloads. The DeleteResult reports how many documents were removed, at most 1 here, so a
   * count of 0 means nothing matched.
   */
  @GloopParameter("the result of the remove one operation")
  @GloopComment(
      "Removes at most one document from the collection that matches the given filter.  If no documents match, the\n" +
          "collection is not modified.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static DeleteResult deleteOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter to apply the the delete operation")
      final Bson filter,
      @GloopParameter(name = "options", value = "the options to apply to the delete operation")
      final DeleteOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .deleteOne( clientSession, filter, options );
      } else {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .deleteOne( clientSession, filter );
      }
    } else if (options != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .deleteOne( filter, options );
    } else {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .deleteOne( filter );
    }
  }

  /**
   * Parses filterQuery and delegates to the Bson overload above. For example, "{_id: 7}" removes
   * the document whose _id is 7, if one exists.
   */
  @GloopParameter("the result of the remove one operation")
  @GloopComment(
      "Removes at most one document from the collection that matches the given filter.  If no documents match, the\n" +
          "collection is not modified.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static DeleteResult deleteOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filterQuery", value = "the query filter to apply the the delete operation")
      final String filterQuery,
      @GloopParameter(name = "options", value = "the options to apply to the delete operation")
      final DeleteOptions options
  ) {

    return deleteOne( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filterQuery ),
        options );
  }

  /**
   * Same branching as deleteOne, but every match is removed. An empty filter such as {} matches,
   * and so removes, every document in the collection, and the DeleteResult count then equals the
   * collection's size.
   */
  @GloopParameter("the result of the remove many operation")
  @GloopComment(
      "Removes all documents from the collection that match the given query filter.  If no documents match, the\n" +
          "collection is not modified."
  )
  public static DeleteResult deleteMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter to apply the the delete operation")
      final Bson filter,
      @GloopParameter(name = "options", value = "the options to apply to the delete operation")
      final DeleteOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .deleteMany( clientSession, filter, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .deleteMany( clientSession, filter );
    }
    if (options != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .deleteMany( filter, options );
    }

    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .deleteMany( filter );
  }

  /**
   * Parses filterQuery and delegates to the Bson overload above, so the branching and results are
   * the same.
   */
  @GloopParameter("the result of the remove many operation")
  @GloopComment(
      "Removes all documents from the collection that match the given query filter.  If no documents match, the\n" +
          "collection is not modified."
  )
  public static DeleteResult deleteMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filterQuery", value = "the query filter to apply the the delete operation")
      final String filterQuery,
      @GloopParameter(name = "options", value = "the options to apply to the delete operation")
      final DeleteOptions options
  ) {

    return deleteMany( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filterQuery ),
        options );
  }

  /**
   * Replaces the first matching document with replacement, which is encoded through the Gloop
   * codec, so the collection is typed to GloopModel. The UpdateResult gives matched and modified
   * counts; a replacement identical to the stored document gives matched 1 and modified 0. With
   * ReplaceOptions set to upsert, a miss inserts the replacement instead.
   */
  @GloopParameter("the result of the replace one operation")
  @GloopComment(
      "Replace a document in the collection according to the specified arguments.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static UpdateResult replaceOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter to apply the the replace operation")
      final Bson filter,
      @GloopParameter(name = "replacement", value = "the replacement document")
      final GloopModel replacement,
      @GloopParameter(name = "options", value = "the options to apply to the replace operation")
      final ReplaceOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName, GloopModel.class )
            .replaceOne( clientSession, filter, replacement, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .replaceOne( clientSession, filter, replacement );
    }
    if (options != null) {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .replaceOne( filter, replacement, options );
    }

    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName, GloopModel.class )
        .replaceOne( filter, replacement );
  }

  /**
   * Parses the filter once before branching instead of delegating to the Bson overload, then
   * follows the same four branches.
   */
  @GloopParameter("the result of the replace one operation")
  @GloopComment(
      "Replace a document in the collection according to the specified arguments.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static UpdateResult replaceOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filterQuery", value = "the query filter to apply the the replace operation")
      final String filterQuery,
      @GloopParameter(name = "replacement", value = "the replacement document")
      final GloopModel replacement,
      @GloopParameter(name = "options", value = "the options to apply to the replace operation")
      final ReplaceOptions options
  ) {
    final BasicDBObject filter = BasicDBObject.parse( filterQuery );
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName, GloopModel.class )
            .replaceOne( clientSession, filter, replacement, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .replaceOne( clientSession, filter, replacement );
    }
    if (options != null) {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .replaceOne( filter, replacement, options );
    }

    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName, GloopModel.class )
        .replaceOne( filter, replacement );
  }

  /**
   * The update must use operators such as $set. For example, filter {_id: 1} with update {$inc:
   * {count: 1}} raises count by one on that single document. The collection is untyped because
   * update documents are plain Bson rather than GloopModels.
   */
  @GloopParameter("the result of the update one operation")
  @GloopComment(
      "Update a single document in the collection according to the specified arguments.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static UpdateResult updateOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final Bson filter,
      @NotNull
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final Bson update,
      @GloopParameter(name = "updateOptions", value = "the updateOptions to apply to the update operation")
      final UpdateOptions updateOptions
  ) {
    if (clientSession != null) {
      if (updateOptions != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .updateOne( clientSession, filter, update, updateOptions );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .updateOne( clientSession, filter, update );
    }
    if (updateOptions != null) {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .updateOne( filter, update, updateOptions );
    }

    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .updateOne( filter, update );
  }

  /**
   * Parses both filter and update from JSON and delegates to the Bson overload. A malformed update
   * string fails at parsing, before any write is sent.
   */
  @GloopParameter("the result of the update one operation")
  @GloopComment(
      "Update a single document in the collection according to the specified arguments.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  public static UpdateResult updateOne(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final String filter,
      @NotNull
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final String update,
      @GloopParameter(name = "updateOptions", value = "the updateOptions to apply to the update operation")
      final UpdateOptions updateOptions
  ) {

    return updateOne( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filter ),
        BasicDBObject.parse( update ), updateOptions );
  }

  /**
   * Applies the update to every matching document. The UpdateResult's matched count can exceed
   * one: three matching documents give matched 3. Branching follows the usual pairing of session
   * and options.
   */
  @GloopParameter("the result of the update many operation")
  @GloopComment(
      "Update all documents in the collection according to the specified arguments."
  )
  public static UpdateResult updateMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final Bson filter,
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final Bson update,
      @GloopParameter(name = "updateOptions", value = "the options to apply to the update operation")
      final UpdateOptions updateOptions) {
    if (clientSession != null) {
      if (updateOptions != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .updateMany( clientSession, filter, update, updateOptions );
      } else {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .updateMany( clientSession, filter, update );
      }
    } else if (updateOptions != null) {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .updateMany( filter, update, updateOptions );
    }

    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .updateMany( filter, update );
  }

  /**
   * Parses filter and update and delegates to the Bson overload above.
   */
  @GloopParameter("the result of the update many operation")
  @GloopComment(
      "Update all documents in the collection according to the specified arguments."
  )
  public static UpdateResult updateMany(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final String filter,
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final String update,
      @GloopParameter(name = "updateOptions", value = "the options to apply to the update operation")
      final UpdateOptions updateOptions
  ) {

    return updateMany( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filter ),
        BasicDBObject.parse( update ), updateOptions );
  }

  /**
   * Removes one matching document and returns it decoded as a GloopModel through the Gloop codec,
   * or null when nothing matched. The options can choose which match is removed by sorting.
   */
  @GloopParameter("the document that was removed.  If no documents matched the query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and remove it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndDelete(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "filter", value = "the query filter to find the document with")
      final Bson filter,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndDeleteOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName, GloopModel.class )
            .findOneAndDelete( clientSession, filter, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndDelete( clientSession, filter );
    }

    if (options != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndDelete( filter, options );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName, GloopModel.class )
        .findOneAndDelete( filter );
  }

  /**
   * Parses the filter and delegates to the Bson overload, so a miss still returns null.
   */
  @GloopParameter("the document that was removed.  If no documents matched the query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and remove it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndDelete(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "filter", value = "the query filter to find the document with")
      final String filter,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndDeleteOptions options
  ) {

    return findOneAndDelete( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filter ),
        options );
  }


  /**
   * Returns the matched document decoded as a GloopModel, or null when nothing matched. By default
   * the returned document is the one before replacement; options asking for the document after the
   * change return the new one instead.
   */
  @GloopParameter("the document that was replaced.  Depending on the value of the {@code returnOriginal} property,\n" +
      "    this will\n" +
      "    either be the document as it was before the update or as it is after the update.  If no documents\n" +
      "    matched the\n" +
      "    query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and replace it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndReplace(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter to apply the the replace operation")
      final Bson filter,
      @GloopParameter(name = "replacement", value = "the replacement document")
      final GloopModel replacement,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndReplaceOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName, GloopModel.class )
            .findOneAndReplace( clientSession, filter, replacement, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndReplace( clientSession, filter, replacement );
    }

    if (options != null) {

      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndReplace( filter, replacement, options );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName, GloopModel.class )
        .findOneAndReplace( filter, replacement );

  }

  /**
   * Parses the filter and delegates to the Bson overload above, passing replacement and options
   * unchanged.
   */
  @GloopParameter("the document that was replaced.  Depending on the value of the {@code returnOriginal} property,\n" +
      "    this will\n" +
      "    either be the document as it was before the update or as it is after the update.  If no documents matched the\n" +
      "    query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and replace it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndReplace(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "filter", value = "the query filter to apply the the replace operation")
      final String filter,
      @GloopParameter(name = "replacement", value = "the replacement document")
      final GloopModel replacement,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndReplaceOptions options
  ) {

    return findOneAndReplace( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filter ),
        replacement, options );
  }

  /**
   * Atomically applies an update-operator document to one match and returns that document as a
   * GloopModel, or null on a miss. Whether the returned version is from before or after the update
   * depends on the options, and the default is before.
   */
  @GloopParameter("the document that was updated.  Depending on the value of the {@code returnOriginal} property,\n" +
      "    this will\n" +
      "    either be the document as it was before the update or as it is after the update.  If no documents\n" +
      "    matched the\n" +
      "    query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and update it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndUpdate(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final Bson filter,
      @NotNull
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final Bson update,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndUpdateOptions options
  ) {
    if (clientSession != null) {
      if (options != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName, GloopModel.class )
            .findOneAndUpdate( clientSession, filter, update, options );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndUpdate( clientSession, filter, update );
    }

    if (options != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName, GloopModel.class )
          .findOneAndUpdate( filter, update, options );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName, GloopModel.class )
        .findOneAndUpdate( filter, update );

  }

  /**
   * Parses both filter and update and delegates to the Bson overload, so the null-on-miss result
   * is the same.
   */
  @GloopParameter("the document that was updated.  Depending on the value of the {@code returnOriginal} property,\n" +
      "    this will\n" +
      "    either be the document as it was before the update or as it is after the update.  If no documents matched the\n" +
      "    query filter, then null will be returned")
  @GloopComment(
      "Atomically find a document and update it.\n" +
          "\n" +
          "<p>Note: Supports retryable writes on MongoDB server versions 3.6 or higher when the retryWrites setting is\n" +
          "enabled.</p>"
  )
  @Nullable
  public static GloopModel findOneAndUpdate(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "filter",
          value = "a document describing the query filter, which may not be null."
      )
      final String filter,
      @NotNull
      @GloopParameter(
          name = "update",
          value = "a document describing the update, which may not be null. The update to apply must include only\n" +
              "    update operators."
      )
      final String update,
      @GloopParameter(name = "options", value = "the options to apply to the operation")
      final FindOneAndUpdateOptions options
  ) {
    return findOneAndUpdate( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( filter ),
        BasicDBObject.parse( update ), options );
  }

  /**
   * Returns the index name. When the options give no name, the driver derives one from the keys,
   * so keys {name: 1, age: -1} yields name_1_age_-1. Branching follows the pairing of session and
   * options.
   */
  @GloopParameter("the index name")
  @GloopComment(
      "Create an index with the given keys and options."
  )
  public static String createIndex(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "keys",
          value = "an object describing the index key(s), which may not be null."
      )
      final Bson keys,
      @GloopParameter(name = "indexOptions", value = "the options for the index")
      final IndexOptions indexOptions
  ) {
    if (clientSession != null) {
      if (indexOptions != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .createIndex( clientSession, keys, indexOptions );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .createIndex( clientSession, keys );
    }

    if (indexOptions != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .createIndex( keys, indexOptions );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .createIndex( keys );
  }

  /**
   * Parses the keys JSON, for example "{email: 1}", and delegates to the Bson overload, which
   * returns the name email_1.
   */
  @GloopParameter("the index name")
  @GloopComment(
      "Create an index with the given keys and options."
  )
  public static String createIndex(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(
          name = "keys",
          value = "an object describing the index key(s), which may not be null."
      )
      final String keys,
      @GloopParameter(name = "indexOptions", value = "the options for the index")
      final IndexOptions indexOptions
  ) {

    return createIndex( connectionName, databaseName, collectionName, clientSession, BasicDBObject.parse( keys ),
        indexOptions );
  }


  /**
   * Creates every given index model in one call and returns one name per model. The four branches
   * follow whether a session and options are present.
   */
  @GloopParameter("the list of index names")
  @GloopComment(
      "Create multiple indexes."
  )
  public static List<String> createIndexes(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "indexes", value = "the list of indexes")
      final List<IndexModel> indexes,
      @GloopParameter(name = "createIndexOptions", value = "options to use when creating indexes")
      final CreateIndexOptions createIndexOptions
  ) {
    if (clientSession != null) {
      if (createIndexOptions != null) {
        return getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .createIndexes( clientSession, indexes, createIndexOptions );
      }
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .createIndexes( clientSession, indexes );
    }

    if (createIndexOptions != null) {
      return getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .createIndexes( indexes, createIndexOptions );
    }
    return getMongoDataSource(connectionName).getClient( )
        .getDatabase( databaseName )
        .getCollection( collectionName )
        .createIndexes( indexes );
  }

  /**
   * Each index description is decoded as a GloopModel and streamed through a MongoDbInputCursor.
   * The driver query is sent as iterator() is called here, and closeClient is passed on to the
   * cursor.
   */
  @GloopParameter("the list indexes iterable interface")
  @GloopComment(
      "Get all the indexes in this collection."
  )
  public static GloopCursor listIndexes(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "closeClient", defaultValue = "false")
      final boolean closeClient,
      @GloopParameter(name = "context")
      final GloopExecutionContext context) {
    final MongoDbDataSource mongoDataSource = getMongoDataSource( connectionName );
    if (clientSession != null) {
      return new MongoDbInputCursor( null,
          mongoDataSource.getClient( )
              .getDatabase( databaseName )
              .getCollection( collectionName, GloopModel.class )
              .listIndexes( clientSession )
              .iterator( ),
          closeClient,
          context
      );
    } else {
      return new MongoDbInputCursor( null,
          mongoDataSource.getClient( )
              .getDatabase( databaseName )
              .getCollection( collectionName, GloopModel.class )
              .listIndexes( )
              .iterator( ),
          closeClient,
          context
      );
    }
  }

  /**
   * Removes one index by name through one of four overloads, chosen by whether a session and
   * options are present. The name is the one createIndex returns, for example name_1.
   */
  @GloopComment(
      "Drops the index given its name."
  )
  public static void dropIndex(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @NotNull
      @GloopParameter(name = "indexName", value = "the name of the index to remove")
      final String indexName,
      @GloopParameter(name = "dropIndexOptions", value = "the options to use when dropping indexes")
      final DropIndexOptions dropIndexOptions
  ) {
    if (clientSession != null) {
      if (dropIndexOptions != null) {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .dropIndex( clientSession, indexName, dropIndexOptions );
      } else {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .dropIndex( clientSession, indexName );
      }
    } else if (dropIndexOptions != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .dropIndex( indexName, dropIndexOptions );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .dropIndex( indexName );
    }
  }

  /**
   * Every index except the one on _id is dropped. The same four-way branching on session and
   * options as in dropIndex applies.
   */
  @GloopComment(
      "Drop all the indexes on this collection, except for the default on _id."
  )
  public static void dropIndexes(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "dropIndexOptions", value = "the options to use when dropping indexes")
      final DropIndexOptions dropIndexOptions
  ) {
    if (clientSession != null) {
      if (dropIndexOptions != null) {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .dropIndexes( clientSession, dropIndexOptions );
      } else {
        getMongoDataSource(connectionName).getClient( )
            .getDatabase( databaseName )
            .getCollection( collectionName )
            .dropIndexes( clientSession );
      }
    } else if (dropIndexOptions != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .dropIndexes( dropIndexOptions );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .dropIndexes( );
    }

  }

  /**
   * The target is a full MongoNamespace, database plus collection name. With dropTarget true, an
   * existing target collection is removed first; with false, the server rejects the rename when
   * the target exists. The same RenameCollectionOptions are built in both branches.
   */
  @GloopComment(
      "Rename the collection with oldCollectionName to the newCollectionName."
  )
  public static void renameCollection(
      @NotNull
      @GloopParameter(name = "connectionName", value = "the name of the mongo db connection")
      final String connectionName,
      @NotNull
      @GloopParameter(name = "databaseName", value = "the database name")
      final String databaseName,
      @NotNull
      @GloopParameter(name = "collectionName")
      final String collectionName,
      @GloopParameter(
          name = "clientSession",
          value = "the client session with which to associate this operation. Leave as null if there is no\n" +
              "    session"
      )
      final ClientSession clientSession,
      @GloopParameter(name = "newCollectionNamespace", value = "the name the collection will be renamed to")
      final MongoNamespace newCollectionNamespace,
      @GloopParameter(name = "dropTarget", value = "if mongod should drop the target of renameCollection prior to renaming the collection.",
          defaultValue = "false")
      final boolean dropTarget
  ) {
    if (clientSession != null) {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .renameCollection(
              clientSession,
              newCollectionNamespace,
              new RenameCollectionOptions( ).dropTarget( dropTarget ) );
    } else {
      getMongoDataSource(connectionName).getClient( )
          .getDatabase( databaseName )
          .getCollection( collectionName )
          .renameCollection(
              newCollectionNamespace,
              new RenameCollectionOptions( ).dropTarget( dropTarget ) );
    }

  }
}
