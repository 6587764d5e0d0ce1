// Stand-in for MongoDB: mongo-java-server behind a SCRAM-SHA-1 login (RFC 5802).
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.BinData
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class ScramBackend(user: String, password: String) : MemoryBackend() {
    private val salt = UUID.randomUUID().toString().toByteArray()
    private val saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(
        MessageDigest.getInstance("MD5").digest("$user:mongo:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }.toCharArray(), salt, 4096, 160)).encoded
    private val clientKey = hmac(saltedPassword, "Client Key")
    private val pending = ConcurrentHashMap<Channel, String>()

    override fun handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document {
        val message = String((query["payload"] as? BinData)?.data ?: ByteArray(0))
        if (command == "saslStart") {
            // Unlike MongoDB, which looks up the user named in this message, this stub reads no
            // name and checks every login against its one configured account.
            val clientFirst = message.substringAfter(",,")
            val serverFirst = "r=${clientFirst.substringAfter("r=")}${UUID.randomUUID()},s=${Base64.getEncoder().encodeToString(salt)},i=4096"
            pending[channel] = "$clientFirst,$serverFirst"
            return reply(serverFirst, false)
        }
        if (command != "saslContinue") return super.handleCommand(channel, databaseName, command, query)
        // Nothing pending: the driver's last step, after it checked the server's signature
        val authMessage = (pending.remove(channel) ?: return reply("", true)) + "," + message.substringBefore(",p=")
        val signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage)
        val proof = ByteArray(20) { (clientKey[it].toInt() xor signature[it].toInt()).toByte() }
        if (!MessageDigest.isEqual(proof, Base64.getDecoder().decode(message.substringAfter(",p=")))) {
            return Document("ok", 0).append("errmsg", "Authentication failed.")
        }
        return reply("v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage)), false)
    }

    private fun reply(payload: String, done: Boolean) =
        Document("conversationId", 1).append("done", done).append("payload", BinData(payload.toByteArray())).append("ok", 1)

    private fun hmac(key: ByteArray, text: String) =
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(text.toByteArray())
}

fun main() {
    MongoServer(ScramBackend(System.getenv("MONGO_USER") ?: "test", System.getenv("MONGO_PASS") ?: "test")).bind("localhost", 27017)
}
