/*
 * Runs a four-slot PIN pad with two modes. When secure prefs hold KEY_IS_LOCKED as IS_LOCKED it
 * unlocks by matching the stored PASS_CODE; otherwise it sets a new PIN by asking for it twice.
 * appendDigit fills digit1 to digit4 in order and deleteLastDigit empties them from the end, each
 * redrawing the bullets; the fourth digit schedules processPasscode, which decides and then resets
 * every slot. Biometric unlock goes through BiometricHelper, after setupKeyStore has checked
 * availability and made an AndroidKeyStore AES key. Forgot-PIN hands logout to LogoutCallback, and
 * logout events arrive over the bus only between onResume and onPause.
 */
package com.dorbedex.dorbedex

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.account.EventBus
import app.account.ProgressListener
import app.analytics.AnalyticsTracker
import app.prefs.SecurePreferences
import app.settings.SettingsFragment
import app.util.ActionType
import app.util.AppDialogs
import app.util.AppState
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.LoadingDialog
import com.dorbedex.dorbedex.AppState as MainApplication
import addphone.ApiError
import addphone.LogoutResponse
import addphone.SessionApiClient
import com.animation.CircleRippleLayout
import io.id123.professionalid.R
import logging.Logger
import com.squareup.otto.Subscribe
import app.biometric.BiometricHelper
import java.security.KeyStore
import java.security.KeyStoreException
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

class PassCodeActivity : AppCompatActivity(), BiometricHelper.BiometricListener, View.OnClickListener, ProgressListener {
    private lateinit var textFourDigitPassCode: TextView
    private lateinit var textViewEnterFourDigit: TextView
    private lateinit var mTextViewForgotPin: TextView
    private lateinit var imageCrossButton: TextView
    private lateinit var imageBackButton: TextView
    private lateinit var tvOne: TextView
    private lateinit var tvTwo: TextView
    private lateinit var tvThree: TextView
    private lateinit var tvFour: TextView
    private lateinit var tvFive: TextView
    private lateinit var tvSix: TextView
    private lateinit var tvSeven: TextView
    private lateinit var tvEight: TextView
    private lateinit var tvNine: TextView
    private lateinit var tvZero: TextView
    /**
     * Bullets show progress: blue for a filled slot, white for an empty one.
     */
    private lateinit var imageBulletOne: ImageView
    private lateinit var imageBulletTwo: ImageView
    private lateinit var imageBulletThree: ImageView
    private lateinit var imageBulletFour: ImageView
    private lateinit var textOne: CircleRippleLayout
    private lateinit var textTwo: CircleRippleLayout
    private lateinit var textThree: CircleRippleLayout
    private lateinit var textFour: CircleRippleLayout
    private lateinit var textFive: CircleRippleLayout
    private lateinit var textSix: CircleRippleLayout
    private lateinit var textSeven: CircleRippleLayout
    private lateinit var textEight: CircleRippleLayout
    private lateinit var textNine: CircleRippleLayout
    private lateinit var textZero: CircleRippleLayout
    private lateinit var imageFingerPrint: CircleRippleLayout
    private lateinit var linearLayoutFinger: LinearLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Each slot holds the word handleClick passes for a key, such as "First" for 1 or "Zero" for
     * 0, not the digit itself, and an empty string means unfilled. Entering 1, 2, 3, 0 leaves the
     * slots as First, Second, Third and Zero, so the PIN string that is compared and stored is
     * "FirstSecondThirdZero".
     */
    private var digit1: String = ""
    private var digit2: String = ""
    private var digit3: String = ""
    private var digit4: String = ""
    /**
     * In set-PIN mode this holds the first entry until the confirming entry is compared against
     * it. A failed confirmation keeps it, so the user retries only the confirmation.
     */
    private var confirmPin: String = ""
    private lateinit var mKeyStore: KeyStore
    private lateinit var mKeyGenerator: KeyGenerator
    private lateinit var defaultPrefs: SharedPreferences
    private lateinit var cipher: Cipher
    /**
     * Set only in setupKeyStore. When true, a fingerprint tap shows a register-fingerprint
     * snackbar instead of the prompt.
     */
    private var needsFingerprintRegistration = false
    private lateinit var mProgressDialogBox: LoadingDialog
    /**
     * Built on first use, with the activity filling all three constructor arguments.
     */
    private val biometricHelper: BiometricHelper by lazy {
        BiometricHelper(this, this, this)
    }

    /**
     * Internal so that LogoutCallback can add device-id and status to the same map before logging
     * it. Entries stay in the map between events, and each put overwrites its key.
     */
    internal val successParams = HashMap<String, Any>()
    internal val failureParams = HashMap<String, Any>()
    /**
     * Secure store for KEY_IS_LOCKED, PASS_CODE and SUCCESS_DASHBOARD. It is internal so that
     * LogoutCallback can pass it to AppUtils.logoutSuccess.
     */
    internal var prefs = SecurePreferences()
    private var sessionApiClient = SessionApiClient()

    companion object {
        private val TAG = PassCodeActivity::class.java.simpleName
        private var activityClassName = "com.dorbedex.dorbedex.PassCodeActivity1"
        // Shared by every instance: onResume sets it and onPause clears it, so it reflects the
        // instance that last changed state. isResumed and isPassCodeShowing both read it.
        private var resumed = false

        fun isResumed(): Boolean {
            return resumed
        }

        fun isPassCodeShowing(): Boolean = resumed
    }

    /**
     * Needs bindViews to have run first, since it may change linearLayoutFinger. A missing
     * KeyStore or KeyGenerator throws, which onCreate catches and logs, and everything after that
     * point is skipped. A cipher failure is only logged, and setup goes on.
     */
    private fun setupKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: Exception) {
            throw RuntimeException("Failed to get an instance of KeyGenerator", e)
        }
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_GCM + "/"
                            + KeyProperties.ENCRYPTION_PADDING_NONE)
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_GCM + "/"
                            + KeyProperties.ENCRYPTION_PADDING_NONE)
        } catch (e: Exception) {
            Logger.log(e.message)
        }
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val keyguardManager: KeyguardManager = getSystemService(KeyguardManager::class.java)


        // On API 24 and up, the fingerprint row is hidden when biometrics are unavailable and
        // shown only in unlock mode; otherwise its visibility is left as it was.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (!biometricHelper.isAvailable()) {
                linearLayoutFinger.visibility = View.GONE
            } else {
                if (prefs.getString2(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)) {
                    linearLayoutFinger.visibility = View.VISIBLE
                }
            }
        }

        // Decides needsFingerprintRegistration. With no secure lock screen it is true on API 24
        // and up and false below. With a secure lock screen but no biometrics it is true on API 24
        // and up and left unchanged below. With both, it is false, the key "default_key" is
        // created and the row is shown in unlock mode.
        if (!keyguardManager.isKeyguardSecure) {
            needsFingerprintRegistration = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N

        } else {
            if (!biometricHelper.isAvailable()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    needsFingerprintRegistration = true
            } else {
                needsFingerprintRegistration = false
                createKey("default_key")
                if (prefs.getString2(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)) {
                    linearLayoutFinger.visibility = View.VISIBLE
                }
            }

        }

    }

    /**
     * Looks up every view and labels the digit keys; onCreate calls it before anything else
     * touches the views.
     */
    private fun bindViews() {
        textFourDigitPassCode = findViewById(R.id.four_digit_passcode)
        mTextViewForgotPin = findViewById(R.id.forgot_pin_text)
        textViewEnterFourDigit = findViewById(R.id.enter_4_digit)
        imageBulletOne = findViewById(R.id.bullet_one)
        imageBulletTwo = findViewById(R.id.bullet_two)
        imageBulletThree = findViewById(R.id.bullet_three)
        imageBulletFour = findViewById(R.id.bullet_four)
        textOne = findViewById(R.id.one)
        textTwo = findViewById(R.id.two)
        textThree = findViewById(R.id.three)
        textFour = findViewById(R.id.four)
        textFive = findViewById(R.id.five)
        textSix = findViewById(R.id.six)
        textSeven = findViewById(R.id.seven)
        textEight = findViewById(R.id.eight)
        textNine = findViewById(R.id.nine)
        textZero = findViewById(R.id.zero)
        imageCrossButton = findViewById(R.id.cross_button)
        AppUtils.setAccessibilityDescription(imageCrossButton, getString(R.string.id123_delete) + getString(R.string.button))
        imageBackButton = findViewById(R.id.back_button)
        AppUtils.setAccessibilityDescription(imageBackButton, getString(R.string.cancel) + getString(R.string.button))
        imageFingerPrint = findViewById(R.id.finger_print_image)
        linearLayoutFinger = findViewById(R.id.linear_finger)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        tvOne = findViewById(R.id.tv_one)
        tvTwo = findViewById(R.id.tv_two)
        tvThree = findViewById(R.id.tv_three)
        tvFour = findViewById(R.id.tv_four)
        tvFive = findViewById(R.id.tv_five)
        tvSix = findViewById(R.id.tv_six)
        tvSeven = findViewById(R.id.tv_seven)
        tvEight = findViewById(R.id.tv_eight)
        tvNine = findViewById(R.id.tv_nine)
        tvZero = findViewById(R.id.tv_zero)
        // Digit labels are formatted with NumberFormat for the app's chosen language rather than
        // the device locale, so they use that language's numerals. Each accessibility description
        // is that label followed by the button string.
        val lang = Locale(LanguageHelper.getLanguage(this))
        tvOne.text = NumberFormat.getInstance(lang).format(1.toLong())
        AppUtils.setAccessibilityDescription(tvOne, tvOne.text.toString() + getString(R.string.button))
        tvTwo.text = NumberFormat.getInstance(lang).format(2.toLong())
        AppUtils.setAccessibilityDescription(tvTwo, tvTwo.text.toString() + getString(R.string.button))
        tvThree.text = NumberFormat.getInstance(lang).format(3.toLong())
        AppUtils.setAccessibilityDescription(tvThree, tvThree.text.toString() + getString(R.string.button))
        tvFour.text = NumberFormat.getInstance(lang).format(4.toLong())
        AppUtils.setAccessibilityDescription(tvFour, tvFour.text.toString() + getString(R.string.button))
        tvFive.text = NumberFormat.getInstance(lang).format(5.toLong())
        AppUtils.setAccessibilityDescription(tvFive, tvFive.text.toString() + getString(R.string.button))
        tvSix.text = NumberFormat.getInstance(lang).format(6.toLong())
        AppUtils.setAccessibilityDescription(tvSix, tvSix.text.toString() + getString(R.string.button))
        tvSeven.text = NumberFormat.getInstance(lang).format(7.toLong())
        AppUtils.setAccessibilityDescription(tvSeven, tvSeven.text.toString() + getString(R.string.button))
        tvEight.text = NumberFormat.getInstance(lang).format(8.toLong())
        AppUtils.setAccessibilityDescription(tvEight, tvEight.text.toString() + getString(R.string.button))
        tvNine.text = NumberFormat.getInstance(lang).format(9.toLong())
        AppUtils.setAccessibilityDescription(tvNine, tvNine.text.toString() + getString(R.string.button))
        tvZero.text = NumberFormat.getInstance(lang).format(0.toLong())
        AppUtils.setAccessibilityDescription(tvZero, tvZero.text.toString() + getString(R.string.button))
    }

    /**
     * Maps each keypad id to the word appendDigit stores, the delete key to deleteLastDigit and
     * the back key to onBackPressed. Any other id, including forgot_pin_text, does nothing here.
     */
    private fun handleClick(view: View) {
        when (view.id) {
            R.id.one -> {
                appendDigit("First")
            }
            R.id.two -> {
                appendDigit("Second")
            }
            R.id.three -> {
                appendDigit("Third")
            }
            R.id.four -> {
                appendDigit("Fourth")
            }
            R.id.five -> {
                appendDigit("Five")
            }
            R.id.six -> {
                appendDigit("Six")
            }
            R.id.seven -> {
                appendDigit("Seven")
            }
            R.id.eight -> {
                appendDigit("Eight")
            }
            R.id.nine -> {
                appendDigit("Nine")
            }
            R.id.zero -> {
                appendDigit("Zero")
            }
            R.id.cross_button -> {
                deleteLastDigit()
            }
            R.id.back_button -> {
                onBackPressed()
            }
            // The fingerprint key is disabled for one second so that rapid taps cannot start
            // overlapping prompts.
            R.id.finger_print_image -> {
                AppState.debugEnabled = false
                AppState.permissionCheckEnabled = false
                imageFingerPrint.isEnabled = false
                Handler().postDelayed({ imageFingerPrint.isEnabled = true }, 1000)
                if (needsFingerprintRegistration) {
                    AppUtils.showSnackbarInLayout(coordinatorLayout, resources.getString(R.string.finger_print_register), true)
                } else {
                    showBiometricPrompt()
                }
            }

        }
    }


    /**
     * Empties the highest filled slot and redraws all four bullets so that only the remaining
     * slots are blue. With three slots filled it clears digit3 and shows blue, blue, white, white;
     * with none filled nothing changes.
     */
    private fun deleteLastDigit() {


        if (digit1.isNotEmpty() && digit2.isNotEmpty() && digit3.isNotEmpty() && digit4.isNotEmpty()) {
            digit4 = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        } else if (digit1.isNotEmpty() && digit2.isNotEmpty() && digit3.isNotEmpty()) {
            digit3 = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        } else if (digit1.isNotEmpty() && digit2.isNotEmpty()) {
            digit2 = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        } else if (digit1.isNotEmpty()) {
            digit1 = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        }
    }

    /**
     * Fills the lowest empty slot, checking that every later slot is empty too, and turns its
     * bullet blue. Once all four slots are filled, further taps are ignored until processPasscode
     * empties them.
     */
    private fun appendDigit(digitValue: String) {



        if (digit1.isEmpty() && digit2.isEmpty() && digit3.isEmpty() && digit4.isEmpty()) {
            digit1 = digitValue
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
        } else if (digit2.isEmpty() && digit3.isEmpty() && digit4.isEmpty()) {
            digit2 = digitValue
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
        } else if (digit3.isEmpty() && digit4.isEmpty()) {
            digit3 = digitValue
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
        } else if (digit4.isEmpty()) {
            digit4 = digitValue
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_blue, null))
            // The fourth digit starts verification after the delay in verifyPasscodeDelayed.
            verifyPasscodeDelayed()
        }

    }

    private fun setClickListeners() {
        textOne.setOnClickListener(this)
        textTwo.setOnClickListener(this)
        textThree.setOnClickListener(this)
        textFour.setOnClickListener(this)
        textFive.setOnClickListener(this)
        textSix.setOnClickListener(this)
        textSeven.setOnClickListener(this)
        textEight.setOnClickListener(this)
        textNine.setOnClickListener(this)
        textZero.setOnClickListener(this)
        imageCrossButton.setOnClickListener(this)
        imageFingerPrint.setOnClickListener(this)
        imageBackButton.setOnClickListener(this)
        // setupForgotPinLink later replaces this listener with its own, since handleClick has no
        // branch for this view.
        mTextViewForgotPin.setOnClickListener(this)
    }

    /**
     * Generates an AES/GCM key without padding under the given alias in AndroidKeyStore, usable
     * only after user authentication. A null keyName becomes the alias "null" through toString,
     * and any failure is logged with no key made.
     */
    public fun createKey(keyName: String?) {
        try {
            mKeyStore.load(null)

            val builder = KeyGenParameterSpec.Builder(
                    keyName.toString(),
                    KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)

            // On API 30 and up, each use of the key needs a fresh strong-biometric or
            // device-credential check (timeout 0). On API 24 to 28, a validity of -1 likewise
            // requires authentication for every use. API 29 takes neither branch and keeps only
            // setUserAuthenticationRequired. On both branches, a new biometric enrollment
            // invalidates the key.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                builder
                    .setInvalidatedByBiometricEnrollment(true)
                    .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                builder.setInvalidatedByBiometricEnrollment(true)
                builder.setUserAuthenticationValidityDurationSeconds(-1)
            }

            mKeyGenerator.init(builder.build())
            mKeyGenerator.generateKey()
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }


    private fun showBiometricPrompt() = biometricHelper.startAuthentication()

    /**
     * Runs after biometric success. With passAction CUSTOM, the caller gets RESULT_OK with an
     * empty intent and the screen finishes. AppUtils.finishWithExtra then runs in every case with
     * "OK" and false.
     */
    private fun finishWithResult() {
        if (SettingsFragment.passAction == ActionType.CUSTOM) {
            setResult(RESULT_OK, Intent())
            finish()
        }
        AppUtils.finishWithExtra(this, "PASS_CODE_KEY", "OK", false)
    }

    /**
     * Styles the forgot-PIN text blue, underlined and bold across its full length, appends it
     * after any text the view already has, and routes taps to onForgotPinClicked.
     */
    private fun setupForgotPinLink() {

        val stringBuilder = SpannableString(getString(R.string.forgot_pin))
        stringBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, stringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        stringBuilder.setSpan(UnderlineSpan(), 0, stringBuilder.length, 0)
        stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, stringBuilder.length, 0)
        stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, stringBuilder.length, 0)
        mTextViewForgotPin.append(stringBuilder)
        AppUtils.setAccessibilityDescription(mTextViewForgotPin, getString(R.string.forgot_pin) + getString(R.string.link))
        mTextViewForgotPin.movementMethod = LinkMovementMethod.getInstance()
        mTextViewForgotPin.setOnClickListener { onForgotPinClicked() }
    }

    /**
     * Runs 500 ms after the fourth digit. In unlock mode it compares the slot string with
     * PASS_CODE, ignoring case. In set-PIN mode the header text is the state: if it is not yet the
     * confirm prompt, the entry goes to confirmPin and the header changes; otherwise the entry
     * must equal confirmPin before it is saved as PASS_CODE. Entering 1234 then 1235 stores
     * "FirstSecondThirdFourth", then compares "FirstSecondThirdFive" against it and shows the
     * confirm-correct snackbar.
     */
    private fun processPasscode() {
        val result: Intent
        if (prefs.getString2(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)) {
            // A mismatch leaves the screen open, and the slots are still cleared below for another
            // try.
            if (!prefs.getString2(this, "PASS_CODE").equals((digit1 + digit2 + digit3 + digit4), ignoreCase = true)) {
                AppUtils.showSnackbar(resources.getString(R.string.please_enter_correct_passcode), this, true)
            } else {
                AppState.debugEnabled = false
                AppState.permissionCheckEnabled = false
                // For these passMode values the caller gets RESULT_OK; AppUtils.finishWithExtra
                // runs whatever the mode.
                if (SettingsFragment.passMode == ActionType.CUSTOM || SettingsFragment.passMode == ActionType.DISABLE_CUSTOM || SettingsFragment.passMode == ActionType.CHANGE_PIN) {
                    result = Intent()
                    setResult(RESULT_OK, result)
                    finish()
                }
                AppUtils.finishWithExtra(this, "PASS_CODE_KEY", "OK", false)
            }
        } else {
            textFourDigitPassCode.isFocusable = true
            textFourDigitPassCode.requestFocus()
            if (!textFourDigitPassCode.text.toString().equals(resources.getString(R.string.confirm_4_digit_pin_code), ignoreCase = true)) {
                confirmPin = digit1 + digit2 + digit3 + digit4
                textFourDigitPassCode.text = resources.getString(R.string.confirm_4_digit_pin_code)
                textViewEnterFourDigit.visibility = View.GONE
            } else {
                if (!confirmPin.equals((digit1 + digit2 + digit3 + digit4), ignoreCase = true)) {
                    AppUtils.showSnackbarInLayout(coordinatorLayout, resources.getString(R.string.please_confirm_correct_passcode), true)
                } else {
                    // The saved value is the word string, so later unlocks must produce the same
                    // words.
                    prefs.putRegionalString(this, "PASS_CODE", digit1 + digit2 + digit3 + digit4)
                    AppState.debugEnabled = false
                    AppState.permissionCheckEnabled = false
                    if (SettingsFragment.passMode == ActionType.CUSTOM || SettingsFragment.passMode == ActionType.DISABLE_CUSTOM || SettingsFragment.passMode == ActionType.CHANGE_PIN) {
                        result = Intent()
                        setResult(RESULT_OK, result)
                        finish()
                    }
                    AppUtils.finishWithExtra(this, "PASS_CODE_KEY", "OK", false)
                }
            }
        }
        // Reached on every outcome, so the next entry starts again at digit1 with all bullets
        // white.
        digit1 = ""
        digit2 = ""
        digit3 = ""
        digit4 = ""
        imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
    }

    /**
     * The 500 ms delay lets the fourth bullet show as filled before processPasscode clears all
     * four.
     */
    private fun verifyPasscodeDelayed() {
        Handler().postDelayed({ processPasscode() }, 500)
    }

    /**
     * Disables the link for one second against repeated taps, then builds the reset-PIN dialog
     * with a LogoutCallback bound to this activity, whose onCancel performs the local logout.
     */
    private fun onForgotPinClicked() {
        mTextViewForgotPin.isEnabled = false
        Handler().postDelayed({ enableForgotPin() }, 1000)
        AppDialogs(this, resources.getString(R.string.reset_pin), resources.getString(R.string.tap_ok_to_log_out_from_your_current_session), resources.getString(R.string.ok), resources.getString(R.string.cancel), LogoutCallback(this))
    }

    private fun enableForgotPin() {
        mTextViewForgotPin.isEnabled = true
    }

    /**
     * ProgressListener start hook. It must run before onPrepare or onFinish, since they use the
     * lateinit mProgressDialogBox and catch only IllegalArgumentException. The !! throws if
     * LoadingDialog.show returns null.
     */
    override fun onStart2() {
        mProgressDialogBox = LoadingDialog.show(this)!!
    }

    /**
     * Wraps the base context in the app's chosen language before resources load, so every
     * getString on this screen uses that language.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(LanguageHelper.setLocale(context, LanguageHelper.getLanguage(context)))
    }

    /**
     * Shows BiometricHelper's error text in a snackbar and leaves the PIN pad open.
     */
    override fun onBiometricError(errorCode: Int, error: String) {
        AppUtils.showSnackbarInLayout(coordinatorLayout, error, true)
    }

    override fun onBiometricFailed() {}

    override fun onBiometricSucceeded() {
        finishWithResult()
    }

    /**
     * Dismisses the progress dialog unless the activity is already destroyed; an
     * IllegalArgumentException from dismiss is logged.
     */
    override fun onFinish() {
        try {
            if (!isDestroyed) mProgressDialogBox.dismiss()
        } catch (e: IllegalArgumentException) {
            Logger.log(e.message)
        }
    }

    /**
     * Handles three cases. If opened from settings to disable the PIN, passMode CUSTOM,
     * DISABLE_CUSTOM or CHANGE_PIN gives the caller RESULT_CANCELED, and AppUtils.finishWithExtra
     * reports "CANCEL" in every case. Otherwise, if the application instance is expired, the flag
     * is cleared and KEY_IS_LOCKED is set so this screen opens in unlock mode next time. In all
     * remaining cases passAction becomes CANCELLED and the caller gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (intent.hasExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN")) {
            if (SettingsFragment.passMode == ActionType.CUSTOM || SettingsFragment.passMode == ActionType.DISABLE_CUSTOM || SettingsFragment.passMode == ActionType.CHANGE_PIN) {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
            AppUtils.finishWithExtra(this, "PASS_CODE_KEY", "CANCEL", true)
        } else {
            // MainApplication.instance is created on first use.
            if (MainApplication.instance!!.isExpired) {
                // Any exception in the expired branch is swallowed, so super.onBackPressed still
                // runs.
                try {
                    MainApplication.instance?.isExpired = false
                    prefs.putRegionalString(this, "KEY_IS_LOCKED", "IS_LOCKED")
                    if (SettingsFragment.passAction == ActionType.CUSTOM) {
                        setResult(RESULT_OK, Intent())
                        finish()
                    }
                    SettingsFragment.passAction = ActionType.CANCELLED
                    setResult(RESULT_CANCELED, Intent())
                    finish()
                } catch (e: Exception) {
                }

            } else {
                SettingsFragment.passAction = ActionType.CANCELLED
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
        }
        // Last, as it finishes the screen: a result set after that would not reach the caller.
        super.onBackPressed()
    }

    override fun onClick(v: View) = handleClick(v)

    /**
     * Order matters here: screenshots are blocked before content is set, and views are bound
     * before the listeners and setupKeyStore use them. setupForgotPinLink runs last so that its
     * listener replaces the one from setClickListeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.disableScreenshots(this)
        setContentView(R.layout.activity_pass_code_screen)
        bindViews()
        setClickListeners()
        AppUtils.setStatusBarFlags(this, resources.getColor(R.color.white))
        // Unlock mode gets the unlock header and the forgot-PIN link. An expired application
        // instance outside unlock mode gets the change-PIN header; otherwise the header is left as
        // the layout sets it.
        if (prefs.getString2(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)) {
            textFourDigitPassCode.text = resources.getString(R.string.enter_pin_code_to_unlock)
            mTextViewForgotPin.visibility = View.VISIBLE
            textViewEnterFourDigit.visibility = View.GONE
        } else if (MainApplication.instance!!.isExpired) {
            textFourDigitPassCode.text = resources.getString(R.string.change_id123_pin_code)
        }
        try {
            // Wrapped because setupKeyStore throws RuntimeException when the KeyStore or
            // KeyGenerator is missing; the PIN pad still works without biometrics.
            setupKeyStore()
        } catch (e: Exception) {
            Logger.log(e.message)
        }
        imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null))
        setupForgotPinLink()
    }

    /**
     * Returns true without adding any items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }


    /**
     * Runs on every destroy, including when this screen finishes after a correct PIN, and sets
     * AppState.animationEnabled and the IS_REFRESH pref to true.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppState.animationEnabled = true
        prefs.putBoolean(this, "IS_REFRESH", true)
    }

    /**
     * Bus subscriber for a logout ApiError, delivered only while registered between onResume and
     * onPause. A blocked code with SUCCESS_DASHBOARD set unlinks the device through AppUtils, and
     * any other case shows the mapped message. The failure analytics event is logged in every
     * case, with the mapped message as its cause.
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: ApiError) {
        if (ErrorMessages().getBlockedCodes().contains(myDeviceErrorEvent.errorCode)) {
            if (prefs.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()) {

                AppUtils.unlinkDeviceWithDelay(this, prefs, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage, coordinatorLayout)
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage), true)
            }
        } else {
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getErrorMessage(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage), true)
        }
        failureParams.put("status", "failure")
        failureParams.put("cause", ErrorMessages.getErrorMessage(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage))
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGOUT, failureParams)
    }

    /**
     * Bus subscriber for a logout reply. Only a status of "success", ignoring case, has any
     * effect: it does what LogoutCallback.onCancel does, but passes the server's message and true
     * to logoutSuccess. Other statuses are ignored.
     */
    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: LogoutResponse) {
        if (myDeviceResponseEvent.logoutDataResponse.status.equals("success", true)) {
            val notificationManager: NotificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            AppUtils.logoutSuccess(this, myDeviceResponseEvent.logoutDataResponse.message, prefs, true)
            val deviceId = DeviceIdProvider().getDeviceId(this)
            successParams.put("device-id", deviceId)
            successParams.put("status", "success")
            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGOUT, successParams)
            AnalyticsTracker.noOp()
        }
    }


    /**
     * Unregisters from the bus to pair with onResume, so events posted while paused do not reach
     * this screen.
     */
    public override fun onPause() {
        super.onPause()
        resumed = false
        EventBus.getBus().unregister(this)
    }

    public override fun onResume() {
        super.onResume()
        resumed = true
        EventBus.getBus().register(this)
    }

    /**
     * Shows the progress dialog unless the activity is finishing; onStart2 must already have
     * created it.
     */
    override fun onPrepare() {
        try {
            if (!isFinishing)
                mProgressDialogBox.show()
        } catch (e: IllegalArgumentException) {
            Logger.log(e.message)
        }
    }
}
