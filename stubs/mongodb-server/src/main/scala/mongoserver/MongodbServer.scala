// Stand-in for a MongoDB server: mongo-java-server's memory backend on 127.0.0.1, loaded from a data
// folder, with the mapreduce command, SCRAM-SHA-1 authentication and TLS added.
package mongoserver

import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import de.bwaldvogel.mongo.exception.MongoServerError
import de.bwaldvogel.mongo.wire.bson.BsonDecoder
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import org.bson.RawBsonDocument

import scala.jdk.CollectionConverters._
import scala.util.Using

/** The one user of the server, who belongs to database `database`. */
final case class User(name: String, password: String, database: String = "admin")

/**
 * Data comes from `<db>/<collection>.json` files of `data`, one extended-JSON document a line. With a
 * user, every connection must authenticate as that user; with a PKCS12 key store, clients talk TLS.
 */
final class MongodbServer(data: Option[Path], user: Option[User] = None, keyStore: Option[(Path, String)] = None) {
  private val backend = new StandInBackend(user)
  private val server = new MongoServer(backend)

  data.foreach(load)
  keyStore.foreach { case (path, password) =>
    val store = KeyStore.getInstance("PKCS12")
    Using.resource(Files.newInputStream(path))(store.load(_, password.toCharArray))
    val alias = store.aliases().asScala.find(store.isKeyEntry).get
    val key = store.getKey(alias, password.toCharArray).asInstanceOf[java.security.PrivateKey]
    server.enableSsl(key, null, store.getCertificate(alias).asInstanceOf[X509Certificate])
  }

  /** Listens on 127.0.0.1 at port (0: a free one) and gives the port. */
  def start(port: Int = 0): Int = {
    server.bind("127.0.0.1", port)
    server.getLocalAddress.getPort
  }

  def stop(): Unit = server.shutdownNow()

  private def load(folder: Path): Unit =
    for {
      database <- Files.list(folder).iterator.asScala if Files.isDirectory(database)
      file <- Files.list(database).iterator.asScala if file.toString.endsWith(".json")
    } {
      val documents = Files.readAllLines(file).asScala.filter(_.trim.nonEmpty).map { line =>
        BsonDecoder.decodeBson(Unpooled.wrappedBuffer(RawBsonDocument.parse(line).getByteBuffer.array))
      }
      backend
        .resolveDatabase(database.getFileName.toString)
        .createCollectionOrThrowIfExists(file.getFileName.toString.stripSuffix(".json"))
        .insertDocuments(documents.asJava)
    }
}

object MongodbServer {

  /** port data-folder [--user U --password P [--auth-db D]] [--keystore F.p12 --keystore-password P] */
  def main(args: Array[String]): Unit = {
    val options = args.drop(2).grouped(2).collect { case Array(k, v) => k -> v }.toMap
    val user = for (name <- options.get("--user"); password <- options.get("--password"))
      yield User(name, password, options.getOrElse("--auth-db", "admin"))
    val keyStore = options.get("--keystore").map(Paths.get(_) -> options.getOrElse("--keystore-password", ""))
    val port = new MongodbServer(Some(Paths.get(args(1))), user, keyStore).start(args(0).toInt)
    println(s"MongoDB stand-in listening on 127.0.0.1:$port")
  }
}

private final class StandInBackend(user: Option[User]) extends MemoryBackend {
  // Commands a connection may send before it has authenticated.
  private val open = Set("hello", "ismaster", "ping", "buildinfo", "saslstart", "saslcontinue")
  private val conversations = new ConcurrentHashMap[Channel, Scram.Conversation]
  private val authenticated = ConcurrentHashMap.newKeySet[Channel]()

  override def handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
    (command.toLowerCase, user) match {
      case ("saslstart", Some(u)) =>
        val (conversation, reply) = Scram.start(u, databaseName, query)
        conversations.put(channel, conversation)
        reply
      case ("saslcontinue", Some(u)) =>
        val reply = Scram.finish(u, Option(conversations.remove(channel)), query)
        authenticated.add(channel)
        reply
      case (name, Some(_)) if !open(name) && !authenticated.contains(channel) =>
        throw new MongoServerError(13, "Unauthorized", s"command $command requires authentication")
      case ("mapreduce", _) =>
        val collection = resolveDatabase(databaseName).resolveCollection(query.get("mapreduce").toString, false)
        MapReduce.run(if (collection == null) Nil else collection.queryAll().asScala, query)
      case _ =>
        super.handleCommand(channel, databaseName, command, query)
    }

  override def handleClose(channel: Channel): Unit = {
    conversations.remove(channel)
    authenticated.remove(channel)
    super.handleClose(channel)
  }
}
