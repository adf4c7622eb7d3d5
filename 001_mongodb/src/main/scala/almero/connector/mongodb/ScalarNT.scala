package almero.connector.mongodb

final case class ScalarNT(name: String) extends ScalarLikeNT {
  override def toString(): String = name

  override def scalars: Set[String] = Set(name)

  override def scalarUnion(that: ScalarLikeNT): ScalarLikeNT =
    that match {
      case snt: ScalarNT        => ScalarUnionNT(this, snt)
      // Adds to the union's items instead of nesting one union in another.
      case ScalarUnionNT(items) => ScalarUnionNT(items + this)
    }
}
