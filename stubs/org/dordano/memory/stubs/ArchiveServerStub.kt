/*
 * Stand-in for the Archive server (stubs/: compiled with the tests, never part of the app). It
 * serves the endpoints ArchiveApi calls on the loopback host and port of the manifest's
 * archive.origin, keeps accounts, passkey ids, sessions and messages in memory, and checks no
 * passkey signature or attestation: a credential counts when its clientDataJSON carries the open
 * challenge and, for sign-in, its id is one of the user's passkeys.
 */
package org.dordano.memory.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class ArchiveServerStub(origin: String, invitations: Collection<String>) {
    private class Failure(val status: Int, message: String) : Exception(message)
    private class Challenge(val operation: String, val value: String, val username: String, val invitation: String?)

    private val host = URI(origin).host
    private val invitations = invitations.toMutableSet()
    private val passkeys = mutableMapOf<String, MutableSet<String>>()
    private val sessions = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val messages = mutableMapOf<String, MutableMap<List<Any>, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(host, URI(origin).port), 0)

    init {
        server.createContext("/") { exchange ->
            val (status, reply) = try {
                synchronized(this) { 200 to handle(exchange) }
            } catch (e: Failure) {
                e.status to JSONObject().put("error", e.message)
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): JSONObject {
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val cookie = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("__Host-archive=", "")
        val account by lazy { sessions[cookie] ?: throw Failure(401, "Please sign in again.") }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/auth/register/start" -> {
                val username = body.getString("username")
                val invitation = body.getString("inviteCode")
                if (invitation !in invitations) throw Failure(403, "This invitation code is not valid.")
                if (username.isEmpty() || username in passkeys) throw Failure(409, "This username is taken.")
                challenge(Challenge("register", random(), username, invitation))
            }
            "POST /api/auth/login/start" -> {
                val username = body.getString("username")
                if (username !in passkeys) throw Failure(404, "No account has this username.")
                challenge(Challenge("login", random(), username, null))
            }
            "POST /api/auth/passkey/start" -> challenge(Challenge("passkey", random(), account, null))
            "POST /api/auth/register/finish" -> finish(body, "register").let { (challenge, id) ->
                if (challenge.invitation !in invitations) throw Failure(403, "This invitation code is not valid.")
                if (challenge.username in passkeys) throw Failure(409, "This username is taken.")
                invitations -= challenge.invitation!!
                passkeys[challenge.username] = mutableSetOf(id)
                openSession(exchange, challenge.username)
            }
            "POST /api/auth/login/finish" -> finish(body, "login").let { (challenge, id) ->
                if (id !in passkeys.getValue(challenge.username)) throw Failure(403, "This passkey is not registered for this account.")
                openSession(exchange, challenge.username)
            }
            "POST /api/auth/passkey/finish" -> finish(body, "passkey").let { (challenge, id) ->
                if (challenge.username != account) throw Failure(403, "This passkey request belongs to another account.")
                passkeys.getValue(account) += id
                JSONObject().put("username", account)
            }
            "GET /api/me" -> JSONObject().put("username", account)
            "POST /api/auth/logout" -> JSONObject().also { account; sessions -= cookie!! }
            "POST /api/sms/import" -> {
                val stored = messages.getOrPut(account) { mutableMapOf() }
                val batch = body.getJSONArray("messages")
                val new = List(batch.length()) { batch.getJSONObject(it) }.count { message ->
                    val key = listOf("address", "body", "timestampMs", "direction").map { message.get(it) }
                    stored.putIfAbsent(key, message) == null
                }
                JSONObject().put("imported", new)
            }
            "GET /api/sms/search" -> {
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("q=") }
                    ?.let { URLDecoder.decode(it.substring(2), "UTF-8").trim() }.orEmpty()
                val found = messages[account].orEmpty().values
                    .filter { it.getString("address").contains(query, true) || it.getString("body").contains(query, true) }
                    .sortedByDescending { it.getLong("timestampMs") }
                JSONObject().put("messages", JSONArray(found))
            }
            else -> throw Failure(404, "There is no such page.")
        }
    }

    private fun challenge(challenge: Challenge): JSONObject {
        val id = random()
        challenges[id] = challenge
        val options = JSONObject().put("challenge", challenge.value).put("timeout", 60_000)
        val keys = JSONArray(passkeys[challenge.username].orEmpty().map { JSONObject().put("type", "public-key").put("id", it) })
        if (challenge.operation == "login") {
            options.put("rpId", host).put("allowCredentials", keys).put("userVerification", "required")
        } else {
            val userId = Base64.getUrlEncoder().withoutPadding().encodeToString(challenge.username.toByteArray())
            options.put("rp", JSONObject().put("id", host).put("name", "Archive"))
                .put("user", JSONObject().put("id", userId).put("name", challenge.username).put("displayName", challenge.username))
                .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
                .put("excludeCredentials", keys)
        }
        return JSONObject().put("challengeId", id).put("publicKey", options)
    }

    /** Uses up the open challenge the credential answers, and returns it with the credential's id. */
    private fun finish(body: JSONObject, operation: String): Pair<Challenge, String> {
        val challenge = challenges[body.getString("challengeId")]?.takeIf { it.operation == operation }
            ?: throw Failure(400, "This sign-in request has expired or was already used.")
        challenges -= body.getString("challengeId")
        val credential = body.getJSONObject("credential")
        val clientData = JSONObject(Base64.getUrlDecoder().decode(credential.getJSONObject("response").getString("clientDataJSON")).decodeToString())
        if (clientData.getString("challenge") != challenge.value) throw Failure(400, "The passkey answered another request.")
        return challenge to credential.getString("id")
    }

    private fun openSession(exchange: HttpExchange, username: String): JSONObject {
        val session = random()
        sessions[session] = username
        exchange.responseHeaders.add("Set-Cookie", "__Host-archive=$session; Path=/; Secure; HttpOnly")
        return JSONObject().put("username", username)
    }

    private fun random(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
}
