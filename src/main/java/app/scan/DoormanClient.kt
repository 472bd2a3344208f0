/*
 * Packs connection settings and a map of service names to versions into an Intent and queues it as
 * work for DoormanService. It also keeps the most recently built client in a shared static field.
 * Callers add ResultListener objects to listeners and get results through notifyListeners.
 */
package app.scan

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.telteno.doorman.DoormanService

class DoormanClient(
    private val context: Context,
    private val services: HashMap<String, Int>,
    private val doormanUrl: String,
    private val userAgent: String,
    private val simpleUsername: String,
    private val simplePassword: String
) {
    init {
        // Each construction overwrites instance, so only the latest client is reachable there.
        DoormanClient.instance = this
    }

    @JvmField val listeners: MutableList<ResultListener> = ArrayList()

    fun notifyListeners(result: String?) {
        for (l in listeners) {
            l.onResult(result)
        }
    }

    fun fetchServiceInformation() {
        val intent = Intent(context, DoormanService::class.java)
        intent.action = "action_get_service_information"
        intent.putExtra("key_doorman_url", doormanUrl)
        intent.putExtra("key_simple_username", simpleUsername)
        intent.putExtra("key_simple_password", simplePassword)
        intent.putExtra("key_user_agent", userAgent)
        // Keys and values come from one unmodified map, so index i of names matches index i of
        // versions.
        val names = services.keys.toTypedArray()
        val versions = services.values.toIntArray()
        intent.putExtra("key_service_names", names)
        intent.putExtra("key_service_versions", versions)
        JobIntentService.enqueueWork(context, DoormanService::class.java, 9000, intent)
    }

    companion object {
        @JvmField var instance: DoormanClient? = null
        @JvmField var defaultRegistry: CcrClient? = null
    }
}
