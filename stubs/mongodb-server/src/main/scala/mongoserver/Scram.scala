// Stand-in for a MongoDB server: the server's side of SCRAM-SHA-1 (RFC 5802) as MongoDB runs it,
// where the password is the hex MD5 of "user:mongo:password".
package mongoserver

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64

import de.bwaldvogel.mongo.bson.{BinData, Document}
import de.bwaldvogel.mongo.exception.MongoServerError
import javax.crypto.spec.{PBEKeySpec, SecretKeySpec}
import javax.crypto.{Mac, SecretKeyFactory}

private object Scram {
  private val Iterations = 4096
  private val random = new SecureRandom

  final case class Conversation(clientFirstBare: String, serverFirst: String, nonce: String, salt: Array[Byte])

  def start(user: User, database: String, query: Document): (Conversation, Document) = {
    if (query.get("mechanism") != "SCRAM-SHA-1") fail()
    val clientFirst = payload(query)
    // Drops the GS2 header "n,,".
    val bare = clientFirst.split(",", 3)(2)
    val attributes = parse(bare)
    if (database != user.database || !attributes.get("n").contains(user.name)) fail()
    val nonce = attributes("r") + encode(bytes(18))
    // A fresh random salt is drawn for every conversation, so each login sees a different salt.
    // mongod keeps one salt per user, fixed when the credentials are stored.
    val salt = bytes(16)
    val serverFirst = s"r=$nonce,s=${encode(salt)},i=$Iterations"
    (Conversation(bare, serverFirst, nonce, salt), reply(serverFirst, done = false))
  }

  def finish(user: User, conversation: Option[Conversation], query: Document): Document = {
    val c = conversation.getOrElse(fail())
    val clientFinal = payload(query)
    val attributes = parse(clientFinal)
    if (!attributes.get("r").contains(c.nonce)) fail()
    val password = hex(MessageDigest.getInstance("MD5").digest(s"${user.name}:mongo:${user.password}".getBytes(UTF_8)))
    val salted = SecretKeyFactory
      .getInstance("PBKDF2WithHmacSHA1")
      .generateSecret(new PBEKeySpec(password.toCharArray, c.salt, Iterations, 160))
      .getEncoded
    val clientKey = hmac(salted, "Client Key")
    val storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey)
    val authMessage = s"${c.clientFirstBare},${c.serverFirst},${clientFinal.substring(0, clientFinal.lastIndexOf(",p="))}"
    val signature = hmac(storedKey, authMessage)
    val proof = Base64.getDecoder.decode(attributes.getOrElse("p", ""))
    val key = proof.zip(signature).map { case (p, s) => (p ^ s).toByte }
    if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(key), storedKey)) fail()
    reply("v=" + encode(hmac(hmac(salted, "Server Key"), authMessage)), done = true)
  }

  private def fail(): Nothing = throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.")

  private def payload(query: Document): String = new String(query.get("payload").asInstanceOf[BinData].getData, UTF_8)

  private def parse(message: String): Map[String, String] =
    message.split(",").collect { case kv if kv.contains("=") => kv.takeWhile(_ != '=') -> kv.dropWhile(_ != '=').tail }.toMap

  private def reply(message: String, done: Boolean): Document =
    new Document("conversationId", 1).append("done", done).append("payload", new BinData(message.getBytes(UTF_8))).append("ok", 1.0)

  private def hmac(key: Array[Byte], message: String): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(key, "HmacSHA1"))
    mac.doFinal(message.getBytes(UTF_8))
  }

  private def bytes(n: Int): Array[Byte] = {
    val b = new Array[Byte](n)
    random.nextBytes(b)
    b
  }

  private def encode(b: Array[Byte]): String = Base64.getEncoder.encodeToString(b)

  private def hex(b: Array[Byte]): String = b.map("%02x".format(_)).mkString
}
