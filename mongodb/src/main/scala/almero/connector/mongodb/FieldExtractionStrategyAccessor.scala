package almero.connector.mongodb

object FieldExtractionStrategyAccessor {

  val MapReduce: String = "Map Reduce"
  val Sample: String = "Sample"

  def fromString(v: String): FieldExtractionStrategy = {
    v match {
      // These literals must match MapReduce and Sample. Any other string throws MatchError.
      case "Map Reduce" => MapReduceFieldExtractionStrategy
      case "Sample" => SampleFieldExtractionStrategy
      /*
      If the connector provide other strategies, they must be added here, in the
      pattern matching
      */
    }
  }

}
