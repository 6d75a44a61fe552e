package app.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's chosen language (a code of R.array.locale_values), kept in plain preferences so it can
 * be read in attachBaseContext, before anything else is set up. Until one is chosen, the device's
 * language is used.
 */
object LanguageHelper {
    private const val PREFS_NAME = "app_language"
    private const val KEY_LANGUAGE = "SELECTED_LANGUAGE"

    @JvmStatic
    fun getLanguage(context: Context?): String {
        val saved = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(KEY_LANGUAGE, null)
        return if (saved.isNullOrEmpty()) Locale.getDefault().language else saved
    }

    @JvmStatic fun getLanguageCode(context: Context?): String = getLanguage(context)

    @JvmStatic fun getSavedLanguage(context: Context?): String = getLanguage(context)

    @JvmStatic fun forContext(context: Context?): String = getLanguage(context)

    /** Saves the language and applies it to the given context's resources. */
    @JvmStatic
    fun setLanguage(context: Context, language: String): Context? {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
        return updateContext(context, language)
    }

    /**
     * A context whose resources use the language. Without a context there is nothing to wrap and
     * null is returned.
     */
    @JvmStatic
    fun updateContext(context: Context?, language: String?): Context? {
        if (context == null || language.isNullOrEmpty()) return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    @JvmStatic fun wrap(context: Context?, language: String?): Context? = updateContext(context, language)

    @JvmStatic fun wrapContext(context: Context?, language: String?): Context? = updateContext(context, language)

    @JvmStatic fun applyLanguage(context: Context?, language: String?): Context? = updateContext(context, language)

    @JvmStatic fun setLocale(context: Context?, language: String?): Context? = updateContext(context, language)
}
