// Stand-in for Firebase's token service (FirebaseInstanceId), which can't be reached from a test
// run: a Robolectric shadow that hands out this device's FCM token from here instead of asking
// Google's servers. newToken() replaces it, as the service does when it refreshes a token (the run
// then plays the service's part by calling onNewToken with it).
package stubs.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.util.UUID

@Implements(FirebaseInstanceId::class)
class FirebaseTokenStandIn {

    @Implementation
    fun getInstanceId(): Task<InstanceIdResult> {
        val current = token
        val result = object : InstanceIdResult {
            override fun getId(): String = FirebaseTokenStandIn.id
            override fun getToken(): String = current
        }
        return Tasks.forResult(result)
    }

    @Implementation
    fun getId(): String = id

    companion object {
        /** The instance id, fixed for the run. */
        val id: String = UUID.randomUUID().toString().replace("-", "").substring(0, 22)

        /** The token the service currently holds for this app instance. */
        @Volatile
        var token: String = issue()
            private set

        private var instance: FirebaseInstanceId? = null

        private fun issue() = id + ":APA91b" + UUID.randomUUID().toString().replace("-", "")

        /** The service refreshes the token; returns the new one. */
        fun newToken(): String {
            token = issue()
            return token
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseInstanceId {
            return instance ?: Shadow.newInstanceOf(FirebaseInstanceId::class.java).also { instance = it }
        }
    }
}
