package almero.connector.mongodb

object FieldExtractionStrategyAccessor {

  val MapReduce: String = "Map Reduce"
  val Sample: String = "Sample"

  def fromString(v: String): FieldExtractionStrategy = {
    v match {
      // Any other string throws MatchError.
      case MapReduce => MapReduceFieldExtractionStrategy
      case Sample => SampleFieldExtractionStrategy
      /*
      If the connector provide other strategies, they must be added here, in the
      pattern matching
      */
    }
  }

}
