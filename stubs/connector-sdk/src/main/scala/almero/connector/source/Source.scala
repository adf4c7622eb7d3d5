// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.source

import java.util.UUID

import almero.connector.InvalidPathException
import almero.connector.config.ConfigPropertyKey
import almero.connector.source.datatype.DataType

import scala.util.{Failure, Success, Try}

final case class ConnectorId(name: String)

case object DatasetType

final case class SourceItemName(value: String)

final case class ZeePath(parts: Seq[SourceItemName]) {
  override def toString: String = parts.map("/" + _.value).mkString
}

object ZeePath {
  def from(parts: Seq[String]): ZeePath = ZeePath(parts.map(SourceItemName))
}

/** A path the scanner accepts: at least one part, none of them empty. */
final class SourcePath private (val path: ZeePath) {
  override def toString: String = path.toString
}

object SourcePath {
  def apply(path: ZeePath): Try[SourcePath] =
    if (path.parts.isEmpty || path.parts.exists(_.value.isEmpty))
      Failure(new InvalidPathException(path, "a source path needs non-empty parts"))
    else Success(new SourcePath(path))
}

trait SourceItem

/** A field whose name is its key. */
final case class SourceField(
    name: SourceItemName,
    dataType: DataType,
    nativeType: String,
    position: Int,
    pk: Boolean,
    multivalued: Boolean
)

object SourceField {
  def useNameAsKey(name: SourceItemName, dataType: DataType, nativeType: String, position: Int, pk: Boolean, multivalued: Boolean): SourceField =
    SourceField(name, dataType, nativeType, position, pk, multivalued)
}

final case class SourceDataset(
    name: SourceItemName,
    path: ZeePath,
    fields: Seq[SourceField],
    properties: PropertyValues,
    description: Option[String]
) extends SourceItem

final case class SourceStringPropertyValue(value: String)

/** A property whose value has type T. */
trait SourceProperty[T] {
  def label: String
}

final class PropertyValues private (values: Map[SourceProperty[_], Any]) {
  def apply[T](property: SourceProperty[T]): Option[T] = values.get(property).map(_.asInstanceOf[T])
}

object PropertyValues {
  def from(values: Map[_ <: SourceProperty[_], Any]): PropertyValues = new PropertyValues(Map.from(values))
}

final case class SourcePropertyId(value: String)

object SourcePropertyId {
  def propertyIdFromUUID(id: UUID): SourcePropertyId = SourcePropertyId(id.toString)
}

final case class StringSourceTechnicalMetadata(propertyId: SourcePropertyId, label: String, required: Boolean)
    extends SourceProperty[SourceStringPropertyValue]

object SourceTechnicalMetadata {
  def requiredString(propertyId: SourcePropertyId, label: String): StringSourceTechnicalMetadata =
    StringSourceTechnicalMetadata(propertyId, label, required = true)
}

sealed trait SourceConnectionConfigurationProperty[T] extends SourceProperty[T] {
  def key: ConfigPropertyKey
  def required: Boolean
}

final case class StringSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty[String]

final case class PasswordSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty[String]

final case class EnumSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean, options: Seq[String])
    extends SourceConnectionConfigurationProperty[String]

final case class NumberSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty[Int]

object SourceConnectionConfigurationProperty {
  def string(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = false)

  def requiredString(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = true)

  def password(id: UUID, key: ConfigPropertyKey, label: String): PasswordSourceConnectionConfigurationProperty =
    PasswordSourceConnectionConfigurationProperty(id, key, label, required = false)

  def enumeration(id: UUID, key: ConfigPropertyKey, label: String, options: Seq[String]): EnumSourceConnectionConfigurationProperty =
    EnumSourceConnectionConfigurationProperty(id, key, label, required = false, options)

  def requiredEnum(id: UUID, key: ConfigPropertyKey, label: String, options: Seq[String]): EnumSourceConnectionConfigurationProperty =
    EnumSourceConnectionConfigurationProperty(id, key, label, required = true, options)

  def number(id: UUID, key: ConfigPropertyKey, label: String): NumberSourceConnectionConfigurationProperty =
    NumberSourceConnectionConfigurationProperty(id, key, label, required = false)
}

final case class SourceSection(label: String, properties: Seq[SourceConnectionConfigurationProperty[_]])

final case class SourcePropertyForm(formId: UUID, connectorId: String, sections: Seq[SourceSection])
