// Stand-in for Google's sign-in service: a Robolectric shadow of the platform CredentialManager
// (listed in robolectric.properties) that answers with a Google ID token made for the requested
// server client id, or with a cancellation when a run sets `cancel`. Not Google's code.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

private const val GOOGLE_ID = "com.google.android.libraries.identity.googleid."

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        signal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val clientId = request.credentialOptions
            .firstNotNullOf { it.credentialRetrievalData.getString(GOOGLE_ID + "BUNDLE_KEY_SERVER_CLIENT_ID") }
        executor.execute {
            if (cancel) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled"))
            } else {
                val data = Bundle()
                data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", "user@example.com")
                data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", idTokenFor(clientId))
                callback.onResult(GetCredentialResponse(Credential(GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data)))
            }
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var cancel = false

        fun idTokenFor(clientId: String) = "id-token.$clientId.user@example.com"
    }
}
