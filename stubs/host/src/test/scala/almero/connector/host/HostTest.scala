package almero.connector.host

import java.io.ByteArrayOutputStream
import java.nio.file.Paths

import mongoserver.MongodbServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HostTest {

  @Test def loadsThePluginAndPrintsASampleDataset(): Unit = {
    val server = new MongodbServer(Some(Paths.get("../mongodb-server/data")))
    val port = server.start()
    val out = new ByteArrayOutputStream
    val plugins = "../../mongodb/target/plugins"
    val code =
      try Console.withOut(out)(Host.run(Array(plugins, s"connection.url=mongodb://localhost:$port", "schema_analysis.strategy=Sample")))
      finally server.stop()
    val printed = out.toString
    assertEquals(0, code)
    assertTrue(printed.contains("Dataset customers at /shop/customers: Database=shop, Collection=customers"), printed)
    assertTrue(printed.contains("  address.city: StringType (string)"), printed)
  }
}
