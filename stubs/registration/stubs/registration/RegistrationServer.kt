/*
 * Stand-in for the registration API behind TMApiService (the service a would-be driver applies through): an okhttp3
 * MockWebServer on 127.0.0.1 whose Dispatcher keeps candidates, their photos and the referral codes in memory. The
 * settings, car colours, attributes, photo views and referral codes come from stubs/registration/seed.json. A created
 * candidate gets an id, a token and the state "new"; the operator's decisions are decide() and delete(). Refusals
 * answer {"errors":[{"detail": ...}]}.
 */
package stubs.registration

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID

class RegistrationServer(seedFile: File = File("stubs/registration/seed.json")) : Dispatcher() {
    /** What the seed file holds; a change to it counts from the next request. */
    val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private var server: MockWebServer? = null
    private var lastId = 0

    /** Candidates by id, as the API gives them: id, type, "attributes" (their fields, token, state) and "relationships". */
    val candidates = LinkedHashMap<Int, JsonObject>()

    /** Photos by candidate id, then by photo view id. */
    val photos = HashMap<Int, MutableMap<Int, ByteArray>>()

    /** Listens on a free port and gives the base URL; what it holds outlives stop() and a new start. */
    fun start(): String {
        server = MockWebServer().apply {
            dispatcher = this@RegistrationServer
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        return server!!.url("/").toString()
    }

    fun stop() {
        server?.shutdown()
    }

    /** The operator's decision: "rejected" with a reason, or "confirmed" with the driver's login. */
    @Synchronized
    fun decide(id: Int, state: String, reason: String = "", driverId: String = "") {
        fields(candidates.getValue(id)).apply {
            addProperty("state", state)
            addProperty("rejection_reason", reason)
            addProperty("driver_id", driverId)
        }
    }

    @Synchronized
    fun delete(id: Int) {
        candidates.remove(id)
        photos.remove(id)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        val token = request.getHeader("Authorization")
        return when ("${request.method} ${path.first()}") {
            "GET settings" -> ok(seed["settings"])
            "GET colors" -> ok(seed["colors"])
            "GET attributes" -> ok(seed["attributes"])
            "GET photo-views" -> ok(seed["photo_views"])
            "GET referral-codes" -> referralCode(path.last())
            "POST candidates" -> create(body(request))
            "GET candidates" -> candidate(token, path.last().toIntOrNull())
            "POST candidate-photos" -> photo(token, body(request))
            else -> refuse(404, "No such resource")
        }
    }

    /** A new candidate, or a known one applying again (its id among the fields): state "new" either way. */
    private fun create(data: JsonObject): MockResponse {
        val fields = data.getAsJsonObject("attributes") ?: return refuse(400, "No candidate fields")
        val id = fields["id"]?.asInt ?: 0
        val known = candidates[id]
        if (id != 0 && known == null) return refuse(404, "Candidate not found")
        val phone = fields["phone"]?.asString
        if (phone != null && candidates.any { (other, it) -> other != id && fields(it)["phone"]?.asString == phone }) {
            return refuse(422, "This phone number is already registered, choose another one")
        }
        val newId = if (known != null) id else ++lastId
        fields.addProperty("id", newId)
        fields.addProperty("token", known?.let { fields(it)["token"].asString } ?: UUID.randomUUID().toString())
        fields.addProperty("state", "new")
        fields.addProperty("rejection_reason", "")
        val candidate = JsonObject().apply {
            addProperty("id", newId)
            addProperty("type", "candidates")
            add("attributes", fields)
            add("relationships", data["relationships"] ?: JsonObject())
        }
        candidates[newId] = candidate
        return ok(candidate)
    }

    private fun candidate(token: String?, id: Int?): MockResponse {
        val candidate = candidates[id] ?: return refuse(404, "Candidate not found")
        return if (fields(candidate)["token"].asString == token) ok(candidate) else refuse(401, "Not authorized")
    }

    private fun photo(token: String?, data: JsonObject): MockResponse {
        val id = candidates.entries.firstOrNull { fields(it.value)["token"].asString == token }?.key
                ?: return refuse(401, "Not authorized")
        val view = data.getAsJsonObject("relationships")?.getAsJsonObject("photo_view")?.getAsJsonObject("data")?.get("id")?.asInt
        if (seed.getAsJsonArray("photo_views").none { it.asJsonObject["id"].asInt == view }) return refuse(422, "Unknown photo view")
        val photo = data.getAsJsonObject("attributes")?.get("photo")?.asString ?: return refuse(422, "No photo")
        photos.getOrPut(id) { HashMap() }[view!!] = Base64.getMimeDecoder().decode(photo)
        return ok(data)
    }

    /** A seeded code is valid; a master code is answered 202 with the code itself as the message. */
    private fun referralCode(code: String): MockResponse {
        val known = (seed["referral_codes"] as JsonArray).map { it.asJsonObject }
                .firstOrNull { it["code"].asString.equals(code, ignoreCase = true) } ?: return refuse(404, "Unknown referral code")
        val master = known["master"]?.asBoolean == true
        return ok(JsonObject().apply {
            addProperty("type", "referral_codes")
            add("attributes", JsonObject().apply { addProperty("message", if (master) code else "") })
        }, if (master) 202 else 200)
    }

    private fun fields(candidate: JsonObject): JsonObject = candidate.getAsJsonObject("attributes")

    private fun body(request: RecordedRequest): JsonObject =
            JsonParser.parseString(request.body.readUtf8()).asJsonObject.getAsJsonObject("data")

    private fun ok(data: JsonElement?, code: Int = 200) = json(code, JsonObject().apply { add("data", data) })

    private fun refuse(code: Int, detail: String) = json(code, JsonObject().apply {
        add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("detail", detail) }) })
    })

    private fun json(code: Int, body: JsonObject) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
