/*
 * Unit tests for the schema model that need no server. They cover parsing "type:depth" strings
 * into native types, how unions merge, how a native type maps to a DataType, and how one BSON
 * document is walked into typed fields.
 */
package almero.connector.mongodb

import almero.connector.source.datatype.{LongType, StringType, UnknownType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.Document

import scala.concurrent.Await
import scala.concurrent.duration._

class SchemaRulesTest {

  @Test def parseAssemblesOneLevelADepth(): Unit = {
    // Each member is a type name and its array depth. "int32:1|string:0" is an int32 array plus a
    // string, and the rendering puts the scalar before the array.
    assertEquals("string | Array(int32)", NativeType.parse("int32:1|string:0").toString)
    assertEquals(ArrayNT(ArrayNT(ScalarNT("int32"))), NativeType.parse("int32:2"))
    // Duplicates collapse and members render sorted, so int64, int32, int32 gives "int32 | int64".
    assertEquals("int32 | int64", NativeType.parse("int64:0|int32:0|int32:0").toString)
    // A type counts as multivalued when any member is an array.
    assertTrue(NativeType.parse("int32:1|string:0").isMultiValued)
    assertFalse(NativeType.parse("int32:0|string:0").isMultiValued)
    // Empty input throws rather than giving an empty type.
    assertThrows(classOf[RuntimeException], () => NativeType.parse(""))
  }

  @Test def unionsMergeInsteadOfNesting(): Unit = {
    val (a, b, c) = (ScalarNT("a"), ScalarNT("b"), ScalarNT("c"))
    assertEquals(a, a union a)
    // Two arrays merge their element types into one array of a scalar union instead of becoming a
    // union of arrays.
    assertEquals(ArrayNT(ScalarUnionNT(a, b)), ArrayNT(a) union ArrayNT(b))
    // Scalars from both sides pool into one ScalarUnionNT (a, b, c) while the array member stays
    // beside it.
    assertEquals(ArrayUnionNT(ScalarUnionNT(Set(a, b, c)), ArrayNT(a)), ArrayUnionNT(a, ArrayNT(a)) union ScalarUnionNT(b, c))
  }

  @Test def dataTypeMergesTheScalars(): Unit = {
    // int32 and int64 widen to LongType, while int32 with string falls back to StringType. A
    // scalar name with no mapping, like Symbol, gives UnknownType.
    assertEquals(LongType, TypedField("f", NativeType.parse("int32:0|int64:0")).dataType)
    assertEquals(StringType, TypedField("f", NativeType.parse("int32:0|string:0")).dataType)
    assertEquals(UnknownType, TypedField("f", ScalarNT("Symbol")).dataType)
  }

  @Test def extractDocumentFieldsWalksNestedValues(): Unit = {
    // The doubled dollar escapes interpolation, so the JSON key comes out as "$binary".
    def binary(subType: String) = s"""{"$$binary": {"base64": "AAAAAAAAAAAAAAAAAAAAAA==", "subType": "$subType"}}"""
    val document = Document(
      s"""{"doc": {"a": 1}, "docs": [{"b": "x"}], "nested": [[1], ["s"]], "none": null,
         | "bin": ${binary("00")}, "uuid": ${binary("04")}, "own": ${binary("80")}}""".stripMargin)
    // Extraction gives an observable of fields, collected into one sequence and awaited for up to
    // 10 s.
    val fields = Await.result(SampleFieldExtractionStrategy.extractDocumentFields(document).collect().toFuture(), 10.seconds)
    // The null field yields no entry. The nested array yields one entry per inner element type.
    // The three binary subtypes map to Binary, UUID and User Defined Binary.
    assertEquals(
      Set(
        TypedField("doc", ScalarNT("object")),
        TypedField("doc.a", ScalarNT("int32")),
        TypedField("docs", ArrayNT(ScalarNT("object"))),
        TypedField("docs.b", ScalarNT("string")),
        TypedField("nested", ArrayNT(ArrayNT(ScalarNT("int32")))),
        TypedField("nested", ArrayNT(ArrayNT(ScalarNT("string")))),
        TypedField("bin", ScalarNT("Binary")),
        TypedField("uuid", ScalarNT("UUID")),
        TypedField("own", ScalarNT("User Defined Binary"))
      ),
      fields.toSet
    )
  }
}
