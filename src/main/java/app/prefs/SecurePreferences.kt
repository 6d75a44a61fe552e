/*
 * Wraps one encrypted SharedPreferences file with typed getters and setters that return empty
 * values, or do nothing, when given a null context. Each call goes through getPreferences, which
 * creates the encrypted store on first use and caches it in the prefs field of that instance. Five
 * token and profile keys are regional: once DEFAULT_REGION is stored, getString and putString read
 * and write them under the key with that region appended. The ForRegion variants instead append a
 * region supplied by the caller. saveRegions copies the current tokens into per-region keys, and
 * resetPreferences wipes both this file and the default preferences while keeping a fixed set of
 * values.
 */
package app.prefs

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.dorbedex.dorbedex.Id123Application
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import android.preference.PreferenceManager
import java.util.Objects

// All data is stored in and read from encrypted shared preferences
class SecurePreferences {

  companion object {
    private const val ENCRYPTED_FILE_NAME: String = "EncPreferencesFile"
  }

  /**
   * Null until getPreferences succeeds. isRegionalKey dereferences it with !!, so it must only run
   * after a getPreferences call.
   */
  private var prefs: SharedPreferences? = null

  /**
   * True only when DEFAULT_REGION is already stored and the key matches one of five names,
   * ignoring case. The region is then appended to the key exactly as the caller spelled it.
   */
  private fun isRegionalKey(key: String?): Boolean {
    return prefs!!.contains("DEFAULT_REGION") &&
      (key.equals("DEVICE_TOKEN", ignoreCase = true) ||
        key.equals("AUTH_TOKEN", ignoreCase = true) ||
        key.equals("USER_PROFILE_PHOTO", ignoreCase = true) ||
        key.equals("USER_FULL_NAME", ignoreCase = true) ||
        key.equals("USER_TOKEN", ignoreCase = true))
  }

  /**
   * Synchronized so that two threads cannot both see prefs as null and create the store twice. The
   * master key is fetched or created on every call, but the store is built only once. Any failure
   * is swallowed, so the RuntimeException below is the only sign that creation failed.
   */
  @Synchronized
  fun getPreferences(context: Context): SharedPreferences {
    try {
      val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
      val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
      if (prefs == null) {
        prefs = EncryptedSharedPreferences.create(
          ENCRYPTED_FILE_NAME,
          mainKeyAlias,
          context,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
      }
    } catch (e: Exception) {
      // Keep exception silent
    }
    return prefs ?: throw RuntimeException("Failed to initialize preferences")
  }

  /** Initializes the encrypted preferences */
  fun initPreferences(context: Context?) {
    if (context == null) {
      return
    }
    try {
      // A RuntimeException from a failed store creation is caught and logged here instead of
      // reaching the caller.
      getPreferences(context)
    } catch (e: Exception) {
      Logger.instance.error(e)
    }
  }

  fun saveRegions(context: Context?, regionList: ArrayList<String?>, defaultRegion: String?) {
    if (context == null) {
      return
    }
    try {
      remove(context, "CURRENT_REGION")
      // Tokens are read before DEFAULT_REGION is overwritten, so DEVICE_TOKEN and USER_TOKEN come
      // from the keys of the previous default region, if one was stored. API_TOKEN is not regional
      // and is read as is.
      val deviceToken = getString(context, "DEVICE_TOKEN")
      val userToken = getString(context, "USER_TOKEN")
      val apiToken = getString(context, "API_TOKEN")
      putStringList(context, "USER_REGION_LIST", ArrayList(regionList))
      putString(context, "DEFAULT_REGION", defaultRegion)
      for (element in regionList) {
        //Save current data in each region key
        putString(context, "DEVICE_TOKEN" + element, deviceToken)
        putString(context, "API_TOKEN" + element, apiToken)
        putString(context, "USER_TOKEN" + element, userToken)
      }
    } catch (e: Exception) {
      Logger.instance.error(e)
    }
  }

  fun getRegionList(key: String?): ArrayList<String> {
    try {
      val gson = Gson()
      // Uses the application context rather than one from the caller. A missing key, a null parse
      // result or any parse error all give an empty list.
      val context = Objects.requireNonNull(Id123Application.getApplication()).applicationContext
          ?: return ArrayList()
      val json = getPreferences(context).getString(key, null)
          ?: return ArrayList()
      // Reads the JSON array written by putStringList, such as ["us","eu"], into a new ArrayList.
      return gson.fromJson(json, Array<String>::class.java)?.let { array -> ArrayList(array.toList()) }
          ?: ArrayList()
    }catch (ex: Exception){
      Logger.instance.tag("SharedPreferenceData").info("Exception while retrieving data from Gson: %s",ex.message)
    }
    return ArrayList()
  }

  fun getBoolean(context: Context?, key: String?): Boolean {
    return if (context == null) {
      false
    } else try {
      getPreferences(context).getBoolean(key, false)
    } catch (e: Exception) {
      // Keep exception silent
      false
    }
  }

  fun putBoolean(context: Context?, key: String?, value: Boolean) {
    if (context == null) {
      return
    }
    try {
      getPreferences(context).edit { putBoolean(key, value) }
    } catch (e: Exception) {
      Logger.instance.error(e)
    }
  }

  fun resetPreferences(context: Context?) {
    if (context == null) {
      return
    }
    try {
      // The cast requires an Activity. Any other context throws here, the catch logs it, and
      // nothing is cleared.
      val activity = context as Activity
      // The reads and restores below go through a second instance, which keeps its own prefs cache
      // but opens the same encrypted file name.
      val securePreferences = SecurePreferences()
      // Absent keys read as their defaults (0, empty string, false). Those defaults are written
      // back after the wipe, so keys that were missing come back present.
      val counterTemp = securePreferences.getInt(context, "COUNTER")
      val lastLaunchTemp: String? = securePreferences.getString(context, "LAST_LAUNCH")
      val localeTemp: String? = securePreferences.getString(context, "LOCALE")
      val lastLaunchRespondsTemp: String? =
        securePreferences.getString(context, "LAST_LAUNCH_RESPONDS")
      val versionUpdateValue: String? =
        securePreferences.getString(context, "VERSION_UPDATE_VALUE")
      val lastLaunchDateTimestampTemp: Long =
        securePreferences.getLong(context, "LAST_LAUNCH_DATE_TIMESTAMP")
      val lastPopupDisplayTimestampTemp: Long =
        securePreferences.getLong(context, "LAST_POPUP_DISPLAY_TIMESTAMP")
      val isRateAppPopupCanceled =
        securePreferences.getBoolean(context, "IS_RATE_APP_POPUP_CANCELED")
      val dbPassPhraseTemp: String? = securePreferences.getString(context, "DBPassPhrase")

      val isDarkModeExists =
        contains("DARK_MODE", context)
      val isSystemDefaultExists =
        contains("DARK_MODE_SYSTEM_DEFAULT", context)
      // When DARK_MODE_SYSTEM_DEFAULT was never stored, it is treated as checked and written back
      // as true after the reset.
      val isSystemDefaultChecked =
        if (isSystemDefaultExists) securePreferences.getBoolean(
          context,
          "DARK_MODE_SYSTEM_DEFAULT"
        ) else true
      val isDarkModeChecked = securePreferences.getBoolean(context, "DARK_MODE")

      //Remove all values except the ones read above
      val mPref = getPreferences(context)

      // Remove all keys and values stored in the 'EncPreferencesFile' SharedPreferences object
      for (key: String in checkNotNull(mPref).all.keys) {
        // Each key is removed with its own edit and apply. Regional keys are removed under their
        // full stored names, with the suffix included.
        remove(context, key)
      }

      // Remove all keys and values stored in the default shared preferences
      val share =
        PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
      // Clears the app's default SharedPreferences, which no other method in this class touches.
      share.edit().clear().apply()

      //Restore only the values read above
      securePreferences.putString(context, "DBPassPhrase", dbPassPhraseTemp)
      securePreferences.putInt(context, "COUNTER", counterTemp)
      securePreferences.putString(context, "LAST_LAUNCH", lastLaunchTemp)
      securePreferences.putString(context, "LOCALE", localeTemp)
      securePreferences.putString(context, "LAST_LAUNCH_RESPONDS", lastLaunchRespondsTemp)
      securePreferences.putString(context, "VERSION_UPDATE_VALUE", versionUpdateValue)
      securePreferences.putLong(
        context,
        "LAST_LAUNCH_DATE_TIMESTAMP",
        lastLaunchDateTimestampTemp
      )
      securePreferences.putLong(
        context,
        "LAST_POPUP_DISPLAY_TIMESTAMP",
        lastPopupDisplayTimestampTemp
      )
      securePreferences.putBoolean(
        context,
        "IS_RATE_APP_POPUP_CANCELED",
        isRateAppPopupCanceled
      )
      securePreferences.putBoolean(
        context,
        "DARK_MODE_SYSTEM_DEFAULT",
        isSystemDefaultChecked
      )
      // DARK_MODE is written back only if it existed, so an unset dark-mode choice stays unset.
      if (isDarkModeExists) securePreferences.putBoolean(
        context,
        "DARK_MODE",
        isDarkModeChecked
      )
    } catch (e: Exception) {
      Logger.instance.tag("SharedPreferenceData").error(e)
    }
  }

  fun contains(key: String?, context: Context?): Boolean {
    if (context == null) {
      return false
    }
    // Unlike the getters, this does not catch, so a failed store creation throws to the caller.
    // The key is checked as given, with no region suffix.
    val sharedPrefs = getPreferences(context)
    return sharedPrefs.contains(key)
  }

  fun getString(context: Context?, key: String): String {
    var savedValue: String? = ""
    if (context == null) {
      return ""
    }
    return try {
      // Reassigning prefs keeps the cache that isRegionalKey reads in step with the store just
      // returned.
      prefs = getPreferences(context)
      var sharedPrefs = checkNotNull(prefs)

      var updatedKey = key;
      if(isRegionalKey(key)){
        // Example: with DEFAULT_REGION set to us, AUTH_TOKEN is read from AUTH_TOKENus.
        val defaultRegion = sharedPrefs.getString("DEFAULT_REGION", java.lang.String.valueOf(""))
        updatedKey = key + defaultRegion
      }

      // A missing key and any exception both give an empty string, so callers cannot tell an unset
      // value from a stored empty one.
      savedValue = sharedPrefs.getString(updatedKey, "")
      savedValue ?: ""
    } catch (e: Exception) {
      // Keep exception silent
      savedValue ?: ""
    }
  }

  /**
   * This method is used to get string value for a key using a specific region value
   * @param context Context
   * @param key the name of the preference to retrieve
   * @param region suffix for regional preference keys
   * @return the value if the preference exists or an empty string
   */
  fun getStringForRegion(context: Context?, key: String, region: String): String {
    var savedValue: String? = ""
    if (context == null) {
      return ""
    }
    return try {
        // The region comes from the caller rather than from DEFAULT_REGION, so this works even
        // before any default region is stored.
        getPreferences(context).getString(getUpdatedKey(key, region), "").also { value ->
        savedValue = value
      }
      savedValue ?: ""
    } catch (e: Exception) {
      // Keep exception silent
      savedValue ?: ""
    }
  }

  private fun getUpdatedKey(key: String, region: String): String {
    // Uses the same five names as isRegionalKey but skips the DEFAULT_REGION check. For example,
    // DEVICE_TOKEN with region eu maps to DEVICE_TOKENeu, while any other key is returned
    // unchanged.
    return if (key.equals("DEVICE_TOKEN", ignoreCase = true) ||
      key.equals("AUTH_TOKEN", ignoreCase = true) ||
      key.equals("USER_PROFILE_PHOTO", ignoreCase = true) ||
      key.equals("USER_FULL_NAME", ignoreCase = true) ||
      key.equals("USER_TOKEN", ignoreCase = true)
    ) key + region else key
  }

  fun getInt(context: Context?, key: String?): Int {
    return if (context == null) {
      0
    } else try {
      // Missing keys read as 0, and any exception also gives 0.
      getPreferences(context).getInt(key, 0)
    } catch (e: Exception) {
      // Keep exception silent
      0
    }
  }

  fun getLong(context: Context?, key: String?): Long {
    return if (context == null) {
      0
    } else try {
      getPreferences(context).getLong(key, 0)
    } catch (e: Exception) {
      // Keep exception silent
      0
    }
  }

  fun getMap(context: Context?, key: String?): HashMap<String, String> {
    val hashMap: HashMap<String, String> = HashMap()
    try {
      // A null context makes !! throw, and the outer catch turns that into an empty map.
      val mPref = getPreferences(context!!)
      try {
        // A missing key defaults to {}, which parses to an empty map. Stored text that is not a
        // JSON object raises JSONException, which is logged, and the result is an empty map.
        val jsonString = mPref.getString(key, JSONObject().toString())
        if (jsonString != null) {
          val jsonObject = JSONObject(jsonString)
          val keysIter = jsonObject.keys()
          while (keysIter.hasNext()) {
            val key: String = keysIter.next()
            val value: String = jsonObject.getString(key)
            hashMap[key] = value
          }
        }
      } catch (e: JSONException) {
        Logger.instance.error(e)
      }
    } catch (e: Exception) {
      // Keep exception silent
    }
    return hashMap
  }

  fun remove(context: Context?, key: String?) {
    if (context == null) return
    try {
      val sharedPrefs = getPreferences(context)
      // The key is removed exactly as given, so a caller removing a regional key must add its
      // suffix.
      sharedPrefs.edit { remove(key) }
    } catch (e: Exception) {
      Logger.instance.error(e)
    }
  }

  fun putString(context: Context?, key: String, value: String?) {
    if (context == null) {
      return
    }
    try {
      val prefs = getPreferences(context)
      val editor = prefs.edit()

      if(isRegionalKey(key)){
        //Get default region from shared pref and store the value under the regional key
        val defaultRegion = prefs.getString("DEFAULT_REGION", java.lang.String.valueOf(""))
        // value + "" stores a null value as the text null, rather than removing the key or storing
        // an empty string.
        editor.putString(key + defaultRegion, value + "")
      }else{
        editor.putString(key, value + "")
      }
      editor.apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  /**
   * This method is used to set key value for a value using a specific region value
   * @param context Context
   * @param key the name of the preference to set
   * @param value the value to store
   * @param region suffix for regional preference keys
   */
  fun putStringForRegion(context: Context?, key: String, value: String, region: String) {
    if (context == null) {
      return
    }
    try {
      val sharedPrefs = getPreferences(context)
      // The key is suffixed with the caller's region even when no DEFAULT_REGION is stored.
      sharedPrefs.edit().putString(getUpdatedKey(key, region), value + "").apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  fun putInt(context: Context?, key: String?, value: Int) {
    if (context == null) {
      return
    }
    try {
      val prefs = checkNotNull(getPreferences(context))
      val editor = prefs.edit()
      editor.putInt(key, value)
      editor.apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  fun putLong(context: Context?, key: String?, value: Long?) {
    if (context == null) {
      return
    }
    try {
      val prefs = getPreferences(context)
      val editor = prefs.edit()
      // A null value makes checkNotNull throw. The catch swallows it and nothing is written.
      editor.putLong(key, checkNotNull(value))
      editor.apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  fun putMap(context: Context?, key: String?, inputMap: HashMap<String, String>) {
    if (context == null) {
      return
    }
    try {
      val prefs = getPreferences(context)
      val hashMap: HashMap<String, String?> = HashMap(inputMap)
      val jsonObject = JSONObject(hashMap)
      val jsonString = jsonObject.toString()
      // The whole map is stored as one JSON object string, the form getMap parses back. For
      // example, {a=1} becomes {"a":"1"}.
      prefs.edit().remove(key).putString(key, jsonString).apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  /**
   * This method is used to set key value for a value
   * @param value the value to store; regional keys get the default region appended
   * */
  fun putRegionalString(context: Context?, key: String, value: String) {
    if (context == null) {
      return
    }
    try {
      val prefs = getPreferences(context)
      val editor = prefs.edit()
      // Follows the same suffix rule as putString, except that value is non-null here.
      if (isRegionalKey(key)) {
        //Get default region from shared pref and store the value under the regional key
        val defaultRegion = prefs.getString("DEFAULT_REGION", "")
        editor.putString(key + defaultRegion, value + "")
      }else{
        editor.putString(key, value + "")
      }

      editor.apply()
    } catch (e: Exception) {
      // Keep exception silent
    }
  }

  fun putStringList(context: Context?, key: String?, dataInLocalBySet: ArrayList<String?>) {
    if (context == null) return
    try {
      val gson = Gson()
      // Serialized as a JSON array, the form getRegionList parses back.
      val regionListGson = gson.toJson(dataInLocalBySet)
      val prefs = getPreferences(context)
      val editor = prefs.edit()
      editor.putString(key, regionListGson)
      editor.apply()
    } catch (e: Exception) {
      Logger.instance.error(e)

    }
  }

  // The names most callers use for the members above
  fun getString2(context: Context?, key: String): String = getString(context, key)
  fun putString2(context: Context?, key: String, value: String?) = putString(context, key, value)
  fun remove2(context: Context?, key: String?) = remove(context, key)
  fun getBoolean2(context: Context?, key: String?): Boolean = getBoolean(context, key)
  fun contains2(key: String?, context: Context?): Boolean = contains(key, context)
  fun getInt2(context: Context?, key: String?): Int = getInt(context, key)
  /**
   * Reads through the application context, so no context is passed.
   */
  fun getStringList(key: String?): ArrayList<String> = getRegionList(key)
  /**
   * Needs an Activity context, because resetPreferences casts to one.
   */
  fun clearSession(context: Context?) = resetPreferences(context)
}
