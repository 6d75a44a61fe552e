/*
 * Collects UI helpers shared across screens: tappable phone and web links on a TextView,
 * auto-linking of text, overriding and reading window brightness, accessibility descriptions,
 * Glide image loading with fixed placeholder and caching choices, and pushing fragments into
 * R.id.FragmentContainer with argument bundles. The bitmap path runs saveBitmapToFile on an IO
 * coroutine, which calls clearImageCache to drop earlier files whose names start with "Image",
 * then limitBitmapSize, then compresses into the cache directory and hands the path back on the
 * main thread. Brightness is set with setScreenBrightness and undone with resetScreenBrightness,
 * which returns control to the system setting.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import com.dorbedex.dorbedex.DashboardNativeActivity
import app.card2.CardEditFragment
import app.card.Card
import formstate.DialogViewModel
import io.id123.professionalid.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.card.CardInfo
import model.Organization
import timber.log.Timber

object AppUtils2 {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Alpha presence decides both the file name and the compression format in saveBitmapToFile, so
     * transparent images go to PNG and opaque ones to JPEG.
     */
    private fun checkBitmapAlpha(bitmap: Bitmap): Boolean {
        return bitmap.hasAlpha()
    }

    /**
     * Deletes only direct children whose names begin with prefix; subdirectories are not descended
     * into, and a missing or non-directory path does nothing. listFiles can return null on an I/O
     * error, which the safe call turns into a no-op, and a failed delete is logged rather than
     * thrown.
     */
    private fun deleteFilesWithPrefix(directory: File, prefix: String) {
        if (directory.exists() && directory.isDirectory) {
            directory.listFiles()?.forEach { file ->
                if (file.name.startsWith(prefix)) {
                    if (file.delete()) {
                        Timber.d("Deleted file: ${file.absolutePath}")
                    } else {
                        Timber.e("Failed to delete file: ${file.absolutePath}")
                    }
                }
            }
        }
    }

    /**
     * Scales so the longer side becomes 1024 while keeping the aspect ratio; a bitmap within 1024
     * on both sides is returned unchanged. Example: 3000x1500 gives ratio 2.0, so width 1024 and
     * height 512; 1500x3000 gives ratio 0.5, so height 1024 and width 512. A square over the limit
     * takes the else branch and becomes 1024x1024. Integer truncation can drop a fraction of a
     * pixel from the shorter side.
     */
    private fun limitBitmapSize(bitmap: Bitmap): Bitmap {
        val MAX_SIZE = 1024
        if (bitmap.width > MAX_SIZE || bitmap.height > MAX_SIZE) {
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            return if (aspectRatio > 1) {
                val newWidth = MAX_SIZE
                val newHeight = (MAX_SIZE / aspectRatio).toInt()
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            } else {
                val newHeight = MAX_SIZE
                val newWidth = (MAX_SIZE * aspectRatio).toInt()
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            }
        }
        return bitmap
    }

    /**
     * Handles phone link clicks
     */
    private fun dialPhoneLink(tv: TextView, context: Context, link: String?, view: View) {
        // Opens the dialer with the number filled in rather than placing the call, so no call
        // permission is needed; any failure, such as no activity handling ACTION_DIAL, is caught
        // and logged.
        try {
            tv.movementMethod = LinkMovementMethod.getInstance()
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = "tel:$link".toUri()
            }
            context.startActivity(intent)
        }catch (ex : Exception){
            Timber.e(ex, "Error handling phone link")
        }
    }

    /**
     * Handles URL link clicks
     */
    private fun openUrlLink(tv: TextView,link: String?,context: Context,view: View) {
        try {
            tv.movementMethod = LinkMovementMethod.getInstance()
            val processedUrl = link ?: ""
            val urlString = if (processedUrl.startsWith("http://") || processedUrl.startsWith("https://")) {
                processedUrl
            } else {
                "http://$processedUrl"
            }
            context.startActivity(Intent(Intent.ACTION_VIEW, urlString.toUri()))
        } catch (ex : Exception){
            Timber.e(ex, "Error handling URL link")
        }
    }

    /**
     * Shows text, falling back to link when text is null or empty, and returns without changes
     * when both are missing. Only urlType "url", "website" or "phone" gets the underlined, colored
     * span and click listeners; any other type, including null, leaves plain text and existing
     * listeners untouched. The listeners use link, not the displayed text, so the label can differ
     * from the target.
     */
    fun setClickableText(
        context: Context,
        view: View,
        tv: TextView,
        text: String?,
        link: String?,
        urlType: String?,
        linkColor: Int,
    ) {
        val txt = if (!text.isNullOrEmpty()) text else if (link != null) link else return

        // Plain text is set first so unmatched urlTypes still show the string; the matching
        // branches then replace it with the styled span.
        tv.text = txt
        val spanText = SpannableString(txt)
        // Both spans cover the whole string; the exclusive flags keep them from growing if text is
        // inserted at either end.
        spanText.setSpan(UnderlineSpan(), 0, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(ForegroundColorSpan(linkColor),0,spanText.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        when (urlType) {
            "url", "website" -> {
                tv.text = spanText
                // The same listener on view and tv makes either one a tap target; clickedView is
                // whichever was tapped.
                val openUrlListener = View.OnClickListener { clickedView -> openUrlLink(tv, link, context, clickedView) }
                view.setOnClickListener(openUrlListener)
                tv.setOnClickListener(openUrlListener)
            }
            "phone" -> {
                tv.text = spanText
                val dialPhoneListener = View.OnClickListener { clickedView -> dialPhoneLink(tv, context, link, clickedView) }
                view.setOnClickListener(dialPhoneListener)
                tv.setOnClickListener(dialPhoneListener)
            }
        }
    }

    /**
     * Picks Linkify patterns from the digit count of the current text. Every non-digit is stripped
     * first, so "(555) 123-4567" becomes ten digits, which falls in 6..15 and is linked as a phone
     * number.
     */
    fun linkifyText(view: TextView?, linkColor: Int) {
        if (view != null) {
            val originalText = view.text.toString()
            val cleanedText = originalText.replace(Regex("\\D"), "")
            if(Regex("[0-9]+").matches(cleanedText) && cleanedText.length <16 && cleanedText.length >= 6){
                Linkify.addLinks(view, Patterns.PHONE, "tel:")
            }else{
                var isPhoneNumber = false

                for(each in cleanedText.indices){
                    if(cleanedText[each].isDigit()){
                        isPhoneNumber = true
                        break
                    }
                }
                // Reached when there are fewer than 6 or more than 15 digits; only the over-15
                // case takes the phone branch, so any text with six or more digits ends up
                // phone-linked, and everything else is scanned for email addresses and web URLs.
                if(isPhoneNumber && cleanedText.length > 15){
                    Linkify.addLinks(view, Patterns.PHONE, "tel:")
                }else{
                    Linkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:")
                    Linkify.addLinks(view, Patterns.WEB_URL, "https://")
                    Linkify.addLinks(view, Patterns.WEB_URL, "http://")
                }
            }
            // LinkMovementMethod makes the URLSpans added by Linkify respond to taps; without it
            // the links are styled but inert.
            view.movementMethod = LinkMovementMethod.getInstance()
            view.setLinkTextColor(linkColor)
        }
    }

    /**
     * The value is a per-window override in the 0 to 1 range that applies only while this window
     * is shown; the system brightness setting itself is left unchanged.
     */
    fun setScreenBrightness(activity: Activity, screenBrightness: Float) {
        Timber.tag("UtilsNew").d("setScreenBrightness: $screenBrightness")
        try {
            val layoutParams: WindowManager.LayoutParams = activity.window.getAttributes()
            layoutParams.screenBrightness = screenBrightness
            activity.window.setAttributes(layoutParams)
        } catch (e: Exception) {
            Timber.tag("UtilsNew").e("setScreenBrightness: $e")
        }
    }

    /**
     * Turns JavaScript on and blocks content-provider and file-system access for any WebView that
     * uses these settings.
     */
    fun configureWebSettings(webSettings: WebSettings) {
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = false
        webSettings.allowFileAccess = false
    }

    /**
     * Builds a two-button leave/cancel prompt and forwards its results to dialogViewModel,
     * onConfirm to confirm and onRetry to retry, so the caller reacts through the view model
     * rather than through the dialog.
     */
    fun showUnsavedChangesDialog(
        fragmentManager: FragmentManager,
        currentFragment: CardEditFragment,
        activity: BaseActivity2,
        dialogViewModel: DialogViewModel
    ) {
        val title = activity.getString(R.string.unsaved_changes)
        val message = activity.getString(R.string.are_you_sure_unsaved_changes)
        val positiveButtonText = activity.getString(R.string.leave)
        val negativeButtonText = activity.getString(R.string.cancel)

        val twoButtonDialog = TwoButtonDialogFragment(
            activity = activity,
            title = title,
            message = message,
            positiveBtnTxt = positiveButtonText,
            negativeBtnTxt = negativeButtonText,
            showImage = true,
            btnPosition = 1,
            iconResId = R.drawable.ic_alert,
            resultCallback = object : ResultCallback {
                override fun onConfirm() {
                    dialogViewModel.confirm()
                }

                override fun onRetry() {
                    dialogViewModel.retry()
                }
            }
        )
        // A null tag means the dialog cannot later be looked up by tag in fragmentManager.
        twoButtonDialog.show(fragmentManager, null)
    }

    /**
     * Uses replace, so whatever occupies R.id.FragmentContainer is swapped out. The tag is the
     * fragment's class name, so a second instance of the same class is skipped only while the
     * first is visible; a hidden or detached one is replaced again. Nothing happens while the
     * activity is finishing or the passed fragment is hidden. commitAllowingStateLoss avoids an
     * exception after onSaveInstanceState, but the change can be lost if the activity is restored.
     */
    fun addFragmentIfAbsent(fragment : Fragment, fragmentActivity: FragmentActivity, fragmentName : String){
        if (!fragmentActivity.isFinishing && !fragment.isHidden) {
            val fm: FragmentManager = fragmentActivity.supportFragmentManager
            val tag = fragment::class.java.name
            val tempFragment = fm.findFragmentByTag(tag)
            if (tempFragment == null || tempFragment.isVisible != true) {
                val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
                fragmentTransaction.replace(R.id.FragmentContainer, fragment, tag)
                // fragmentName labels the back-stack entry, so popBackStack with that name can
                // return to this point.
                fragmentTransaction.addToBackStack(fragmentName)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * The compat delegate writes content into the node each time accessibility services ask for
     * it, replacing any delegate already on the view; calling this and setAccessibilityText on the
     * same view leaves only the later delegate in effect.
     */
    fun setAccessibilityDescription(view: View, content: String) {
        try {
            ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.contentDescription = content
                }
            })
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    /**
     * Joins heading and content as "heading: content" when both are present, uses whichever one is
     * present otherwise, and returns without touching the view when both are null or empty.
     * Example: heading "Status" and content "Active" give "Status: Active".
     */
    fun setAccessibilityText(view: View, heading: String?, content: String?) {
        try {
            val accessibilityText = when {
                !heading.isNullOrEmpty() && !content.isNullOrEmpty() -> "$heading: $content"
                !heading.isNullOrEmpty() -> heading
                !content.isNullOrEmpty() -> content
                else -> return
            }

            view.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.contentDescription = accessibilityText
                }
            }

            // Also speaks the text right away, so each call produces an announcement, not just a
            // description for later focus.
            view.announceForAccessibility(accessibilityText)
        } catch (ex: Exception) {
            Timber.e(ex, "Error setting accessibility delegate")
        }
    }

    /**
     * Removes files starting with "Image" from both the cache and the internal files directory;
     * saveBitmapToFile writes under cacheDir with such a name, so this also deletes the previously
     * saved bitmap.
     */
    fun clearImageCache(context: Context) {
        val cacheDir = context.cacheDir
        val cacheFilesDir = context.filesDir

        deleteFilesWithPrefix(cacheDir, "Image")
        deleteFilesWithPrefix(cacheFilesDir, "Image")
    }

    /**
     * Skips both Glide's memory and disk caches, so every call fetches imageUrl again, and
     * requests a 600 by 400 target size.
     */
    fun loadCachedImage(imageView: ImageView, imageUrl: String) {
        Glide.with(imageView.context)
            .load(imageUrl)
            .placeholder(R.drawable.place_holder_profile_icon_gray_white_background)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.place_holder_profile_icon_gray_white_background)
            .override(600, 400)
            .into(imageView)
    }

    /**
     * Same uncached behavior as loadCachedImage.
     */
    fun loadImage(imageView: ImageView, imageUrl: String) = loadCachedImage(imageView, imageUrl)

    /**
     * Same settings as loadCachedImage, with the caller's drawable used for both the loading and
     * error states.
     */
    fun loadImageWithPlaceholder(imageView: ImageView, imageUrl: String, placeHolder : Int) {
        Glide.with(imageView.context)
            .load(imageUrl)
            .placeholder(placeHolder)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(placeHolder)
            .override(600, 400)
            .into(imageView)
    }

    /**
     * The only loader here that keeps Glide's caches: DiskCacheStrategy.ALL stores source and
     * transformed data, and the memory cache stays on, so repeat loads of the same URL can avoid
     * the network.
     */
    fun loadImageNoCache(imageView: ImageView, imageUrl: String) {
        Glide.with(imageView.context)
            .load(imageUrl)
            .placeholder(R.drawable.place_holder_profile_icon_gray_white_background)
            .error(R.drawable.place_holder_profile_icon_gray_white_background)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(600, 400) // Downscales image to reduce memory usage
            .into(imageView)
    }

    /**
     * Loads a local file without size override or caching, so a file rewritten at the same path,
     * as saveBitmapToFile does, is read fresh each time.
     */
    fun loadImageFromFile(imageView: ImageView, filePath: String) {
        Glide.with(imageView.context)
            .load(File(filePath))
            .placeholder(R.drawable.place_holder_profile_icon_gray_white_background)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.place_holder_profile_icon_gray_white_background)
            .into(imageView)
    }

    /**
     * Same uncached 600 by 400 settings as loadCachedImage, with a generic media placeholder.
     */
    fun loadPlaceholderImage(imageView: ImageView, imageUrl: String) {
        Glide.with(imageView.context)
            .load(imageUrl)
            .placeholder(R.drawable.ic_ph_media)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.ic_ph_media)
            .override(600, 400)
            .into(imageView)
    }

    /**
     * Returns the system brightness mapped from 0..255 to 0..1, so 128 gives about 0.502. If
     * either setting is missing, the exception skips the assignment and 0.5 is returned.
     */
    fun getScreenBrightness(activity: Activity): Float {
        Timber.tag("UtilsNew").d("getScreenBrightness")
        var brightnessFloat: Float = 0.5f
        var mode = 1
        try {
            mode = Settings.System.getInt(
                activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            )
            val brightness = Settings.System.getInt(
                activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
            brightnessFloat = brightness.toFloat() / 255
            Timber.tag("UtilsNew")
                .d("getScreenBrightness: $brightness: brightnessFloat: $brightnessFloat")
        } catch (e: Settings.SettingNotFoundException) {
            Timber.tag("UtilsNew").e("getScreenBrightness: $e")
        }
        return brightnessFloat
    }

    /**
     * Declared inside the object, so callers need it in scope, such as inside with(AppUtils2) or
     * through a member import. Does nothing when the fragment has no view; requireActivity throws
     * if the fragment is not attached.
     */
    fun Fragment.hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Finishes the current activity before starting the dashboard so it does not stay on the back
     * stack; null or non-FragmentActivity input is only logged.
     */
    fun openDashboard(activity: Activity?) {
        try {
            if (activity !is FragmentActivity) {
                Timber.e("Invalid activity passed or activity is not a FragmentActivity")
                return
            }
            val intent = Intent(activity, DashboardNativeActivity::class.java)
            activity.finish()
            activity.startActivity(intent)
        }catch (ex : Exception){
            Timber.e(ex)
        }
    }

    /**
     * Writes the card context into the caller's bundle under fixed keys and sets it as the
     * target's arguments; the bundle is mutated, and null values are stored as null entries. The
     * position is stored as a String, so readers must use getString. Unlike addFragmentIfAbsent
     * this uses add, stacking the fragment over the current one, and plain commit, which throws if
     * called after the activity has saved its state.
     */
    fun openCardFragment(fragmentTarget: Fragment, mFragmentActivity: FragmentActivity, fragmentName: String?, bundle: Bundle, selectDataPosition : Int, organization: Organization?,
                         cardInfo : CardInfo?, card : Card?,  apiToken : String?, addCard : Boolean, cardName : String?, isDeepLink: Boolean){
        val fragmentManager = mFragmentActivity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        bundle.putString("SELECT_DATA_POSITION", selectDataPosition.toString())
        bundle.putParcelable("ORGANIZATION_MODEL", organization)
        bundle.putString("CARD_NAME", cardName)
        bundle.putParcelable("CARD_INFO_CARD", cardInfo)
        bundle.putParcelable("CARD", card)
        bundle.putString("API_TOKEN", apiToken)
        bundle.putBoolean("ADD_CARD", addCard)
        bundle.putBoolean("IS_DEEP_LINK", isDeepLink)
        fragmentTarget.setArguments(bundle)
        fragmentTransaction.add(R.id.FragmentContainer, fragmentTarget)
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.commit()
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE removes the per-window override set by setScreenBrightness, so the
     * window follows the system brightness again.
     */
    fun resetScreenBrightness(activity: Activity) {
        try {
            Timber.tag("UtilsNew").d("resetLayoutParameters")
            val layoutParams: WindowManager.LayoutParams = activity.window.getAttributes()
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.setAttributes(layoutParams)
        } catch (e: Exception) {
            Timber.tag("UtilsNew").e("resetLayoutParameters: $e")
        }
    }

    /**
     * Runs on Dispatchers.IO and calls callback on the main thread with the absolute path on
     * success or null on failure. The output is "Image.png" or "Image.jpg" in cacheDir, so each
     * call overwrites the last file. The scope is not tied to any lifecycle, so the callback can
     * arrive after the caller's screen is gone. The input bitmap is recycled in finally in every
     * case, so callers must not use it afterwards.
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap, callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // Determine file extension based on the bitmap's alpha channel
            val fileExtension = if (checkBitmapAlpha(bitmap)) "Image.png" else "Image.jpg"
            val cacheFilePath = File(context.cacheDir, fileExtension)
            try {
                // The inner try reports failures through the callback; the outer try makes
                // recycling run even if that reporting throws.
                try {
                    // Clearing first matters when alpha changes between calls: an earlier
                    // Image.jpg is removed before Image.png is written, so only one saved image
                    // remains.
                    clearImageCache(context)
                    // Downscale bitmap if necessary
                    val downscaledBitmap = limitBitmapSize(bitmap)

                    FileOutputStream(cacheFilePath).use { out ->
                        val format = if (checkBitmapAlpha(downscaledBitmap)) {
                            Bitmap.CompressFormat.PNG
                        } else {
                            Bitmap.CompressFormat.JPEG
                        }

                        // Determine compression level
                        val compressionLevel = 90
                        downscaledBitmap.compress(format, compressionLevel, out)
                        out.flush()
                    }

                    // Return the absolute path of the saved file
                    withContext(Dispatchers.Main) {
                        callback(cacheFilePath.absolutePath)
                    }
                } catch (ex : Exception){
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    Timber.e("Error saving bitmap: ${ex.message}")
                }
            } finally {
                if (!bitmap.isRecycled)
                    bitmap.recycle()
            }
        }
    }

    /**
     * Stores the organization, the card name, the position as a String, the localized institution
     * label and the terms URL in the caller's bundle, then replaces the container content and
     * records the transaction on the back stack under fragmentName. Calling addToBackStack before
     * replace works because both are recorded on the same transaction before commit.
     */
    fun openTermsFragment(fragment: Fragment, fragmentName : String, activity: FragmentActivity, bundle: Bundle, selectDataPosition: Int, selectCardName: String, termsConditionUrl: String, organization: Organization){
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction: FragmentTransaction =
            fragmentManager.beginTransaction()
        val instituteName =
            activity.getString(R.string.institution)
        bundle.putParcelable("ORGANIZATION_MODEL", organization)
        bundle.putString("CARD_NAME", selectCardName)
        bundle.putString("SELECT_DATA_POSITION", selectDataPosition.toString())
        bundle.putString("INSTITUTE_NAME", instituteName)
        bundle.putString("TERMS_CONDITION", termsConditionUrl)
        fragment.setArguments(bundle)
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()
    }

}
