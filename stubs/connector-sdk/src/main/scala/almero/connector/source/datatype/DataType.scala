// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.source.datatype

sealed trait DataType

case object StringType extends DataType
case object StructType extends DataType
case object IntegerType extends DataType
case object LongType extends DataType
case object BigDecimalType extends DataType
case object DoubleType extends DataType
case object BinaryType extends DataType
case object BooleanType extends DataType
case object TimestampType extends DataType
case object UnknownType extends DataType

object DataType {
  // Narrowest first.
  private val numbers = Vector(IntegerType, LongType, DoubleType, BigDecimalType)

  /**
   * The one type when all agree, the widest when all are numbers; otherwise StringType when
   * fallbackToString, else UnknownType. No type at all gives UnknownType.
   */
  def moreGenericType(types: Seq[DataType], fallbackToString: Boolean): DataType =
    types.distinct match {
      case Seq()                                   => UnknownType
      case Seq(one)                                => one
      case mixed if mixed.forall(numbers.contains) => mixed.maxBy(numbers.indexOf(_))
      case _ if fallbackToString                   => StringType
      case _                                       => UnknownType
    }
}
