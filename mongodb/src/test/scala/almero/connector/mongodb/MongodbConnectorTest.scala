/*
 * Tests the MongoDB connector plug-in against three in-memory MongoDB servers that the companion
 * object starts once, all loaded from the same data folder: one open, one that requires a user,
 * and one that speaks TLS. Each test builds a new connector through the factory. It combines a
 * connection URL aimed at one server's port with extra settings, then checks the property form,
 * authentication, inventory, field extraction, the extraction strategy and statistics logging.
 * Servers bind when the companion object first initialises, so every test shares them.
 */
package almero.connector.mongodb

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Paths

import almero.connector.InvalidPathException
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.DatasetCollect
import mongoserver.{MongodbServer, User => ServerUser}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

import MongodbConnectorFactory._

class MongodbConnectorTest {
  import MongodbConnectorTest._

  @Test def formListsItsSectionsAndCapabilities(): Unit = {
    val configuration = factory.configuration
    assertEquals(Seq("MongoDB Connection Info", "Transport Layer Security", "Schema Analyze", "Log"), configuration.propertyForm.sections.map(_.label))
    // Only the first section's properties are pinned here, in order.
    assertEquals(Seq(ConnectionUrl, User, Password, AuthSource), configuration.propertyForm.sections.head.properties)
    assertEquals(Seq(Database, Collection), configuration.technicalMetadata)
    assertTrue(configuration.hasInventory)
  }

  @Test def connectAuthenticatesAndTrustsTheStore(): Unit = {
    val shop = Seq[(SourceProperty[_], Any)](InventoryIncludes -> "shop")
    // With the include set to "shop", the reader account sees exactly customers and orders, hence
    // 2.
    assertEquals(2, connector(secured, shop ++ Seq(User -> "reader", Password -> "s3cret", AuthSource -> "shop"): _*).inventory().get.size)
    // The connector helper calls get on newConnector, so creation must succeed even with a wrong
    // password. The rejection has to come back as a Failure from extractItems.
    assertTrue(connector(secured, User -> "reader", Password -> "wrong", AuthSource -> "shop").extractItems(orders).isFailure)
    // The trust store is the same PKCS12 file the TLS server takes its key and certificate from,
    // with the same password, so the server's certificate is trusted.
    val tls = Seq(TrustStoreType -> "pkcs12", TrustStorePath -> keyStore.toString, TrustStorePassword -> "changeit")
    assertTrue(connector(tlsServer, tls: _*).extractItems(orders).isSuccess)
    // An empty URL must give a Failure from newConnector, not an exception.
    assertTrue(factory.newConnector(PropertyValues.from(Map(ConnectionUrl -> "")), "test").isFailure)
  }

  @Test def inventoryListsEachCollection(): Unit = {
    // The sample data holds three collections in two databases. Paths compare as strings, which
    // ZeePath.toString builds with a leading slash per part.
    assertEquals(Set("/analytics/events", "/shop/customers", "/shop/orders"), paths(connector(sample)))
    assertEquals(Set("/analytics/events"), paths(connector(sample, InventoryIncludes -> "analytics")))
    // Without credentials on the secured server, inventory still succeeds (get would throw
    // otherwise) but lists nothing.
    assertEquals(Set(), paths(connector(secured, InventoryIncludes -> "shop analytics")))
  }

  @Test def sampleExtractsTheFields(): Unit = {
    val dataset = extract(connector(sample)).asInstanceOf[SourceDataset]
    assertEquals("customers", dataset.name.value)
    assertEquals(Some("shop"), dataset.properties(Database).map(_.value))
    assertEquals(Some("customers"), dataset.properties(Collection).map(_.value))
    // Nested fields appear under dotted names, such as "orders.qty".
    val fields = dataset.fields.map(f => f.name.value -> (f.dataType, f.nativeType, f.multivalued)).toMap
    assertEquals((DoubleType, "double", false), fields("balance"))
    assertEquals((LongType, "int64", false), fields("visits"))
    // Arrays report their element's DataType, wrap the native type in "Array(...)" and set
    // multivalued.
    assertEquals((StringType, "Array(string)", true), fields("tags"))
    assertEquals((StructType, "Array(object)", true), fields("orders"))
    assertEquals((IntegerType, "int32", false), fields("orders.qty"))
    // "score" holds int32 in some documents and strings in others. The union native type falls
    // back to StringType because the scalars are not all numbers.
    assertEquals((StringType, "int32 | string", false), fields("score"))
    // A path with only a database part yields a Failure carrying InvalidPathException rather than
    // throwing.
    val failure = connector(sample).extractItems(ZeePath.from(Seq("shop"))).failed.get
    assertTrue(failure.isInstanceOf[InvalidPathException])
  }

  @Test def mapReduceFindsTheSameFields(): Unit = {
    val names = (strategy: String) =>
      extract(connector(sample, FieldExtractionStrategyName -> strategy)).asInstanceOf[SourceDataset].fields.map(_.name.value).toSet
    // Only field names are compared, so the two strategies may still differ in the types they
    // report.
    assertEquals(names(FieldExtractionStrategyAccessor.Sample), names(FieldExtractionStrategyAccessor.MapReduce))
  }

  @Test def collectionStatisticsAreLoggedUnlessDisabled(): Unit = {
    // The statistics line is expected on System.err, so stderr is swapped for an autoflushing
    // buffer for the duration of one extraction.
    def logged(settings: (SourceProperty[_], Any)*): Boolean = {
      val buffer = new ByteArrayOutputStream
      val err = System.err
      System.setErr(new PrintStream(buffer, true))
      // The finally restores the real stderr even when extraction throws, so later tests are not
      // left writing into a dead buffer.
      try extract(connector(sample, settings: _*))
      finally System.setErr(err)
      buffer.toString.contains("mongodb_source_collection_info, name=customers")
    }
    assertTrue(logged())
    assertFalse(logged(CollectionStatistics -> "false"))
  }
}

object MongodbConnectorTest {
  /**
   * Both paths are relative and resolve against the working directory the tests run in.
   */
  private val data = Some(Paths.get("../stubs/mongodb-server/data"))
  private val keyStore = Paths.get("../stubs/mongodb-server/server.p12")
  /**
   * start() with no port binds a free one and returns it, so these vals hold port numbers, not
   * servers. Each server loads its own in-memory copy of the data.
   */
  private val sample = new MongodbServer(data).start()
  private val secured = new MongodbServer(data, Some(ServerUser("reader", "s3cret", "shop"))).start()
  private val tlsServer = new MongodbServer(data, keyStore = Some(keyStore -> "changeit")).start()
  private val factory = new MongodbConnectorFactory
  private val orders = ZeePath.from(Seq("shop", "orders"))

  private def connector(port: Int, settings: (SourceProperty[_], Any)*): DatasetCollect = {
    // serverSelectionTimeoutMS caps how long the driver looks for a usable server at 5 s, so an
    // unreachable server or a failed handshake fails fast instead of after the driver's 30 s
    // default.
    val url = ConnectionUrl -> s"mongodb://localhost:$port/?serverSelectionTimeoutMS=5000"
    // The URL goes first, so a later ConnectionUrl setting would replace it in the Map. The get
    // and the cast throw if creation fails or the connector cannot collect datasets.
    factory.newConnector(PropertyValues.from(Map(url +: settings: _*)), "test").get.asInstanceOf[DatasetCollect]
  }

  /**
   * The inventory iterator is consumed once here.
   */
  private def paths(connector: DatasetCollect): Set[String] = connector.inventory().get.map(_.toString).toSet

  private def extract(connector: DatasetCollect): SourceItem =
    connector.extractItems(ZeePath.from(Seq("shop", "customers"))).get.head
}
