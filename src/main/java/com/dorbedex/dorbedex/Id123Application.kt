/*
 * Sets up process-wide services when the app starts: Firebase and analytics, a background thread
 * for sign-in client and dashboard database setup, and a one-time wipe of an old preferences file,
 * keystore key and database, guarded by a flag in the "PREF_OPEN" preferences. It then encrypts
 * the database until a flag says that is done, picks the night mode, and starts image loading,
 * language and bootstrapping. The static app and appContext fields are assigned only near the end
 * of onCreate, so the companion getters return null to any code that runs before that point. A
 * lifecycle callback disables screenshots in each activity as it is created.
 */
package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.security.crypto.MasterKeys
import app.account.OneTapSignIn
import app.dashboard.db.DashboardDatabase
import app.dashboard.db.DatabaseEncryptor
import app.image.ImageLoader
import logging.Logger
import app.prefs.SecurePreferences
import app.account.PlayIntegrityApi as EmailVerificationManager
import app.startup.Bootstrapper
import app.util.AppUtils
import app.util.LanguageHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Id123Application : Application() {

    /**
     * Set only when Firebase initialises without throwing; otherwise it stays null.
     */
    private var analytics: FirebaseAnalytics ? = null
    /**
     * Lazy because packageName needs the attached base context; for package "a.b" the value is
     * "a.b_preferences".
     */
    private val prefsName by lazy { "$packageName" + "_preferences" }

    companion object {

        /**
         * Written once in onCreate and read only through the companion getters below.
         */
        @SuppressLint("StaticFieldLeak")
        private  var app: Id123Application ? = null

        @SuppressLint("StaticFieldLeak")
        private  var appContext: Context ? = null

        @JvmStatic
        fun getInstance(): Id123Application ? {
            return app
        }

        @JvmStatic
        fun getContext(): Context ? {
            return appContext
        }

        // Other names callers use for the two above
        val instance: Id123Application? @JvmName("instance") get() = app
        val context: Context? @JvmName("context") get() = appContext
        @JvmStatic fun getAppContext(): Context? = appContext
        /**
         * Throws NullPointerException if called before onCreate has assigned app, unlike the
         * nullable getters.
         */
        @JvmStatic fun getApplication(): Id123Application = app!!
        @JvmStatic fun getAppInstance(): Id123Application? = app

        @JvmStatic
        private fun initSdk(app: Id123Application) {
            OneTapSignIn.initOneTapClient(app.applicationContext)
            OneTapSignIn.initSingleAccountApp(app.applicationContext)
        }

        @JvmStatic
        private fun initDashboardInfo(app: Id123Application) {
            DashboardDatabase.getInstance(app.applicationContext)
        }

    }

    /**
     * File.delete returns false rather than throwing when the file is missing, and that result is
     * ignored.
     */
    private fun deletePrefsFile() {
        try {
            File("/data/data/io.id123.professionalid/shared_prefs/$prefsName.xml").delete()
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    /**
     * Below API 28 the status bar is styled only when the context is an Activity; any other
     * context gets the light mode alone.
     */
    private fun applyDarkMode(prefs: SecurePreferences, context: Context) {
        // From API 28 the stored flags choose the mode: with DARK_MODE_SYSTEM_DEFAULT stored as
        // false and DARK_MODE true, the mode is MODE_NIGHT_YES; if DARK_MODE_SYSTEM_DEFAULT is
        // absent or true, it follows the system. onCreate passes the Application, so the Activity
        // styling branch does nothing there.
        try {
            prefs.initPreferences(context)
            if (Build.VERSION.SDK_INT < 28) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                (context as? Activity)?.window?.let {
                    it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    it.statusBarColor = Color.WHITE
                }
            } else {
                if (prefs.contains2("DARK_MODE_SYSTEM_DEFAULT", context) &&
                    !prefs.getBoolean2(context, "DARK_MODE_SYSTEM_DEFAULT")
                ) {
                    if (prefs.getBoolean2(context, "DARK_MODE")) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()

        try {
            FirebaseApp.initializeApp(this)
            analytics = FirebaseAnalytics.getInstance(this)
        } catch (exception: java.lang.Exception) {
            Logger.tag(Id123Application::class.java.simpleName).error(exception)
        }

        // A single thread runs tasks in submission order, so initSdk always completes before
        // initDashboardInfo.
        var executor: ExecutorService = Executors.newSingleThreadExecutor()

        executor.execute(Runnable {
            initSdk(this)
        })

        // Holds the flags isPrefCleared, isPrefEncrypted, isDBEncrypted and isDBUpgraded.
        val prefs: SharedPreferences =
            getSharedPreferences("PREF_OPEN", Context.MODE_PRIVATE)

        // One-time cleanup of the old preferences file, key and database
        if (!prefs.getBoolean("isPrefCleared", false)) {
            deletePrefsFile()

            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                // getOrCreate creates the key if the alias has none, so an entry always exists to
                // delete.
                val alias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                keyStore.deleteEntry(alias)
            } catch (e: Exception) {
                Logger.log(e.message)
            }

            try {
                // Returns false when no such database file exists, and that result is only logged.
                val deleted: Boolean =
                    applicationContext.deleteDatabase(DashboardDatabase.DATABASE_NAME)
                Logger.tag(Id123Application::class.java.simpleName)
                    .log("Database Deleted : %s", deleted)
            } catch (e: Exception) {
                Logger.log(e.message)
            }

            // Set even if any step above failed, because each failure is logged and swallowed, so
            // the cleanup never runs a second time.
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putBoolean("isPrefCleared", true)
            editor.apply()
        }

        val isPrefEncrypted: Boolean =
            prefs.getBoolean("isPrefEncrypted", false)

        val isDBEncrypted: Boolean =
            prefs.getBoolean("isDBEncrypted", false)

        Logger.tag(Id123Application::class.java.simpleName)
            .log("isDBEncrypted: $isDBEncrypted")

        // Runs synchronously on the main thread before the dashboard task is queued, so encryption
        // finishes before DashboardDatabase.getInstance is reached. Nothing in this file sets
        // isDBEncrypted.
        if (!isDBEncrypted) {
            try {
                Logger.tag(Id123Application::class.java.simpleName).log("db is encrypted")
                DatabaseEncryptor.encrypt(applicationContext)
            } catch (e: Exception) {
                Logger.log(e.message)
            }
        }

        try {
            executor.execute {
                initDashboardInfo(this)
            }
            // shutdown lets the queued tasks finish but does not wait for them, and any later
            // execute call on this executor is rejected.
            executor.shutdown()
        } catch (e: Exception) {
            Logger.log("DatabaseHelperDashBoardInfo.getInstance: err: ${e.message}")
        }

        try {
            if (prefs.contains("isDBUpgraded")) {
                val editor: SharedPreferences.Editor = prefs.edit()
                editor.remove("isDBUpgraded")
                editor.apply()
            }
        } catch (ignore: Exception) {

        }

        try {
            applyDarkMode(SecurePreferences(), this)

            // CURRENT_REGION is removed on every launch, not only the first one.
            SecurePreferences().remove2(this, "CURRENT_REGION")

            EmailVerificationManager.setAutoVerifyEnabled(false)
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        } catch (e: Exception) {
            Logger.log(e.message)
        }

        try {
            // From here on the companion getters return this instance, and code run earlier in
            // onCreate saw null.
            app = this
            appContext = this

            ImageLoader.initialize(this, true)

            registerLifecycleCallbacks()
            // The context returned by updateContext is not used here, whereas the activities pass
            // theirs to attachBaseContext.
            LanguageHelper.updateContext(
                applicationContext,
                LanguageHelper.getLanguage(applicationContext)
            )

            Bootstrapper.initialize(applicationContext)
        } catch (exception: java.lang.Exception) {
            Logger.tag(Id123Application::class.java.simpleName).error(exception)
        }
    }

    /**
     * Registered once in onCreate; only onActivityCreated does any work.
     */
    class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AppUtils.disableScreenshots(activity)
        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

    }

}
