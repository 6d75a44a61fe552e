package app.util

import android.content.Context
import android.content.res.Configuration
import app.prefs.SecurePreferences
import java.util.Locale

/**
 * The app's language: a code from R.array.locale_values ("en", "fr", ...), kept under "LOCALE" in
 * SecurePreferences (which keeps it across a reset) once the user picks one (LanguageAdapter), else
 * the device's language. Requests send it, and every screen's attachBaseContext applies it.
 */
object LanguageHelper {

    private const val KEY = "LOCALE"

    /** The saved language, else the device's language if the app has it, else English. */
    @JvmStatic
    fun getSavedLanguage(context: Context?): String {
        val saved = try {
            if (context == null) null else SecurePreferences().getString(context, KEY)
        } catch (e: Exception) {
            null // preferences not readable yet: the default below
        }
        if (!saved.isNullOrEmpty()) return saved
        val device = Locale.getDefault().language
        return if (Language.fromCode(device) != null) device else Language.ENGLISH.code
    }

    @JvmStatic
    fun getLanguage(context: Context?): String = getSavedLanguage(context)

    @JvmStatic
    fun getLanguageCode(context: Context?): String = getSavedLanguage(context)

    @JvmStatic
    fun forContext(context: Context?): String = getSavedLanguage(context)

    /** Saves the language and applies it to the given context's resources. */
    @JvmStatic
    fun setLanguage(context: Context?, language: String?): Context? {
        if (context == null || language.isNullOrEmpty()) return context
        SecurePreferences().putString(context, KEY, language)
        return setLocale(context, language)
    }

    /** A context whose resources use the language in the configuration's country (the default locale follows it). */
    @JvmStatic
    fun setLocale(context: Context?, language: String?): Context? {
        if (context == null || language.isNullOrEmpty()) return context
        val locale = Locale(language, context.resources.configuration.locale.country)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    @JvmStatic
    fun updateContext(context: Context?, language: String?): Context? = setLocale(context, language)

    @JvmStatic
    fun wrap(context: Context?, language: String?): Context? = setLocale(context, language)

    @JvmStatic
    fun wrapContext(context: Context?, language: String?): Context? = setLocale(context, language)

    @JvmStatic
    fun applyLanguage(context: Context?, language: String?): Context? = setLocale(context, language)
}
