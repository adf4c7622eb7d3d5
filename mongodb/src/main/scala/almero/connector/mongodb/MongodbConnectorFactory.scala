/*
 * Builds MongoDB clients and connectors from a source's property values, and declares the form and
 * dataset metadata those values come from. The companion object defines each property with a fixed
 * id and config key, and the class groups them into form sections in configuration. newConnector
 * calls connect, which starts from the URL and then adds an optional credential from
 * createCredential and an optional TLS context from createTlsContext to the client settings. Any
 * exception along that chain, such as a bad URL or an unreadable trust store, ends up as a Failure
 * instead of being thrown.
 */
package almero.connector.mongodb

import java.nio.file.{Files, Paths}
import java.security.KeyStore
import java.util.UUID

import com.mongodb.ConnectionString
import com.mongodb.connection.SslSettings
import org.mongodb.scala.{MongoClient, MongoClientSettings, MongoCredential}
import org.slf4j.LoggerFactory
import almero.connector.config.ConfigPropertyKey
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.spi._
import almero.connector.source.{ConnectorId, DatasetType, EnumSourceConnectionConfigurationProperty, NumberSourceConnectionConfigurationProperty, PasswordSourceConnectionConfigurationProperty, PropertyValues, SourcePropertyForm, SourcePropertyId, SourceSection, SourceTechnicalMetadata, StringSourceConnectionConfigurationProperty, StringSourceTechnicalMetadata}
import javax.net.ssl.{SSLContext, TrustManagerFactory}
import almero.connector.source.SourceConnectionConfigurationProperty.{enumeration, number, password, requiredEnum, requiredString, string}

import scala.util.Try

class MongodbConnectorFactory extends DatastorageConnectorFactory {
  private val logger = LoggerFactory.getLogger(classOf[MongodbConnectorFactory])

  /**
   * The sections set how properties are grouped for the user. The capability flags are derived
   * from the MongodbConnector type, so they follow whatever that class implements.
   */
  val configuration: SourceConnectorConfiguration = {

    SourceConnectorConfiguration(
      connectorId = MongodbConnectorFactory.connectorId,
      propertyForm = SourcePropertyForm(
        formId = UUID.fromString("d59134f4-b299-40ea-8010-0923bed5a18f"),
        connectorId = MongodbConnectorFactory.connectorId.name,
        sections = Vector(
          SourceSection(
            "MongoDB Connection Info",
            Vector(
              MongodbConnectorFactory.ConnectionUrl,
              MongodbConnectorFactory.User,
              MongodbConnectorFactory.Password,
              MongodbConnectorFactory.AuthSource,
            )
          ),
          SourceSection(
            "Transport Layer Security",
            Vector(
              MongodbConnectorFactory.TrustStoreType,
              MongodbConnectorFactory.TrustStorePath,
              MongodbConnectorFactory.TrustStorePassword,
            )
          ),
          SourceSection(
            "Schema Analyze",
            Vector(
              MongodbConnectorFactory.FieldExtractionStrategyName,
              MongodbConnectorFactory.SampleSize,
              MongodbConnectorFactory.InventoryIncludes,
              MongodbConnectorFactory.MapReduceTimeout,
            )
          ),
          SourceSection("Log",
            Vector(
              MongodbConnectorFactory.CollectionStatistics,
            )
          ),
        )
      ),
      technicalMetadata = List(
        MongodbConnectorFactory.Database,
        MongodbConnectorFactory.Collection
      ),
      datasetType = DatasetType,
      canCollectFingerprint = SourceConnectorConfiguration.canCollectFingerprint[MongodbConnector],
      hasInventory = SourceConnectorConfiguration.hasInventory[MongodbConnector],
      canSynchronize = SourceConnectorConfiguration.canSynchronize[MongodbConnector],
      supportedItemCodes = {
        import almero.connector.spi.ItemCode._
        // Datasets are the only item code this connector declares.
        datasetCode.code :: Nil
      }
    )
  }

  /**
    * Build a new connector for a [[almero.connector.source.Source]].
    *
    * @param connection Source's connection properties.
    * @param name       Source's name.
    * @return A [[DatastorageConnector]] in [[scala.util.Success]] or a [[Throwable]] in [[scala.util.Failure]].
    */
  override def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector] =
    // If the connection fails, the result is a Failure and no connector is built. On success, the
    // connector gets the same property values and this factory's configuration along with the
    // client.
    connect(connection).map(client => new MongodbConnector(connection, configuration, client))

  // Builds a client from the connection URL, with optional credentials and TLS context.
  def connect(connectionInfo: PropertyValues): Try[MongoClient] =
    Try {
      logger.info("connect to mongodb cluster")

      // A missing URL becomes an empty string, which the driver's parser rejects; the enclosing
      // Try turns that into a Failure.
      val connectionString = new ConnectionString(connectionInfo(MongodbConnectorFactory.ConnectionUrl).getOrElse(""))
      val mongoSettingsBuilder = MongoClientSettings
        .builder()

      // This runs first so that an explicit credential or TLS context set below replaces whatever
      // the URL itself specified.
      mongoSettingsBuilder.applyConnectionString(connectionString)

      createCredential(connectionInfo, connectionString).foreach(mongoSettingsBuilder.credential)
      // TLS is switched on whenever a trust store is configured, even if the URL does not ask for
      // it.
      createTlsContext(connectionInfo).foreach(sslCtx => mongoSettingsBuilder.applyToSslSettings((b: SslSettings.Builder) => b.enabled(true).context(sslCtx)))

      MongoClient(mongoSettingsBuilder.build())
    }

  // Credential only when both user and password are set; auth database falls back to the URL's database, then "admin".
  def createCredential(connectionInfo: PropertyValues, connectionString: ConnectionString): Option[MongoCredential] =
    connectionInfo(MongodbConnectorFactory.User).flatMap { username =>
      connectionInfo(MongodbConnectorFactory.Password).map { pwd =>
        val authSource = connectionInfo(MongodbConnectorFactory.AuthSource)
          .orElse(Option(connectionString.getDatabase))
          .getOrElse("admin")
        MongoCredential.createCredential(username, authSource, pwd.toCharArray)
      }
    }

  // TLS context only when both trust store type and path are set.
  def createTlsContext(connectionInfo: PropertyValues): Option[SSLContext] = {
    connectionInfo(MongodbConnectorFactory.TrustStoreType).flatMap { trustStoreType =>
      connectionInfo(MongodbConnectorFactory.TrustStorePath).map { trustStorePath =>
        // This throws for a store type the JVM does not know. That error, and a missing trust
        // store file, propagate out of this method and are caught by the Try in connect.
        val truststore: KeyStore = KeyStore.getInstance(trustStoreType)
        val trustStorePassword = connectionInfo(MongodbConnectorFactory.TrustStorePassword)

        ResourceUser(Files.newInputStream(Paths.get(trustStorePath)))
          .use { is =>
            // When no trust store password is set, null is passed as the password.
            truststore.load(is, trustStorePassword.map(_.toCharArray).orNull)
          }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        // The resulting trust managers check server certificates against this store instead of the
        // JVM default trust store.
        tmf.init(truststore)

        val sslContext = SSLContext.getInstance("TLS")
        // No key managers are given, so the client presents no certificate of its own; passing
        // null as the random source lets JSSE use its default.
        sslContext.init(null, tmf.getTrustManagers, null)

        sslContext
      }
    }
  }
}

object MongodbConnectorFactory {

  /**
   * Its name also serves as the form's connectorId in configuration.
   */
  val connectorId = ConnectorId("Mongodb")

  /**
   * Only the URL is required. Every other connection and TLS property is optional, and connect
   * skips it when it is absent.
   */
  val ConnectionUrl: StringSourceConnectionConfigurationProperty = requiredString(
    UUID.fromString("c0cd3c3c-cc7e-4ad8-9356-86c0bfe6a340"),
    ConfigPropertyKey("connection.url"),
    "Connection URL"
  )

  val User: StringSourceConnectionConfigurationProperty = string(
    UUID.fromString("b8463cf3-6dc1-43ce-8130-059e3fff180a"),
    ConfigPropertyKey("connection.username"),
    "User"
  )

  val AuthSource: StringSourceConnectionConfigurationProperty = string(
    UUID.fromString("9c04a8e2-1c24-4a0c-9d13-d84830e1f7c1"),
    ConfigPropertyKey("connection.auth_db"),
    "Authentication Database"
  )

  val Password: PasswordSourceConnectionConfigurationProperty = password(
    UUID.fromString("87237544-f398-4f75-b561-17b1e42c2d2c"),
    ConfigPropertyKey("connection.password"),
    "Password"
  )

  /**
   * The two options are passed unchanged to KeyStore.getInstance in createTlsContext.
   */
  val TrustStoreType: EnumSourceConnectionConfigurationProperty = enumeration(
    id = UUID.fromString("2564019f-0875-4915-989a-3a14735a7d72"),
    key = ConfigPropertyKey("tls.trust_store.type"),
    label = "Trust Store Type",
    options = Seq("pkcs12", "jks")
  )

  val TrustStorePath: StringSourceConnectionConfigurationProperty = string(
    UUID.fromString("a831055c-f0db-40c7-b668-bb39b4b83f4c"),
    ConfigPropertyKey("tls.trust_store.path"),
    "Trust Store Path"
  )

  val TrustStorePassword: PasswordSourceConnectionConfigurationProperty = password(
    UUID.fromString("236617eb-76c0-49fc-927b-452b47a54ae5"),
    ConfigPropertyKey("tls.trust_store.password"),
    "Trust Store Password"
  )

  /**
   * This property is required and limited to the two strategy names from
   * FieldExtractionStrategyAccessor.
   */
  val FieldExtractionStrategyName: EnumSourceConnectionConfigurationProperty = requiredEnum(
    UUID.fromString("a6bb8504-7ffc-49d2-899a-50da83aff242"),
    ConfigPropertyKey("schema_analysis.strategy"),
    "Schema Analysis Strategy",
    options = Seq(
      FieldExtractionStrategyAccessor.MapReduce,
      FieldExtractionStrategyAccessor.Sample
    )
  )

  val SampleSize: NumberSourceConnectionConfigurationProperty = number(
    UUID.fromString("96acc19c-0fca-40af-a4d3-38fc8050c2f5"),
    ConfigPropertyKey("schema_analysis.sample.size"),
    "Sample size (default: 1,000)",
  )

  val InventoryIncludes: StringSourceConnectionConfigurationProperty = string(
    UUID.fromString("e912bc57-e8f1-4fd7-bea4-da11428fec5b"),
    ConfigPropertyKey("inventory.databases"),
    "Inventory Databases",
  )

  val MapReduceTimeout: NumberSourceConnectionConfigurationProperty = number(
    UUID.fromString("0b5c7b23-a8c2-4028-88a4-1abee6ba3008"),
    ConfigPropertyKey("schema_analysis.mapreduce.timeout"),
    "Map Reduce timeout in minutes (default: 5)",
  )

  /**
   * This is free text rather than a boolean flag; only its label gives "true" as the default.
   */
  val CollectionStatistics: StringSourceConnectionConfigurationProperty = string(
    id = UUID.fromString("31451a2b-2296-47c0-9c59-36b39cfeb2be"),
    key = ConfigPropertyKey("log.collection_statistics"),
    label = """Log collection statistics during import (default: "true")""",
  )

  /**
   * Database and Collection are technical metadata rather than connection properties, and each
   * dataset must carry both names.
   */
  val Database: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    propertyId = SourcePropertyId.propertyIdFromUUID(
      UUID.fromString("37bbc553-b062-41c0-a11e-3622be379f69")
    ),
    label = "Database"
  )

  val Collection: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    propertyId = SourcePropertyId.propertyIdFromUUID(
      UUID.fromString("9729a2bf-f803-41fa-a283-7f07a1852ebc")
    ),
    label = "Collection"
  )
}
