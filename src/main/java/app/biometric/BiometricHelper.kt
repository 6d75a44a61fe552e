package app.biometric

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.id123.professionalid.R

/**
 * Unlocks the app with the device's own lock: biometrics or the device PIN, through the system
 * prompt. The outcome reaches the listener.
 */
class BiometricHelper(
    private val context: Context,
    private val activity: FragmentActivity,
    private val listener: BiometricListener
) {

    interface BiometricListener {
        fun onBiometricSucceeded()
        fun onBiometricError(errorCode: Int, error: String)
        fun onBiometricFailed()
    }

    private val authenticators =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    private var prompt: BiometricPrompt? = null

    /** True when the device has a lock (biometric or PIN) that can unlock the app. */
    fun isAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    val isEnabled: Boolean
        get() = isAvailable()

    /** Prepares the system prompt; its outcome goes to the listener. */
    fun setUp() {
        prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    listener.onBiometricSucceeded()

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    listener.onBiometricError(errorCode, errString.toString())

                override fun onAuthenticationFailed() = listener.onBiometricFailed()
            })
    }

    /** Shows the system prompt. */
    fun authenticate() {
        if (prompt == null) setUp()
        prompt!!.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.app_name))
                .setAllowedAuthenticators(authenticators)
                .build()
        )
    }

    fun startAuthentication() = authenticate()
}
