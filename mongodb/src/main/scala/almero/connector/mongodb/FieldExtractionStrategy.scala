/*
 * Infers the fields of a MongoDB collection and their native types, and returns them as
 * SourceField values. Two strategies implement the sealed trait. One samples documents with a
 * $sample aggregation and walks each BSON value on the client. The other runs a server-side
 * map-reduce whose JavaScript functions emit path and type pairs, merge them per path and join
 * them into one string. Both turn each TypedField into a SourceField with position 0 and pk true,
 * and block on the driver's Observable until the result arrives or the timeout passes. Nested keys
 * become dotted paths, while array elements keep their parent's path and add one array level to
 * the type.
 */
package almero.connector.mongodb

import org.bson._
import org.mongodb.scala.bson.Document
import org.mongodb.scala.{MongoClient, Observable}
import almero.connector.source.{PropertyValues, SourceField, SourceItemName}

import scala.concurrent.Await
import scala.concurrent.duration.{Duration, _}
import scala.jdk.CollectionConverters._
import scala.util.Try

/** Defines strategies to retrieve all fields of a collection */
sealed trait FieldExtractionStrategy {
  /**
   * Implementations do their work inside Try, so driver errors and an Await timeout come back as a
   * Failure instead of being thrown.
   */
  def extractFields(
      databaseName: String,
      collectionName: String,
      connection: PropertyValues,
      client: MongoClient
  ): Try[Seq[SourceField]]
}

/**
 * Only the sampled documents are inspected, so a field or type that appears just in unsampled
 * documents is not reported.
 */
case object SampleFieldExtractionStrategy extends FieldExtractionStrategy {

  override def extractFields(
      databaseName: String,
      collectionName: String,
      connection: PropertyValues,
      client: MongoClient
  ): Try[Seq[SourceField]] =
    Try {
      // When the property is absent, up to 1000 random documents are sampled.
      val sampleSize = connection[Int](MongodbConnectorFactory.SampleSize).getOrElse(1000)

      // Each sampled document yields its typed fields, and foldLeft merges them by path. For
      // example, "age" as int32 in one document and as string in another becomes a single entry
      // whose type is the union of the two. The merged map is sorted by name, and head exposes the
      // one folded result as a Future.
      val sourceFieldFuture = client
        .getDatabase(databaseName)
        .getCollection(collectionName)
        .aggregate(Vector(Document("$sample" -> Document("size" -> sampleSize))))
        .flatMap(extractDocumentFields)
        .foldLeft(Map.empty[String, TypedField])((fields, typedField) =>
          fields.get(typedField.name) match {
            case None => fields + (typedField.name -> typedField)
            // A path seen before keeps its name, and its native type is widened by union with the
            // new sighting.
            case Some(current) =>
              fields + (typedField.name ->
                TypedField(
                  name = typedField.name,
                  nativeType = current.nativeType union typedField.nativeType
                ))
          }
        )
        .map(
          _.values.toSeq
            .sortBy(_.name)
            .map(field =>
              SourceField.useNameAsKey(
                name = SourceItemName(field.name),
                dataType = field.dataType,
                nativeType = field.nativeType.toString,
                position = 0,
                pk = true,
                multivalued = field.isMultiValued
              )
            )
        )
        .head
      // Waits at most five minutes, and a timeout is caught by the surrounding Try.
      Await.result(sourceFieldFuture, 5.minutes)
    }

  /**
   * Every top-level key is walked recursively, and toSet removes duplicates, so repeated array
   * elements of the same type are counted once per document.
   */
  def extractDocumentFields(document: Document): Observable[TypedField] = {
    // Wraps nt once per array level; a depth of 2 around ScalarNT("int32") gives
    // ArrayNT(ArrayNT(ScalarNT("int32"))), and a depth of 0 returns nt unchanged.
    def arrayNT(depth: Int, nt: NativeType) = {
      var result = nt
      var depthToGo = depth
      while (depthToGo != 0) {
        result = ArrayNT(result)
        depthToGo -= 1
      }
      result
    }

    def emit(typeName: String, path: String, arrayDepth: Int): Vector[TypedField] =
      Vector(TypedField(path, arrayNT(arrayDepth, ScalarNT(typeName))))

    // Null and undefined emit nothing, so a field that is always null is not listed. An array
    // emits nothing itself and recurses into each element with one more level, so an empty array
    // also yields no field, and {tags: ["a", ["b"]]} yields tags as an array of string and as an
    // array of arrays of string.
    def findTypes(path: String, value: BsonValue, arrayDepth: Int = 0): Iterable[TypedField] =
      value match {
        case _: BsonNull =>
          Vector.empty
        case _: BsonUndefined =>
          Vector.empty
        // Children restart at depth 0 even inside arrays, so {items: [{n: 1}]} yields items as an
        // array of object and items.n as plain int32.
        case v: BsonDocument =>
          emit("object", path, arrayDepth) ++ new Document(v).flatMap {
            case (key, value) =>
              findTypes(s"$path.$key", value)
          }
        case v: BsonArray =>
          v.asScala.flatMap(value => findTypes(path, value, arrayDepth + 1))
        case _: BsonSymbol =>
          emit("Symbol", path, arrayDepth)
        case _: BsonObjectId =>
          emit("ObjectId", path, arrayDepth)
        case _: BsonBoolean =>
          emit("boolean", path, arrayDepth)
        case _: BsonString =>
          emit("string", path, arrayDepth)
        case _: BsonMaxKey =>
          emit("MaxKey", path, arrayDepth)
        case _: BsonMinKey =>
          emit("MinKey", path, arrayDepth)
        case _: BsonJavaScript =>
          emit("javascript", path, arrayDepth)
        case _: BsonInt64 =>
          emit("int64", path, arrayDepth)
        case _: BsonInt32 =>
          emit("int32", path, arrayDepth)
        case _: BsonDecimal128 =>
          emit("decimal128", path, arrayDepth)
        case _: BsonDouble =>
          emit("double", path, arrayDepth)
        // Stays after the specific numeric cases because the first matching case wins, so it only
        // catches other BsonNumber subclasses.
        case _: BsonNumber =>
          emit("number", path, arrayDepth)
        case _: BsonDateTime =>
          emit("Date", path, arrayDepth)
        case _: BsonJavaScriptWithScope =>
          emit("javascript with scope", path, arrayDepth)
        case _: BsonTimestamp =>
          emit("Timestamp", path, arrayDepth)
        case _: BsonDbPointer =>
          emit("DbPointer", path, arrayDepth)
        case _: BsonRegularExpression =>
          emit("Regular Expression", path, arrayDepth)
        case n: BsonBinary =>
          // Uses the same subtype names as the map function of the map-reduce strategy, so both
          // strategies describe binary fields alike.
          n.getType match {
            case 0x00 | 0x02         => emit("Binary", path, arrayDepth)
            case 0x01                => emit("BinaryFunction", path, arrayDepth)
            case 0x03 | 0x04         => emit("UUID", path, arrayDepth)
            case 0x05                => emit("MD5", path, arrayDepth)
            case 0x06                => emit("Encrypted", path, arrayDepth)
            // the subtype is a signed byte: compare it unsigned
            case x if (x & 0xff) >= 0x80 => emit("User Defined Binary", path, arrayDepth)
            case _                   => emit("Binary", path, arrayDepth)
          }
        // Any other BSON value falls back to the name of its BsonType.
        case value@_ =>
          emit(value.getBsonType.toString, path, arrayDepth)
      }

    // Emits one document's deduplicated fields as a single Observable.
    Observable(document.flatMap {
      case (key, value) => findTypes(key, value)
    }.toSet)
  }

}

/**
 * Runs the type detection on the server over the whole collection rather than on a sample.
 */
case object MapReduceFieldExtractionStrategy extends FieldExtractionStrategy {



  /**
   * For every path, emits a one-element types array holding "type:depth", such as "string:1" for a
   * string inside an array. value == null covers both null and undefined, which emit nothing.
   * Objects emit their constructor name and recurse into their keys at depth 0.
   */
  private val extractSourceFieldsMapFunction = {
    """
      |function() {
      |    let findTypes = function(path, value, arrayDepth) {
      |        let emitType = function(t) { emit(path, { types: [ t + ":" + arrayDepth ] }) };
      |        if (value == null) {
      |            return;
      |        }
      |        if (Array.isArray(value)) {
      |            for (let item of value) {
      |                findTypes(path, item, arrayDepth + 1);
      |            }
      |        } else if (value instanceof ObjectId) {
      |            emitType('ObjectId');
      |        } else if (value instanceof Date) {
      |            emitType('Date');
      |        } else if (value instanceof NumberLong) {
      |            emitType('int64');
      |        } else if (value instanceof NumberInt) {
      |            emitType('int32');
      |        } else if (value instanceof NumberDecimal) {
      |            emitType('decimal128');
      |        } else if (value instanceof BinData) {
      |            switch(value.subtype()) {
      |                case 0x00:
      |                case 0x02:
      |                    emitType('Binary');
      |                    break;
      |                case 0x01:
      |                    emitType('BinaryFunction');
      |                    break;
      |                case 0x03:
      |                case 0x04:
      |                    emitType('UUID');
      |                    break;
      |                case 0x05:
      |                    emitType('MD5');
      |                    break;
      |                case 0x06:
      |                    emitType('Encrypted');
      |                    break;
      |                default:
      |                    if (value.subtype() >= 0x80) {
      |                        emitType('User Defined Binary');
      |                    } else {
      |                        emitType('Binary');
      |                    }
      |                break;
      |            }
      |        } else if (value instanceof RegExp) {
      |            emitType('Regular Expression');
      |        } else if (value instanceof Timestamp) {
      |            emitType('Timestamp');
      |        } else if (typeof value === 'object') {
      |            if (value.constructor) {
      |                emitType(value.constructor.name);
      |            } else {
      |                emitType('object');
      |            }
      |            for (let key in value) {
      |                findTypes(path + '.' + key, value[key], 0);
      |            }
      |        } else if (typeof value === 'function' && value.constructor && ['MaxKey', "MinKey"].includes(value.constructor.name)) {
      |            emitType(value.constructor.name);
      |        } else {
      |            emitType(typeof value);
      |        }
      |    };
      |    for (let topLevelKey in this) {
      |        findTypes(topLevelKey, this[topLevelKey], 0);
      |    }
      |}
      |""".stripMargin
  }

  /**
   * Merges the types arrays and keeps each entry once. It returns the same shape the map function
   * emits, so its output can be reduced again.
   */
  private val extractSourceFieldsReduceFunction = {
    """
      |function(key, typeHolders) {
      |    let allTypes = [];
      |    for (let typeHolder of typeHolders) {
      |        for (let t of typeHolder.types) {
      |            if (!allTypes.includes(t))
      |                allTypes.push(t);
      |        }
      |    }
      |    return { types : allTypes };
      |}
      |""".stripMargin
  }

  /**
   * Sorts and joins the merged types with '|', turning ["string:0","int32:0"] into
   * "int32:0|string:0", which is the value NativeType.parse receives.
   */
  private val extractSourceFieldsFinalyzeFunction = {
    """
      |function(key, typeHolder) {
      |    let allTypes = typeHolder.types;
      |    allTypes.sort();
      |    return allTypes.join('|');
      |}
      |""".stripMargin
  }

  override def extractFields(
      databaseName: String,
      collectionName: String,
      connection: PropertyValues,
      client: MongoClient
  ): Try[Seq[SourceField]] =
    Try {
      // The timeout is in minutes and defaults to 5.
      val mapReduceTimeout = connection[Int](MongodbConnectorFactory.MapReduceTimeout).getOrElse(5)
      val sourceFieldFuture = client
        .getDatabase(databaseName)
        .getCollection(collectionName)
        .mapReduce(extractSourceFieldsMapFunction, extractSourceFieldsReduceFunction)
        .finalizeFunction(extractSourceFieldsFinalyzeFunction)
        .map { field =>
          // Each result has the path in _id and the finalized string in value. If either is
          // absent, the record becomes None, and the following filter drops it.
          for {
            name <- field.get[BsonString]("_id").map(_.getValue)
            nativeType <- field
              .get[BsonString]("value")
              .map(bson => NativeType.parse(bson.getValue))
          } yield TypedField(name, nativeType)
        }
        .filter(_.nonEmpty)
        .map(_.get)
        .collect()
        .map { fields =>
          // Nothing is sorted here, so fields keep the order in which the server returned them.
          fields.map { typedField =>
            SourceField.useNameAsKey(
              name = SourceItemName(typedField.name),
              dataType = typedField.dataType,
              nativeType = typedField.nativeType.toString,
              position = 0,
              pk = true,
              multivalued = typedField.isMultiValued
            )
          }
        }
        .head
      // a non-positive timeout means waiting without limit
      Await.result(sourceFieldFuture, if (mapReduceTimeout > 0) mapReduceTimeout.minutes else Duration.Inf)
    }

}
