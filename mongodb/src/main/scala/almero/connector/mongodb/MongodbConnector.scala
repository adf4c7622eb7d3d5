/*
 * Makes MongoDB collections visible to the connector framework and describes their fields as
 * datasets. Inventory takes the database names from the include property, or from the server when
 * it is absent. It lists each database's collections as two-part paths and merges the
 * per-collection Try results into one Try. Extraction turns a path back into a database and
 * collection, may log collStats figures, and hands field discovery to a strategy chosen from the
 * connection properties. Every server call blocks with a fixed timeout, and close shuts the shared
 * client, so it belongs after all other calls.
 */
package almero.connector.mongodb

import org.mongodb.scala.MongoClient
import org.slf4j.LoggerFactory
import almero.connector.InvalidPathException
import almero.connector.libs.scala.Extensions.TraversableOnceTryExtension
import almero.connector.source._
import almero.connector.spi.{DatasetCollect, DatastorageConnector, SourceConnectorConfiguration}

import scala.util.{Failure, Success, Try}

//noinspection ScalaDeprecation

class MongodbConnector(private[this] val connection: PropertyValues, val configuration : SourceConnectorConfiguration, val client: MongoClient) extends DatastorageConnector with DatasetCollect {
  import scala.concurrent.duration._
  import scala.concurrent.Await
  import org.mongodb.scala.{Document, MongoCommandException, Observable, SingleObservable}
  import MongodbConnectorFactory.{Collection, CollectionStatistics, Database, InventoryIncludes}

  private val logger = LoggerFactory.getLogger(classOf[MongodbConnector])

  /**
   * Closes the client passed in at construction, so no inventory or extraction can follow on this
   * instance.
   */
  override def close(): Unit = {
    client.close()
  }

  override def inventory(): Try[Iterator[SourcePath]] = {
    val list: Seq[String] = connection(InventoryIncludes) match {
      case Some(includesList) =>
        logger.info(s"inventory includes : $includesList")
        // The property is split on single spaces, so "sales hr" yields two database names.
        includesList.split(" ").toSeq // only these DBs are inventoried
      case None =>
        Await.result(client.listDatabaseNames().collect().toFuture(),5.minutes) // all DBs are inventoried
    }
    // Each database's collection results are flattened into one sequence of Try values, which
    // sequence from the imported extension folds into a single Try.
    list.flatMap(dbName => Await.result(getCollections(dbName).head(), 5.minutes)).sequence.map(_.iterator)
  }

  private def getCollections(dbName: String): SingleObservable[Seq[Try[SourcePath]]] = {
    logger.info(s"retrieving collections from db : '$dbName'")
    client
      .getDatabase(dbName)
      .listCollectionNames()
      .recoverWith {
        // A command error with code 13, logged as access_forbidden, becomes an empty stream, so
        // that database adds no collections instead of failing the whole inventory; other errors
        // still propagate.
        case t: MongoCommandException if t.getErrorCode == 13 =>
          logger.error(s"access_forbidden, ${t.getErrorMessage}", t)
          Observable[String](Nil)
      }
      .map { colName: String =>
        logger.info(s"Found '$colName' in database '$dbName'")
        path(dbName, colName)
      }
      .collect()
  }

  private def path(dbName: String, colName: String): Try[SourcePath] =
    SourcePath(
      ZeePath.from(
        Vector(dbName,colName
        ))
    )

  /**
   * Only a path of exactly two parts maps, e.g. /shop/orders gives database "shop" and collection
   * "orders"; one or three parts fail with InvalidPathException.
   */
  private def zeePathToMongodbCollection(path: ZeePath): Try[MongodbCollection] = {
    path.parts match {
      case Seq(dbPart,colPart) =>
        Success(MongodbCollection(dbPart.value,colPart.value))
      case _ =>
        Failure(new InvalidPathException(
          path,
          "path pattern must be '/database/collection'"
        ))
    }
  }

  override def extractItems(path: ZeePath): Try[Iterable[SourceItem]] = {
    import MongodbConnectorFactory._

    val strategy = FieldExtractionStrategyAccessor.fromString(connection(MongodbConnectorFactory.FieldExtractionStrategyName).getOrElse(FieldExtractionStrategyAccessor.Sample))

    // A missing property counts as enabled, while a value toBoolean rejects, such as "yes", falls
    // back to false.
    val enabled =
      Try(
        connection(CollectionStatistics)
          .getOrElse("true")
          .toBoolean
      ).getOrElse(false)

    // The for-comprehension's result is discarded, so a bad path or a failed stats command here
    // neither logs nor stops extraction.
    if(enabled) {
      for {
        collection <- zeePathToMongodbCollection(path)
        collStats <- collectionStats(collection.database, collection.name)
      } yield logger.info(s"mongodb_source_collection_info, name=${collection.name}, database=${collection.database}, count=${collStats.count.getOrElse(-1)}, size=${collStats.size.getOrElse(-1)}, storageSize=${collStats.storageSize.getOrElse(-1)}, avgObjSize=${collStats.avgObjSize.getOrElse(-1)}, totalIndexSize=${collStats.totalIndexSize.getOrElse(-1)}")
    }

    // The logged figure depends on the strategy, printing 1000 or 5 when the property is absent.
    logger.info(
      s"mongodb_extract_source_fields, strategy=$strategy, ${
        if (strategy == SampleFieldExtractionStrategy) {
          "sample_size=" + connection(SampleSize).getOrElse(1000)
        }
        else {
          "mapreduce_timeout=" + connection(MapReduceTimeout).getOrElse(5)
        }
      }"
    )

    // Success is a one-element list whose dataset is named after the collection and carries its
    // database and collection as properties.
    zeePathToMongodbCollection(path).flatMap { collection =>
      strategy.extractFields(collection.database, collection.name, connection, client).map { fields =>
        List(
          SourceDataset(SourceItemName(collection.name), path, fields, PropertyValues.from(Map(Database -> SourceStringPropertyValue(collection.database), Collection -> SourceStringPropertyValue(collection.name))), description = None)
        )
      }
    }
  }

  private def collectionStats(databaseName: String, collectionName: String): Try[MongoCollStats] = {
    // The scale of 1 keeps sizes in bytes, and a timeout after 10 seconds becomes a Failure.
    Try {
      val future = client
        .getDatabase(databaseName)
        .runCommand(Document("collStats" -> collectionName, "scale" -> 1))
        .map { doc =>
          // Any BSON numeric type is read as a long, and an absent field becomes None, which the
          // stats log prints as -1.
          MongoCollStats(
            doc.get[org.bson.BsonNumber]("count")
              .map(d => d.longValue()),
            doc.get[org.bson.BsonNumber]("size")
              .map(d => d.longValue()),
            doc.get[org.bson.BsonNumber]("storageSize")
              .map(d => d.longValue()),
            doc.get[org.bson.BsonNumber]("avgObjSize")
              .map(d => d.longValue()),
            doc.get[org.bson.BsonNumber]("totalIndexSize")
              .map(d => d.longValue()),
          )
        }
      val stats = future.head()

      Await.result(stats, 10.seconds)
    }
  }

  private case class MongoCollStats(count: Option[Long], size: Option[Long], storageSize: Option[Long], avgObjSize: Option[Long], totalIndexSize: Option[Long])
}

case class MongodbCollection(database: String, name: String)
