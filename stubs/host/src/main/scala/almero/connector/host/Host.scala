// Stand-in for the data-catalog scanner that hosts the plug-in: it loads the plug-in folder with pf4j,
// prints the connector's form, builds a connector from key=value arguments and runs its jobs.
package almero.connector.host

import java.nio.file.Paths

import almero.connector.source._
import almero.connector.spi.{DatasetCollect, DatastorageConnectorFactory}
import org.pf4j.DefaultPluginManager

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

object Host {

  /** plugins-folder [key=value ...] [/database/collection ...] */
  def main(args: Array[String]): Unit = sys.exit(run(args))

  def run(args: Array[String]): Int = {
    val manager = new DefaultPluginManager(Paths.get(args(0)))
    manager.loadPlugins()
    manager.startPlugins()
    try {
      val factory = manager.getExtensions(classOf[DatastorageConnectorFactory]).asScala.head
      val configuration = factory.configuration
      println(s"Connector ${configuration.connectorId.name}")
      for (section <- configuration.propertyForm.sections) {
        println(s"[${section.label}]")
        for (property <- section.properties) {
          val options = property match {
            case p: EnumSourceConnectionConfigurationProperty => p.options.mkString(" options: ", ", ", "")
            case _                                            => ""
          }
          val kind = property.getClass.getSimpleName.stripSuffix("SourceConnectionConfigurationProperty").toLowerCase
          println(s"  ${property.key.value}: ${property.label} ($kind${if (property.required) ", required" else ""})$options")
        }
      }
      println(s"Technical metadata: ${configuration.technicalMetadata.map(_.label).mkString(", ")}")
      println(s"Capabilities: fingerprint=${configuration.canCollectFingerprint}, inventory=${configuration.hasInventory}, " +
        s"synchronize=${configuration.canSynchronize}, items=${configuration.supportedItemCodes.mkString(", ")}")

      val properties = configuration.propertyForm.sections.flatMap(_.properties)
      val (settings, paths) = args.tail.partition(_.contains("="))
      val values = settings.map(_.split("=", 2)).map { case Array(key, value) =>
        properties.find(_.key.value == key) match {
          case Some(p: NumberSourceConnectionConfigurationProperty) => p -> value.toInt
          case Some(p)                                              => p -> value
          case None                                                 => sys.error(s"no property $key in the form")
        }
      }
      factory.newConnector(PropertyValues.from(values.toMap), "host") match {
        case Failure(e) =>
          println(s"Connection failed: $e")
          1
        case Success(connector) =>
          try connector match {
            case collect: DatasetCollect => runJobs(collect, configuration.technicalMetadata, paths)
            case _                       => println("The connector has no inventory")
          } finally connector.close()
          0
      }
    } finally manager.stopPlugins()
  }

  private def runJobs(collect: DatasetCollect, metadata: Seq[StringSourceTechnicalMetadata], paths: Seq[String]): Unit = {
    val inventory = collect.inventory() match {
      case Failure(e) =>
        println(s"Inventory failed: $e")
        Vector.empty
      case Success(found) => found.map(_.path).toVector
    }
    inventory.foreach(path => println(s"Inventory: $path"))
    val targets = if (paths.isEmpty) inventory else paths.map(p => ZeePath.from(p.split('/').toSeq.filter(_.nonEmpty)))
    for (path <- targets) collect.extractItems(path) match {
      case Failure(e) => println(s"Extraction of $path failed: $e")
      case Success(items) =>
        items.foreach { case d: SourceDataset =>
          val values = metadata.map(m => s"${m.label}=${d.properties(m).map(_.value).getOrElse("")}")
          println(s"Dataset ${d.name.value} at ${d.path}: ${values.mkString(", ")}")
          d.fields.foreach { f =>
            println(s"  ${f.name.value}: ${f.dataType} (${f.nativeType})${if (f.multivalued) " multivalued" else ""}")
          }
        }
    }
  }
}
