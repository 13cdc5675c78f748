// Stand-in for the engagement backend's cards endpoints, added to an EngagementBackend. Per app it
// serves the cards, categories and sync intervals a test or example gives it (v1/cards/get), keeps
// the cards a user deleted out of that user's syncs and reports them as deleted
// (v1/cards/user/delete), and records the stats the SDK posts (v1/cards/user).
package stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CardsRoutes(private val backend: EngagementBackend) {

    class AppCards {
        /** Card objects as the backend sends them, in order. */
        val cards = CopyOnWriteArrayList<JsonObject>()

        @Volatile
        var categories: List<String> = emptyList()

        /** `{"app_open", "app_inbox", "pull_to_refresh", "user_activity"}` in seconds; null sends none. */
        @Volatile
        var syncIntervals: JsonObject? = null

        @Volatile
        var showAllTab: Boolean = false

        /** Card ids deleted by each user (the SDK's unique id). */
        val deleted = ConcurrentHashMap<String, MutableSet<String>>()

        val syncRequests = CopyOnWriteArrayList<JsonObject>()
        val stats = CopyOnWriteArrayList<JsonObject>()
    }

    private val apps = ConcurrentHashMap<EngagementBackend.App, AppCards>()

    init {
        backend.routes["v1/cards/get"] = EngagementBackend.Route(true) { call -> sync(cards(call.app), call.json()) }
        backend.routes["v1/cards/user/delete"] = EngagementBackend.Route(true) { call ->
            val app = cards(call.app)
            call.json()["data"]!!.jsonArray.forEach { entry ->
                val cardIds = entry.jsonObject["card_ids"]!!.jsonArray.map { it.jsonPrimitive.content }
                entry.jsonObject["unique_ids"]!!.jsonArray.forEach { user ->
                    app.deleted.getOrPut(user.jsonPrimitive.content) { ConcurrentHashMap.newKeySet() }.addAll(cardIds)
                }
            }
            EngagementBackend.Reply(200, """{"status":"success"}""")
        }
        backend.routes["v1/cards/user"] = EngagementBackend.Route(true) { call ->
            cards(call.app).stats.add(call.json())
            EngagementBackend.Reply(200, """{"status":"success"}""")
        }
    }

    fun cards(appId: String): AppCards = cards(backend.app(appId))

    private fun cards(app: EngagementBackend.App): AppCards = apps.getOrPut(app) { AppCards() }

    /** The user's cards; the ids the SDK holds that are no longer served to it are reported deleted. */
    private fun sync(app: AppCards, request: JsonObject): EngagementBackend.Reply {
        app.syncRequests.add(request)
        val deletedByUser = app.deleted[request["unique_id"]!!.jsonPrimitive.content].orEmpty()
        val served = app.cards.filter { it["id"]!!.jsonPrimitive.content !in deletedByUser }
        val servedIds = served.map { it["id"]!!.jsonPrimitive.content }.toSet()
        val held = request["prev_sync_card_ids"]!!.jsonArray.map { it.jsonPrimitive.content }
        val data = buildJsonObject {
            put("card_categories", JsonArray(app.categories.map { JsonPrimitive(it) }))
            app.syncIntervals?.let { put("sync_intervals", it) }
            put("deleted_card_ids", JsonArray(held.filter { it !in servedIds }.distinct().map { JsonPrimitive(it) }))
            put("cards", JsonArray(served))
            put("show_all_tab", app.showAllTab)
        }
        return EngagementBackend.Reply(200, Json.encodeToString(JsonObject.serializer(), buildJsonObject { put("data", data) }))
    }
}

fun EngagementBackend.addCardRoutes(): CardsRoutes = CardsRoutes(this)
