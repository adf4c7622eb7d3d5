// Stand-in for a MongoDB server: the mapreduce command with inline output. The map, reduce and
// finalize functions the client sends run in Rhino over each document, converted as mongod does.
package mongoserver

import java.time.Instant
import java.util.{Base64, UUID}

import de.bwaldvogel.mongo.backend.ValueComparator
import de.bwaldvogel.mongo.bson._
import org.mozilla.javascript.{Context, Function, NativeArray, NativeObject, Scriptable}

import scala.jdk.CollectionConverters._

private object MapReduce {
  private val Runtime =
    """function ObjectId(str) { this.str = str; }
      |function NumberLong(n) { this.n = n; }
      |function NumberInt(n) { this.n = n; }
      |function NumberDecimal(n) { this.n = n; }
      |function BinData(type, base64) { this.type = type; this.base64 = base64; }
      |BinData.prototype.subtype = function() { return this.type; };
      |function Timestamp(t, i) { this.t = t; this.i = i; }
      |function MinKey() {}
      |function MaxKey() {}
      |var minKey = Object.setPrototypeOf(function() {}, MinKey.prototype);
      |var maxKey = Object.setPrototypeOf(function() {}, MaxKey.prototype);
      |var groups = {};
      |function emit(key, value) {
      |  var id = JSON.stringify(key);
      |  (groups[id] = groups[id] || { key: key, values: [] }).values.push(value);
      |}
      |function mapReduce(map, reduce, finalize, documents) {
      |  documents.forEach(function(document) { map.call(document); });
      |  return Object.keys(groups).map(function(id) {
      |    var group = groups[id];
      |    var value = group.values.length > 1 ? reduce(group.key, group.values) : group.values[0];
      |    return { _id: group.key, value: finalize ? finalize(group.key, value) : value };
      |  });
      |}
      |""".stripMargin

  def run(documents: Iterable[Document], command: Document): Document = {
    val cx = Context.enter()
    try {
      cx.setLanguageVersion(Context.VERSION_ES6)
      val scope = cx.initStandardObjects()
      cx.evaluateString(scope, Runtime, "mapreduce", 1, null)
      // Only map, reduce and finalize are read from the command, so every document in the
      // collection is mapped. mongod also applies the command's query, sort, limit and scope
      // options, which are ignored here.
      def function(name: String): AnyRef = command.get(name) match {
        case js: BsonJavaScript => cx.evaluateString(scope, s"(${js.getCode})", name, 1, null)
        case _                  => null
      }
      val input = cx.newArray(scope, documents.map(toJs(cx, scope, _)).toArray[AnyRef])
      val output = scope.get("mapReduce", scope).asInstanceOf[Function]
        .call(cx, scope, scope, Array(function("map"), function("reduce"), function("finalize"), input))
      val results = toBson(output).asInstanceOf[java.util.List[Document]].asScala
        .sortWith((a, b) => ValueComparator.asc().compare(a.get("_id"), b.get("_id")) < 0)
      new Document("results", results.asJava).append("ok", 1.0)
    } finally Context.exit()
  }

  private def toJs(cx: Context, scope: Scriptable, value: Any): AnyRef = {
    def make(constructor: String, args: Any*) = cx.newObject(scope, constructor, args.map(_.asInstanceOf[AnyRef]).toArray)
    value match {
      case d: Document =>
        val o = cx.newObject(scope)
        d.forEach((k, v) => o.put(k, o, toJs(cx, scope, v)))
        o
      case l: java.util.List[_]      => cx.newArray(scope, l.asScala.map(toJs(cx, scope, _)).toArray[AnyRef])
      case n: Integer                => java.lang.Double.valueOf(n.doubleValue)
      case n: java.lang.Long         => make("NumberLong", n.toString)
      case n: Decimal128             => make("NumberDecimal", n.toString)
      case id: ObjectId              => make("ObjectId", id.getHexData)
      case b: BinData                => make("BinData", 0.0, Base64.getEncoder.encodeToString(b.getData))
      case u: LegacyUUID             => make("BinData", 3.0, u.getUuid.toString)
      case u: UUID                   => make("BinData", 4.0, u.toString)
      case t: BsonTimestamp          => make("Timestamp", t.getTime.toDouble, t.getInc.toDouble)
      case i: Instant                => make("Date", i.toEpochMilli.toDouble)
      case r: BsonRegularExpression  => make("RegExp", r.getPattern, Option(r.getOptions).getOrElse(""))
      case _: MinKey                 => scope.get("minKey", scope)
      case _: MaxKey                 => scope.get("maxKey", scope)
      case other                     => other.asInstanceOf[AnyRef]
    }
  }

  /**
   * Objects built by the runtime's constructors, such as NumberLong, come back as plain documents
   * of their fields, whereas mongod converts them back to their BSON types.
   */
  private def toBson(value: Any): AnyRef = value match {
    case a: NativeArray          => a.asScala.map(toBson).asJava
    case o: NativeObject         => new Document(o.asScala.map { case (k, v) => k.toString -> toBson(v) }.asJava)
    case s: CharSequence         => s.toString
    case n: java.lang.Number     => java.lang.Double.valueOf(n.doubleValue)
    case b: java.lang.Boolean    => b
    case _                       => null
  }
}
