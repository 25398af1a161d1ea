// Stand-in for the FIDO (AppPass) sign-in service beside the groupware server: a plain HTTP
// server on this machine answering the IF_HAPP_FIDO_001/002/004/005/006/009 calls and the facet
// list with the fields the app reads. It issues challenge tokens, checks each signed response
// with the public key sent at registration (SHA256withRSA over the concatenated fields), and
// remembers the registrations (user, device, aaID -> keyID, public key) in memory.
package stubs.fido

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FidoServer {
    companion object {
        const val PATH = "/ekp/service/openapi/"
        const val FACET_PATH = PATH + "IF_HAPP_FIDO_facetList"
    }

    data class Registration(val userID: String, val deviceID: String, val aaID: String, val keyID: String, val publicKey: PublicKey)

    /** userID -> empId of the users this service knows. */
    val users = ConcurrentHashMap<String, String>()
    /** Authenticator AAIDs the service offers and accepts. */
    var acceptedAaids = listOf("0000#0002", "0000#0004", "0000#0008")
    val rejectUserIds = mutableListOf<String>()
    /** Facet IDs (android:apk-key-hash:...) of the apps allowed to use the service. */
    val trustedFacetIds = mutableListOf<String>()
    val registrations = ConcurrentHashMap<String, Registration>()
    /** Login tokens handed out by a successful 005, for the groupware login to check. */
    val loginTokens = ConcurrentHashMap<String, String>()
    /** Paths in the order they were called. */
    val calls = java.util.Collections.synchronizedList(mutableListOf<String>())

    /** Users whose PC login the phone approved (a 005 with reqType "PC"). */
    val approvedPcLogins = java.util.Collections.synchronizedList(mutableListOf<String>())

    /** Open challenge tokens -> userID (a PC login may wait while the phone registers). */
    private val challenges = ConcurrentHashMap<String, String>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val port: Int get() = server.address.port

    fun start(): FidoServer {
        server.createContext(PATH) { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /**
     * A PC login waiting for the phone: the challenge token and facet URL that the push to the
     * phone carries.
     */
    fun requestPcLogin(userID: String): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        challenges[token] = userID
        return token to "http://" + server.address.hostString + ":" + port + FACET_PATH
    }

    private fun key(userID: String, deviceID: String, aaID: String) = "$userID|$deviceID|$aaID"

    fun registrationsOf(userID: String): List<Registration> = registrations.values.filter { it.userID == userID }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        calls.add(path)
        val reply = try {
            val body = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            when (path.removePrefix(PATH)) {
                "IF_HAPP_FIDO_001_reqRegister", "IF_HAPP_FIDO_004_reqAuthentication" -> challenge(exchange, body)
                "IF_HAPP_FIDO_facetList" -> facets(body)
                "IF_HAPP_FIDO_002_reqRegisterResponse" -> registerResponse(body)
                "IF_HAPP_FIDO_005_reqAuthenticationResponse" -> authenticationResponse(body)
                "IF_HAPP_FIDO_006_reqDeregister" -> deregister(body)
                "IF_HAPP_FIDO_009_getAuthenticators" -> authenticators(body)
                else -> null
            }
        } catch (e: Exception) {
            failure("bad request: $e")
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JsonObject().apply { addProperty("result", "0"); addProperty("resultMsg", "success") }

    private fun failure(msg: String) = JsonObject().apply { addProperty("result", "1"); addProperty("resultMsg", msg) }

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun strings(list: List<String>) = JsonArray().apply { list.forEach { add(it) } }

    /** 001 / 004: a fresh challenge token, the facet list URL and the policy. */
    private fun challenge(exchange: HttpExchange, body: JsonObject): JsonObject {
        val userID = body.str("userID")
        if (!users.containsKey(userID)) return failure("unknown user $userID")
        val token = UUID.randomUUID().toString()
        challenges[token] = userID
        return ok().apply {
            addProperty("appID", "http://" + exchange.requestHeaders.getFirst("Host") + FACET_PATH)
            addProperty("token", token)
            addProperty("loginIdType", "ID")
            add("policy", JsonObject().apply {
                add("accepted", JsonArray().apply { add(JsonObject().apply { add("aaIDs", strings(acceptedAaids)) }) })
                add("disallowed", JsonArray().apply {
                    add(JsonObject().apply { add("rejectUserIds", strings(rejectUserIds)) })
                    add(JsonObject().apply { add("rejectUUIDs", JsonArray()) })
                })
            })
        }
    }

    private fun facets(body: JsonObject): JsonObject {
        if (challenges[body.str("token")] != body.str("userID")) return failure("invalid token")
        return ok().apply {
            add("trustedFacets", JsonObject().apply {
                addProperty("version", "1.0")
                add("ids", strings(trustedFacetIds))
            })
        }
    }

    private fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun decodeData(hex: String): JsonObject = JsonParser.parseString(String(hexBytes(hex), Charsets.UTF_8)).asJsonObject

    private fun verify(key: PublicKey, signed: String, signHex: String): Boolean {
        if (signHex.isEmpty()) return false
        val s = Signature.getInstance("SHA256withRSA")
        s.initVerify(key)
        s.update(signed.toByteArray())
        return s.verify(hexBytes(signHex))
    }

    /** 002: stores the new authenticator once its signature checks with the key it carries. */
    private fun registerResponse(body: JsonObject): JsonObject {
        val d = decodeData(body.str("data"))
        val userID = d.str("userID")
        if (challenges[d.str("token")] != userID) return failure("invalid token")
        if (d.str("aaID") !in acceptedAaids) return failure("authenticator not accepted")
        val (modulus, exponent) = d.str("publicKey").split(";")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(modulus), BigInteger(exponent)))
        val signed = listOf("userID", "aaID", "appID", "facetID", "keyID", "publicKey", "deviceID", "token").joinToString("") { d.str(it) }
        if (!verify(publicKey, signed, body.str("signData"))) return failure("signature check failed")
        registrations[key(userID, d.str("deviceID"), d.str("aaID"))] =
            Registration(userID, d.str("deviceID"), d.str("aaID"), d.str("keyID"), publicKey)
        challenges.remove(d.str("token"))
        return ok()
    }

    /** 005: checks the signature with the registered key and hands out a login token. */
    private fun authenticationResponse(body: JsonObject): JsonObject {
        val d = decodeData(body.str("data"))
        val userID = d.str("userID")
        if (challenges[d.str("token")] != userID) return failure("invalid token")
        val registration = registrations[key(userID, d.str("deviceID"), d.str("aaID"))]
            ?: return failure("authenticator not registered")
        if (registration.keyID != d.str("keyID")) return failure("unknown key")
        val signed = listOf("userID", "aaID", "appID", "facetID", "keyID", "deviceID", "token").joinToString("") { d.str(it) }
        if (!verify(registration.publicKey, signed, body.str("signData"))) return failure("signature check failed")
        challenges.remove(d.str("token"))
        if (body.str("reqType") == "PC") approvedPcLogins.add(userID)
        val loginToken = UUID.randomUUID().toString()
        loginTokens[loginToken] = userID
        return ok().apply { addProperty("token", loginToken) }
    }

    /** 006: removes a registration; the token is the one the preceding 005 handed out. */
    private fun deregister(body: JsonObject): JsonObject {
        val userID = body.str("userID")
        if (loginTokens[body.str("token")] != userID) return failure("invalid token")
        val authenticator = body.getAsJsonObject("authenticator") ?: return failure("no authenticator")
        registrations.remove(key(userID, authenticator.str("deviceID"), authenticator.str("aaID")))
            ?: return failure("authenticator not registered")
        return ok()
    }

    /** 009: the registrations of the employee on this device, and the AAIDs offered. */
    private fun authenticators(body: JsonObject): JsonObject {
        val empId = body.str("empId")
        val userIDs = users.filterValues { it == empId }.keys
        if (userIDs.isEmpty()) return failure("unknown employee $empId")
        val list = registrations.values.filter { it.userID in userIDs && it.deviceID == body.str("deviceID") }
        return ok().apply {
            add("authenticators", JsonArray().apply {
                list.forEach { r -> add(JsonObject().apply { addProperty("keyID", r.keyID); addProperty("aaID", r.aaID) }) }
            })
            add("fidoAAIDs", strings(acceptedAaids))
        }
    }

    override fun toString() = Gson().toJson(mapOf("port" to port, "registrations" to registrations.keys))
}
