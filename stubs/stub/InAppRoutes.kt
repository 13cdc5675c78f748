// Stand-in for the engagement backend's in-app endpoints, added to an EngagementBackend with
// addInAppRoutes(). Per app: the meta endpoint answers with the campaigns and settings a test set
// (setInAppMeta) and records each meta request; the frequency-data endpoint records the device-level
// frequency data the SDK posts. Authenticated like the backend's other SDK routes.
package stub

import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One app's in-app state. */
class InAppState {
    /** The meta response: campaigns, sync interval, delay between in-apps, frequency-capping settings. */
    @Volatile
    var meta: String = """{"campaigns": [], "min_delay_btw_inapps": 900}"""
    val metaRequests = CopyOnWriteArrayList<JsonObject>()
    val frequencyData = CopyOnWriteArrayList<JsonObject>()
}

private val inAppStates = ConcurrentHashMap<EngagementBackend.App, InAppState>()

fun EngagementBackend.inApp(appId: String): InAppState = inAppStates.getOrPut(app(appId)) { InAppState() }

fun EngagementBackend.setInAppMeta(appId: String, metaJson: String) {
    inApp(appId).meta = metaJson
}

fun EngagementBackend.addInAppRoutes() {
    routes["v1/inapp/meta"] = EngagementBackend.Route(true) { call ->
        val state = inAppStates.getOrPut(call.app) { InAppState() }
        state.metaRequests.add(call.json())
        EngagementBackend.Reply(200, state.meta)
    }
    routes["v1/inapp/frequency-data"] = EngagementBackend.Route(true) { call ->
        inAppStates.getOrPut(call.app) { InAppState() }.frequencyData.add(call.json())
        EngagementBackend.Reply(200, """{"status":"success"}""")
    }
}
