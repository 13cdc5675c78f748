// Stand-in routes of the engagement backend for the campaigns core module: the universal link click
// tracking request (path `v1/campaigns/ulink/click`). It records
// each click the SDK posts per app, after checking that the click carries its campaign info and the
// same request id in header and payload; a test can queue failing answers (a status code each) that
// the next requests get instead.
package stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** One app's universal link clicks: those recorded, and the failing answers still to give. */
class UniversalLinkClicks {
    val received = CopyOnWriteArrayList<JsonObject>()
    val failures = ConcurrentLinkedQueue<Int>()
}

private val clicksByApp = ConcurrentHashMap<EngagementBackend.App, UniversalLinkClicks>()

fun EngagementBackend.universalLinkClicks(appId: String): UniversalLinkClicks =
    clicksByApp.getOrPut(app(appId)) { UniversalLinkClicks() }

fun EngagementBackend.addCampaignRoutes() {
    routes["v1/campaigns/ulink/click"] = EngagementBackend.Route(true) { call ->
        val clicks = clicksByApp.getOrPut(call.app) { UniversalLinkClicks() }
        val failure = clicks.failures.poll()
        val body = call.json()
        val requestId = body["meta_data"]?.jsonObject?.get("request_id")?.jsonPrimitive?.content
        val campaignInfo = body["tracking_data"]?.jsonObject?.get("moeq")?.jsonPrimitive?.content
        val headerRequestId = call.headers.entries.firstOrNull { it.key.equals("MOE-REQUEST-ID", true) }?.value
        when {
            failure != null -> EngagementBackend.Reply(failure, """{"message":"Failing as asked"}""")
            campaignInfo.isNullOrBlank() || requestId == null || requestId != headerRequestId ->
                EngagementBackend.Reply(400, """{"message":"Invalid click"}""")
            else -> {
                clicks.received.add(body)
                EngagementBackend.Reply(200, """{"status":"success"}""")
            }
        }
    }
}
