package almero.connector.mongodb

sealed trait NativeType {
  def scalars: Set[String]

  def isMultiValued: Boolean

  def union(that: NativeType): NativeType
}

object NativeType {
  def parse(s: String): NativeType = {
    /*
     * This method parses a native type description of the form
     * `type:depth|type:depth|...`, where depth is the array nesting level.
     *
     * There are 2 way to understand it, depending on your mood :
     *
     * 1. A JSON-schema style type union:
     *
     * - {type: integer, multiple: true} | {type: string, multiple: false}
     *   ~= int+ | string
     *   = int[] | string
     *   = int | int[] | string (not the same object but the same data)
     *
     * - {type: integer, multiple: false} | {type: string, multiple: true}
     *   ~= int | string+
     *   = int | string[]
     *   = int | string | string[] (not the same object but the same data)
     *
     * 2. As a tree
     *
     * This:
     * int | string | int[] | string[]
     *
     * Is the same "level" (on depth=0) as:
     *
     *     ∪ (union here by the way)
     *   / | \
     * int s  [] (empty array here)
     *      /|\
     *   int s  []
     *        /|\
     *     int s
     *
     */

    def assembleDepth(depth: Int)(byDepth: Map[Int, Seq[ScalarNT]]): NativeType = {
      // Recursion goes one level deeper only while a deeper depth exists. With only depth 2, depth
      // 1 has no scalars and the result is Array(Array(x)).
      val levelArrayType = if (byDepth.keys.exists(_ > depth)) {
        ArrayNT(assembleDepth(depth + 1)(byDepth))
      } else {
        EmptyNT
      }

      val levelTypes = byDepth.getOrElse(depth, Seq.empty) :+ levelArrayType

      // Folding from EmptyNT works because EmptyNT.union returns its argument. Example:
      // "int:1|string:0" gives string | Array(int).
      levelTypes.foldLeft(EmptyNT: NativeType)(_.union(_))
    }

    // Repeated items are dropped by toSet before grouping.
    val byDepth: Map[Int, Seq[ScalarNT]] = s
      .split("\\|")
      .toSet
      .map { item: String =>
        // An item without ":" or with a non-integer depth throws here, so parse("") throws too.
        // The limit of 2 leaves any further ":" in the depth part.
        val itemDepth = item.split(":", 2)
        itemDepth(1).toInt -> itemDepth(0)
      }
      .groupBy { case (depth, _) => depth }
      .view
      .mapValues(depthTypes => depthTypes.map { case (_, nt) => ScalarNT(nt) }.toSeq.sortBy(_.name))
      .toMap
    assembleDepth(0)(byDepth)
  }
}

object EmptyNT extends NativeType {
  override def toString: String = "<empty>"

  override def scalars: Set[String] = Set.empty

  override def isMultiValued: Boolean = false

  override def union(that: NativeType): NativeType = that
}

sealed trait ScalarLikeNT extends NativeType {
  final override def isMultiValued: Boolean = false

  def scalarUnion(that: ScalarLikeNT): ScalarLikeNT

  final override def union(that: NativeType): NativeType = that match {
    case EmptyNT          => this
    case nt: ScalarLikeNT => this.scalarUnion(nt)
    case nt: ArrayNT      => ArrayUnionNT(this, nt)
    // The scalars merge into the union's scalar side, and its array part stays as it is.
    case nt: ArrayUnionNT => ArrayUnionNT(this.scalarUnion(nt.items), nt.array)
  }
}

final case class ArrayNT(elem: NativeType) extends NativeType {
  override def toString: String = s"Array($elem)"

  override def scalars: Set[String] = elem.scalars

  override def isMultiValued: Boolean = true

  def arrayUnion(that: ArrayNT): ArrayNT = ArrayNT(this.elem.union(that.elem))

  override def union(that: NativeType): NativeType = that match {
    case EmptyNT          => this
    case nt: ScalarLikeNT => ArrayUnionNT(nt, this)
    case nt: ArrayNT      => this.arrayUnion(nt)
    case nt: ArrayUnionNT => ArrayUnionNT(nt.items, this.arrayUnion(nt.array))
  }
}

final case class ScalarUnionNT(items: Set[ScalarNT]) extends ScalarLikeNT {
  override def toString: String = items.toSeq.sortBy(_.name).mkString(" | ")

  override def scalars: Set[String] = items.flatMap(_.scalars)

  override def scalarUnion(that: ScalarLikeNT): ScalarLikeNT = that match {
    case nt: ScalarNT      => ScalarUnionNT(this.items + nt)
    case nt: ScalarUnionNT => ScalarUnionNT(this.items ++ nt.items)
  }
}

object ScalarUnionNT {
  def apply(nt1: ScalarNT, nt2: ScalarNT): ScalarLikeNT =
    // Equal scalars collapse to the scalar itself rather than a one-element union.
    if (nt1 == nt2) {
      nt1
    } else {
      new ScalarUnionNT(Set(nt1, nt2))
    }
}

/**
 * Holds at most one scalar side and one array side. Each union merges into these two parts instead
 * of nesting.
 */
final case class ArrayUnionNT(items: ScalarLikeNT, array: ArrayNT) extends NativeType {
  override def toString: String = s"$items | $array"

  override def scalars: Set[String] = items.scalars ++ array.scalars

  override def isMultiValued: Boolean = true

  override def union(that: NativeType): NativeType = that match {
    case EmptyNT          => this
    case nt: ScalarLikeNT => ArrayUnionNT(this.items.scalarUnion(nt), this.array)
    case nt: ArrayNT      => ArrayUnionNT(this.items, this.array.arrayUnion(nt))
    case nt: ArrayUnionNT => ArrayUnionNT(this.items.scalarUnion(nt.items), this.array.arrayUnion(nt.array))
  }
}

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
