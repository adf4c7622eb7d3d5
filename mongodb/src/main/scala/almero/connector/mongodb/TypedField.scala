/*
 * Pairs a field name with its native type and derives a single connector DataType by mapping each
 * of the native type's scalar names and merging the results.
 */
package almero.connector.mongodb

import almero.connector.source.datatype._

case class TypedField(name: String, nativeType: NativeType) {

  def isMultiValued: Boolean = nativeType.isMultiValued

  def dataType: DataType = {
    // A field whose scalars differ, such as int32 and string, gets one combined type from
    // moreGenericType.
    DataType.moreGenericType(
      nativeType.scalars.map {
        case "string"              => StringType
        case "object"              => StructType
        case "int32"               => IntegerType
        case "int64"               => LongType
        case "decimal128"          => BigDecimalType
        case "number"              => DoubleType
        case "double"              => DoubleType
        case "Binary"              => BinaryType
        case "User Defined Binary" => BinaryType
        case "boolean"             => BooleanType
        case "Date"                => TimestampType
        case "Regular Expression"  => UnknownType
        case "ObjectId"            => BinaryType
        case "BinaryFunction"      => BinaryType
        case "UUID"                => BinaryType
        case "MD5"                 => BinaryType
        case "Encrypted"           => BinaryType
        case "Timestamp"           => TimestampType
        case "Object"              => StructType
        case _                     => UnknownType
      }.toSeq,
      true
    )
  }
}
