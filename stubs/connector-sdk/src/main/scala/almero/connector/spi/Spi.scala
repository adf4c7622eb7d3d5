// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.spi

import almero.connector.source._
import org.pf4j.ExtensionPoint

import scala.reflect.ClassTag
import scala.util.Try

trait DatastorageConnectorFactory extends ExtensionPoint {
  def configuration: SourceConnectorConfiguration

  def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector]
}

trait DatastorageConnector {
  def close(): Unit
}

trait DatasetCollect {
  def inventory(): Try[Iterator[SourcePath]]

  def extractItems(path: ZeePath): Try[Iterable[SourceItem]]
}

final case class SourceConnectorConfiguration(
    connectorId: ConnectorId,
    propertyForm: SourcePropertyForm,
    technicalMetadata: List[StringSourceTechnicalMetadata],
    datasetType: DatasetType.type,
    canCollectFingerprint: Boolean,
    hasInventory: Boolean,
    canSynchronize: Boolean,
    supportedItemCodes: List[String]
)

/** Each capability is read from the connector class: it has the capability when it has the method. */
object SourceConnectorConfiguration {
  private def hasMethod[T](name: String)(implicit connector: ClassTag[T]): Boolean =
    connector.runtimeClass.getMethods.exists(_.getName == name)

  def canCollectFingerprint[T: ClassTag]: Boolean = hasMethod[T]("collectFingerprint")

  def hasInventory[T: ClassTag]: Boolean = hasMethod[T]("inventory")

  def canSynchronize[T: ClassTag]: Boolean = hasMethod[T]("synchronize")
}

final case class ItemCode(code: String)

object ItemCode {
  val datasetCode: ItemCode = ItemCode("dataset")
}
