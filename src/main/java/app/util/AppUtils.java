/*
 * Static helpers that the app's screens call for navigation, sign-out, SSO links, regional server
 * addresses, images, dates and text formatting. Fragment helpers fill a caller's Bundle, set it as
 * the fragment's arguments and replace R.id.FragmentContainer in a back-stack transaction, while
 * activity helpers wrap Intent launches and results. SecurePreferences is the shared state: SSO
 * builders write STATE_VALUE and the SSO_* keys, region helpers read CURRENT_REGION and
 * DEFAULT_REGION, and logout paths remove session keys, empty DashboardDatabase tables and delete
 * files before returning to the welcome screen. Many methods cast their Context to Activity or
 * FragmentActivity, so callers must pass one.
 */
package app.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.Id123Application;
import com.dorbedex.dorbedex.PassCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.obrora.WidgetsService;

import io.id123.professionalid.R;

import country.Country;
import app.profile.ProfileUpdatePresenter;
import app.profile.model.ApiRequestConfig;
import app.region.api.Domains;
import app.region.api.Region;
import auth.JwtUtils;
import app.account.ProgressListener;
import app.card.Card;
import app.card.Support;
import app.prefs.SecurePreferences;
import logging.Logger;
import app.dashboard.db.DashboardDatabase;
import app.analytics.AnalyticsTracker;
import app.signature.SignatureFileManager;
import app.cache.CardSuccess;
import app.card2.BackStackTags;
import app.verify.VerifyDataHolder;
import app.inbox.InboxMessage;
import org.ralmeno.OrganizationSearchEvent;
import app.card.CardInfo;
import model.Organization;
import model.OrganizationItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the mutable fields below are shared across the whole process and are
 * read and written without any synchronization.
 */
public class AppUtils {

    private static final SecureRandom random = new SecureRandom();
    public static int sCount = 16;

    public static final Double[] sValues = new Double[2];
    /**
     * Holds whatever was last passed to setState and is returned by getState; logoutRegion resets
     * it to null. generateState only computes and returns a value and never writes this field.
     */
    private static String state = null;
    public static Boolean sFlag = Boolean.FALSE;
    /**
     * Boolean is immutable, so this copies the reference sFlag held when the class was
     * initialized; later assignments to sFlag are not seen through this field.
     */
    public static Boolean sFlagAlias = sFlag;

    /**
     * Built from three alternatives: a leading plus sign followed by digit groups with an optional
     * extension suffix, a North American style number whose area code and exchange digits follow
     * the [2-9] rules with an optional extension after #, x, ext or extension, and a second
     * plus-prefixed form. linkifyPhoneNumbers uses it for short and mid-length digit runs, and
     * Patterns.PHONE only for longer ones.
     */
    public static final Pattern phonePattern = Pattern.compile(
            "(?:^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}" +    // International numbers
                    "(?:ext\\d{1,5}|EXT\\d{1,5}|Ext\\d{1,5}|extension\\d{1,5}|" +
                    "#\\d{1,5}| Ext \\d{1,5}| ext \\d{1,5}| ext\\d{1,5}| #\\d{1,5}| extension\\d{1,5}| EXT\\d{1,5}| Ext\\d{1,5})?$)" +
                    "|(?>^(?!\\(\\d{10}\\)\\s*|\\d{10})(?=^(?:\\+?1\\s*(?:[.-]\\s*)?)?(?!.*\\(.*|.*\\).*)(?:[2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])" +
                    "|.*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]).*)(?:\\+?1\\s*(?:[.-]\\s*)?)?\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])" +
                    "\\)?\\s*(?:[.-]\\s*)?([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(?:\\s*(?:#|x\\.?|ext\\.?|extension\\.?|Ext)\\s*(\\d{1,15}))?" + 
                    "|^\\+(?:\\d{1,3}\\s?)?(?:\\(\\d+\\)\\s?)?(?:\\d{1,5}[-\\s]?)*\\d{1,10}(?:ext\\d{1,5}|Ext\\d{1,5}|x\\d{1,5}| ext\\d{1,5}| Ext\\d{1,5})?$)");

    // Encode Bitmap image to Base64
    public static String encodeBitmap(Bitmap bitmapImage) {
        // A null bitmap returns null without compressing, the same result as a compression failure
        // below, so callers cannot tell the two cases apart.
        if (bitmapImage == null) {
            Logger.debug("Bitmap image is null");
            return null;
        }

        try {
            // Convert Bitmap to byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 50 drops any alpha channel and loses detail; the bytes are then
            // Base64-encoded with the DEFAULT flag, which inserts line breaks, and base64ToBitmap
            // decodes with the same flag.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] byteArrayImage = baos.toByteArray();

            // Encode byte array to Base64
            return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure during compression or encoding is logged and turned into null rather
            // than thrown.
            Logger.logException(e, "Error converting bitmap to Base64");
            return null;
        }
    }


    /**
     * Hides the soft keyboard only while the input method reports it is accepting text; otherwise
     * the call does nothing. Any failure, such as a null activity, is logged and swallowed.
     */
    public static void hideKeyboard(Activity mActivity) {
        try {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                // Any view in the window yields the same window token, so the decor's root view
                // works even when no view has focus.
                View view = mActivity.getWindow().getDecorView().getRootView();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Announces the message for accessibility, writes the card arguments into the caller's Bundle,
     * replaces the container fragment and pushes the transaction onto the back stack. The Bundle
     * must not be null and is mutated in place, becoming the fragment's arguments.
     */
    public static void showCardFragment(final Fragment fragment, FragmentActivity mActivity, String announcementMsg,
                                        Bundle mBundle, int selectDataPosition, final CardInfo mCardInfo, final Card mCard, String apiToken, boolean isModifyFlow, boolean isDeepLink) {
        // The announcement and the window-state event are sent before the transaction is even
        // started, so the spoken message precedes the new fragment appearing.
        mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
        mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The position is stored as a String, so the receiving fragment has to parse it back to a
        // number.
        mBundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        mBundle.putParcelable("CARD_INFO_CARD", mCardInfo);
        mBundle.putParcelable("CARD", mCard);
        mBundle.putString("API_TOKEN", apiToken);
        // The ADD_CARD key carries the isModifyFlow flag; readers of ADD_CARD get this value under
        // that name.
        mBundle.putBoolean("ADD_CARD", isModifyFlow);
        mBundle.putBoolean("IS_DEEP_LINK", isDeepLink);
        fragment.setArguments(mBundle);
        mFragmentTransaction.replace(R.id.FragmentContainer, fragment);
        // The announcement message doubles as the back-stack entry name, so a popBackStack call
        // with the same string can target this entry.
        mFragmentTransaction.addToBackStack(announcementMsg);
        // commit is asynchronous and throws IllegalStateException if the activity has already
        // saved its state; replaceFragment and showOrganizationFragmentSafe handle that case
        // differently.
        mFragmentTransaction.commit();
    }


    /**
     * Opens a blocking connection and decodes the stream directly; on the main thread the platform
     * throws NetworkOnMainThreadException, which is caught here and turned into null, as are bad
     * URLs and I/O errors. decodeStream also yields null when the bytes are not an image.
     */
    public static Bitmap downloadBitmap(String urlString) {
        try {
            URL url = new URL(urlString);
            InputStream inputStream = url.openConnection().getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }


    /**
     * Unlike hideKeyboard(Activity), this hides the keyboard unconditionally using the given
     * view's window token; a null context or view throws instead of being caught.
     */
    public static void hideSoftInput(Context ctx, View view) {
        InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Same transaction as showCardFragment but also stores the organization and CARD_NAME; it does
     * not write IS_DEEP_LINK, so a reused Bundle keeps whatever value it already had there.
     */
    public static void showOrganizationFragment(final Fragment fragment, FragmentActivity mActivity, String announcementMsg,
                                                Bundle mBundle, int selectDataPosition, final Organization mOrganization,
                                                final CardInfo mCardInfo, final Card mCard, String apiToken, boolean isModifyFlow, String cardName) {
        mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
        mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mBundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        mBundle.putParcelable("ORGANIZATION_MODEL", mOrganization);
        mBundle.putString("CARD_NAME", cardName);
        mBundle.putParcelable("CARD_INFO_CARD", mCardInfo);
        mBundle.putParcelable("CARD", mCard);
        mBundle.putString("API_TOKEN", apiToken);
        mBundle.putBoolean("ADD_CARD", isModifyFlow);
        fragment.setArguments(mBundle);
        mFragmentTransaction.replace(R.id.FragmentContainer, fragment);
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.commit();
    }


    /**
     * The string is UTF-8 encoded first; a null input throws inside the try and the method returns
     * an empty string instead of null.
     */
    public static String encodeBase64(String str) {
        String encodeBase64 = "";
        try {
            encodeBase64 = Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return encodeBase64;
    }


    /**
     * The context must be an Activity or the casts throw ClassCastException, which is not caught
     * here. Nothing happens when no view currently has focus.
     */
    public static void hideKeyboardForContext(Context context) {
        View view = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null)
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Carries the same arguments as showOrganizationFragment plus IS_DEEP_LINK, but sends no
     * accessibility announcement or window-state event before the transaction.
     */
    public static void showCardWithOrgFragment(final Fragment fragment, FragmentActivity mActivity, String announcementMsg,
                                               Bundle mBundle, int selectDataPosition, final Organization mOrganization,
                                               final CardInfo mCardInfo, final Card mCard, String apiToken,
                                               boolean isModifyFlow, String cardName, boolean isDeepLink) {
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mBundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        mBundle.putParcelable("ORGANIZATION_MODEL", mOrganization);
        mBundle.putString("CARD_NAME", cardName);
        mBundle.putParcelable("CARD_INFO_CARD", mCardInfo);
        mBundle.putParcelable("CARD", mCard);
        mBundle.putString("API_TOKEN", apiToken);
        mBundle.putBoolean("ADD_CARD", isModifyFlow);
        mBundle.putBoolean("IS_DEEP_LINK", isDeepLink);
        fragment.setArguments(mBundle);
        mFragmentTransaction.replace(R.id.FragmentContainer, fragment);
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.commit();
    }


    /**
     * Parses a timestamp of the form year-month-dayThour:minute:second followed by a numeric zone
     * offset and returns epoch milliseconds.
     */
    public static long parseIsoDate(String date) {
        // A new SimpleDateFormat per call means no instance is shared between threads, which that
        // class does not support; it uses the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            final Date parseDate = format.parse(date);
            if (parseDate != null) {
                return parseDate.getTime();
            }
        } catch (ParseException e) {
            Logger.logException(e);
        }

        // Zero is returned both for unparseable input and for the epoch itself, so callers cannot
        // distinguish the two; only ParseException is caught.
        return 0;
    }

    // Requests are not intercepted
    public static WebResourceResponse interceptRequest(WebView webView, String url) {
        return null;
    }


    /**
     * The widest of the card fragment helpers: it writes every key the others write plus
     * IS_FIRST_STEP, ACCESS_CODE and CUSTOMER_REF. Like showCardWithOrgFragment it makes no
     * accessibility announcement.
     */
    public static void showFullCardFragment(final Fragment fragment, FragmentActivity mActivity, String announcementMsg,
                                            Bundle mBundle, int selectDataPosition, final Organization mOrganization,
                                            final CardInfo mCardInfo, final Card mCard, String apiToken,
                                            boolean isModifyFlow, String cardName, boolean isDeepLink, boolean isFirstStep, String accessCode, String customerRef) {
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mBundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        mBundle.putParcelable("ORGANIZATION_MODEL", mOrganization);
        mBundle.putString("CARD_NAME", cardName);
        mBundle.putParcelable("CARD_INFO_CARD", mCardInfo);
        mBundle.putParcelable("CARD", mCard);
        mBundle.putString("API_TOKEN", apiToken);
        mBundle.putBoolean("ADD_CARD", isModifyFlow);
        mBundle.putBoolean("IS_DEEP_LINK", isDeepLink);
        mBundle.putBoolean("IS_FIRST_STEP", isFirstStep);
        mBundle.putString("ACCESS_CODE", accessCode);
        mBundle.putString("CUSTOMER_REF", customerRef);
        fragment.setArguments(mBundle);
        mFragmentTransaction.replace(R.id.FragmentContainer, fragment);
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.commit();
    }


    /**
     * Returns the absolute path of a folder named after the app_name string inside the app's files
     * directory, and null only when the context is null.
     */
    public static String createAppFolder(Context context) {
        // Check if the context is null
        if (context == null) {
            Logger.debug("Context is null. Cannot create folder.");
            return null;
        }

        // Get the files directory of the application
        File tempDir = context.getFilesDir();
        File appFolder = new File(tempDir, context.getResources().getString(R.string.app_name));

        try {
            // Delete the existing folder if it exists
            deleteFile(appFolder);
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e);
        }

        // Create the directory if it doesn't exist
        if (!appFolder.exists()) {
            try {
                // Create the directory if it doesn't exist
                String docPath = appFolder.getAbsolutePath();
                // Failures here are only logged, so the path is returned even when the folder
                // could not be created.
                createDirectory(docPath);
            } catch (Exception e) {
                // Log the exception
                Logger.logException(e);
            }
        }

        // Return the absolute path of the app folder
        return appFolder.getAbsolutePath();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the system does not report, which
     * is mapped to false and logged, so a normal not-installed result also appears in the logs.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e);
            return false;
        }
    }


    /**
     * Stores the step arguments without CARD_NAME, ACCESS_CODE or CUSTOMER_REF and without an
     * accessibility announcement.
     */
    public static void showStepFragment(final Fragment fragment, FragmentActivity mActivity, String announcementMsg,
                                        Bundle mBundle, int selectDataPosition, final Organization mOrganization,
                                        final CardInfo mCardInfo, final Card mCard, String apiToken, boolean isModifyFlow,
                                        boolean isDeepLink, boolean isFirstStep) {
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mBundle.putString("SELECT_DATA_POSITION", String.valueOf(selectDataPosition));
        mBundle.putParcelable("ORGANIZATION_MODEL", mOrganization);
        mBundle.putParcelable("CARD_INFO_CARD", mCardInfo);
        mBundle.putParcelable("CARD", mCard);
        mBundle.putString("API_TOKEN", apiToken);
        mBundle.putBoolean("ADD_CARD", isModifyFlow);
        mBundle.putBoolean("IS_DEEP_LINK", isDeepLink);
        mBundle.putBoolean("IS_FIRST_STEP", isFirstStep);
        fragment.setArguments(mBundle);
        mFragmentTransaction.replace(R.id.FragmentContainer, fragment);
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.commit();
    }

    // Function to create a directory
    private static File createDirectory(String directoryName) {
        // Create a new File object with the specified directory name
        File directory = new File(directoryName);

        // Check if the directory exists
        if (!directory.exists()) {
            // If the directory does not exist, create it
            directory.mkdirs();
        }

        // Return the File object representing the directory
        return directory;
    }


    /**
     * Starts from true and flips to false only when a process with foreground importance lists
     * this app's package; any exception, including iterating a null process list, leaves the
     * result true.
     */
    public static boolean isAppInBackground(Context context) {
        boolean inBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Objects.requireNonNull(am);

            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only IMPORTANCE_FOREGROUND counts; a visible but not foreground process still
                // reports the app as in the background.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            inBackground = false;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.debug("Exception : " + e.getMessage());
        }
        return inBackground;
    }


    /**
     * Removes the three SSO keys that loginWithSso, loginSsoInvitation and buildSsoSignInUrl
     * write, so a later SSO flow starts without stale institute, token or template values.
     */
    public static void clearSsoPreferences(Context mContext, SecurePreferences securePreferences) {
        securePreferences.remove(mContext, "SSO_INSTITUTE_ID"); //Clear institute id for sso users
        securePreferences.remove(mContext, "SSO_API_TOKEN"); // Clean sso api token
        securePreferences.remove(mContext, "SSO_TEMPLATE_ID"); // Clean sso template Id
    }


    /**
     * Produces a state value by hashing the current ISO timestamp concatenated with the device id,
     * giving a 64-character lowercase hex string from sha256Hex.
     */
    public static String generateState() {
        String generatedState;
        try {
            String timestamp = new DateUtils().nowIso();
            DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
            @SuppressLint("StaticFieldLeak")
            Context context = Id123Application.Companion.getContext();
            // The application context must already be set; otherwise requireNonNull throws and the
            // method falls through to the empty result.
            Objects.requireNonNull(context);
            String deviceId = deviceIdProvider.getDeviceId(context);
            String dataToHash = timestamp + deviceId;
            generatedState = sha256Hex(dataToHash);
        } catch (Exception e) {
            Logger.logException(e);
            // On any failure the state is an empty string; the SSO URL builders still append it,
            // so the URL then carries an empty state parameter and an empty STATE_VALUE is stored.
            generatedState = "";
        }
        return generatedState;
    }


    /**
     * Both inputs are in seconds. Example: created 1000 with 60 seconds to live gives 1060; at
     * current time 1060 the token is not expired, at 1061 it is, because only a strictly earlier
     * expiry counts.
     */
    public static boolean isExpired(long createdAtEpochSeconds, long expiresInSeconds) {
        long expirationTime = createdAtEpochSeconds + expiresInSeconds;
        long currentTime = currentTimeSeconds();
        boolean isExpired = expirationTime < currentTime;
        return isExpired;
    }


    /**
     * Chooses link patterns from the count of digits in the text: up to 4 digits link with
     * phonePattern and then also email and web links; 6 to 15 digits link phone numbers only; more
     * than 15 use Patterns.PHONE only. A null view does nothing.
     */
    public static void linkifyPhoneNumbers(TextView mTextView, int color) {

        if (mTextView != null) {
            // All non-digits are stripped first, so "Call 555-0123" becomes "5550123" (7 digits)
            // and takes the phone-only branch.
            String text = mTextView.getText().toString().replaceAll("\\D+", "");

            // Email and web links are skipped once a longer phone number has been linked
            boolean linkEmailAndWeb = true;

            // The [0-9]+ test needs at least one digit, so text without digits skips all phone
            // branches and gets only email and web links.
            if (text.matches("[0-9]+") && text.length() <= 4) {

                Linkify.addLinks(mTextView, phonePattern, "tel:", Linkify.sPhoneNumberMatchFilter,
                        Linkify.sPhoneNumberTransformFilter);

                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                mTextView.setLinkTextColor(color);

            } else if (text.matches("[0-9]+") && text.length() >= 6 &&
                    text.length() <= 15) {

                // Text with exactly 5 digits matches none of the three branches and therefore gets
                // only email and web links.
                Linkify.addLinks(mTextView, phonePattern, "tel:", Linkify.sPhoneNumberMatchFilter,
                        Linkify.sPhoneNumberTransformFilter);
                linkEmailAndWeb = false;

            } else if (containsDigits(text) && text.length() > 15) {

                // Above 15 digits the platform phone pattern is used instead of phonePattern.
                Linkify.addLinks(mTextView, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter,
                        Linkify.sPhoneNumberTransformFilter);
                linkEmailAndWeb = false;

            }

            // Email and web links are added only when no phone branch cleared the flag, so
            // mid-length and long digit runs never get email or web links.
            if (linkEmailAndWeb) {
                Linkify.addLinks(mTextView, Patterns.EMAIL_ADDRESS, "mailto:");

                mTextView.setLinkTextColor(color);

                Linkify.addLinks(mTextView, Patterns.WEB_URL, "https://");

                mTextView.setMovementMethod(LinkMovementMethod.getInstance());

                mTextView.setLinkTextColor(color);

                Linkify.addLinks(mTextView, Patterns.WEB_URL, "http://");
            }

            // A LinkMovementMethod is required for the added spans to react to taps; it and the
            // link color are set again here so every branch ends with them in place.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            mTextView.setLinkTextColor(color);

        }

    }


    /**
     * Integer division truncates, so 1999 ms past a second boundary still reads as the earlier
     * second.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }


    /**
     * Reads the current resource configuration's night bits, so it reflects the mode the context
     * is actually using, including any AppCompat override; a null context returns false.
     */
    public static boolean isDarkTheme(Context context) {
        // Check if the context is null
        if (context == null) {
            Logger.debug("Context is null. Cannot determine theme.");
            return false;
        }

        // Get the night mode flags from the context's configuration
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Check if the night mode flags indicate dark mode
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * Sets RESULT_OK with an empty Intent before finishing, so the caller's onActivityResult sees
     * success but no extras.
     */
    public static void finishWithOk(Activity activity) {
        Intent returnIntent = new Intent();
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }


    /**
     * Replaces any existing accessibility delegate on the view with one that sets the content
     * description only on the accessibility node, leaving the view's own contentDescription
     * property unchanged.
     */
    public static void setAccessibilityDescription(View v, String description) {
        try {
            ViewCompat.setAccessibilityDelegate(v, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setContentDescription(description);
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Compares the default display's width in pixels against 480, so the result depends on
     * orientation as well as on the device.
     */
    public static boolean isSmallScreen(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x <= 480;
    }


    /**
     * Same as finishWithOk but passes the caller's Intent through as the result data.
     */
    public static void finishWithResult(Activity activity, Intent returnIntent) {
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

    /**
     * Deletes every row from each listed table while keeping the tables, including user info and
     * region data, so after this call no region or card remains cached for any account.
     */
    private static void clearDatabaseCaches(Context mContext) {
        DashboardDatabase database = DashboardDatabase.getInstance(mContext);
        database.deleteFromTable("iDeeDashboardUserInfo");
        database.deleteFromTable("iDeeSSODetails");
        database.deleteFromTable("iDeeDashboardCardInfo");
        database.deleteFromTable("iDeeDashboardDeviceInfo");
        database.deleteFromTable("iDeeRegion");
        database.deleteFromTable("iDeeDashboardNotificationInfo");
        database.deleteFromTable("iDeeDashboardLanleRiaInfo");
        database.deleteFromTable("iDeeDashboardBarCodeImageCache");
        database.deleteFromTable("iDeeDashboardCardFieldsJsonInfo");
        database.deleteFromTable("iDeeDashboardCardImageLogoCache");
        database.deleteFromTable("iDeeDashboardCardImageRectangleLogoCache");
    }

    /**
     * Returns true for any location mode other than off; a missing setting is logged and reported
     * as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            // Handle the exception, log it if needed
            Logger.error(e, "Location mode setting not found, returning false.");
            return false;
        }
    }


    /**
     * Returns the list under the caller-chosen extra key with RESULT_OK, then finishes.
     */
    public static void finishWithList(final Activity activity, final String bundleName,
                                      final ArrayList<String> dbStringList) {
        Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra(bundleName, dbStringList);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }


    /**
     * Logs and returns when the cache directory is missing; otherwise delegates to
     * deleteRecursively, which removes the cache directory itself as well as its contents.
     */
    public static void clearCache(Context context) {
        // Get the cache directory
        File cacheDir = context.getCacheDir();

        // Check if the cache directory exists
        if (cacheDir != null && cacheDir.exists()) {
            // Try to delete the cache files
            try {
                deleteRecursively(cacheDir);
                Logger.info("Cache successfully deleted.");
            } catch (Exception e) {
                Logger.error(e, "Failed to delete cache.");
            }
        } else {
            Logger.notice("Cache directory does not exist.");
        }
    }


    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network means false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sets RESULT_OK with a single string extra and updates lock and registration flags before
     * finishing. IS_NOT_REGISTERED is always written false, while the lock keys change only when
     * isPinSet is false.
     */
    public static void finishWithExtra(final Activity activity, final String bundleName,
                                       final String bundleValue, boolean isPinSet) {

        SecurePreferences securePreferences = new SecurePreferences();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(bundleName, bundleValue);

        activity.setResult(Activity.RESULT_OK, returnIntent);
        if (!isPinSet) {
            securePreferences.putBoolean(Id123Application.Companion.getContext(), "IS_PIN_NOT_SET", false);
            // KEY_IS_LOCKED is the value openPassCodeActivity checks, so after this line that
            // method takes its locked branch.
            securePreferences.putString(activity, "KEY_IS_LOCKED", "IS_LOCKED");
        }
        securePreferences.putBoolean(Id123Application.Companion.getContext(), "IS_NOT_REGISTERED", false);
        activity.finish();
    }


    /**
     * Unlike deleteFile, stops at the first child that cannot be deleted and returns false,
     * leaving later siblings and the directory itself in place.
     */
    private static boolean deleteRecursively(File dirOrFile) {
        // Check if the directory or file is null
        if (dirOrFile == null) {
            return false;
        }

        // If the directory or file is a directory, recursively delete its contents
        if (dirOrFile.isDirectory()) {
            // List the contents of the directory
            String[] children = dirOrFile.list();

            // If the directory is not null, recursively delete its contents
            if (children != null) {
                for (String child : children) {
                    // Create a new File object for the child
                    File childFile = new File(dirOrFile, child);

                    // Recursively delete the child
                    if (!deleteRecursively(childFile)) {
                        // If any child deletion fails, log a warning and return false
                        Logger.notice("Failed to delete: " + child);
                        // Returning here leaves the remaining children and the parent directory
                        // undeleted.
                        return false;
                    }
                }
            }
            // Delete the directory itself
            return dirOrFile.delete();
        }
        // If the file is a file, attempt to delete it
        else if (dirOrFile.isFile()) {
            // Attempt to delete the file
            boolean deleted = dirOrFile.delete();
            // If the deletion is successful, return true
            if (deleted) {
                return true;
            }
            // If the deletion fails, return false
            else {
                return false;
            }
        }
        // If the file is neither a directory nor a file, return false
        else {
            // A path that does not exist is neither a directory nor a file, so it reports false.
            return false;
        }
    }


    /**
     * The literal text "null" is treated as empty too, so a value that was stringified from null
     * reads as missing; whitespace-only strings are not treated as empty.
     */
    public static boolean isNullOrEmpty(String st) {
        return st == null || st.isEmpty() || st.equals("null");
    }


    /**
     * Chooses the app-wide night mode from stored preferences; only Activity contexts are
     * affected, other contexts just initialize the preferences.
     * AppCompatDelegate.setDefaultNightMode applies to the whole process, not just this activity.
     */
    public static void applyAppTheme(SecurePreferences mSecurePreferences, Context c) {
        try {
            // Preferences are initialized before any contains or getBoolean call below reads them.
            mSecurePreferences.initPreferences(c);
            if (c instanceof Activity) {
                Activity activity = (Activity) c;
                // Below Android P the app is always forced into light mode with dark status bar
                // icons on a white bar, ignoring stored choices.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    // Use light mode and draw a light status bar
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    activity.getWindow().setStatusBarColor(Color.WHITE);
                } else if (mSecurePreferences.contains("DARK_MODE_SYSTEM_DEFAULT", c) && !mSecurePreferences.getBoolean(c, "DARK_MODE_SYSTEM_DEFAULT")) {
                    // Check if the dark mode is enabled
                    if (mSecurePreferences.getBoolean(c, "DARK_MODE")) {
                        // Set the app theme to dark mode
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                    } else {
                        // Set the app theme to light mode
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                    }
                } else {
                    // Set the app theme to follow the system default mode
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

                }
            }
        } catch (Exception e) {
            // Log the exception
            Logger.error(e, "Error occurred while setting the app theme");
        }
    }


    /**
     * Deletes the files directory's contents and then the directory itself through deleteFile;
     * failures are logged and do not stop the caller.
     */
    public static void clearFilesDir(Activity instance) {
        try {
            String filesDir = instance.getFilesDir().getAbsolutePath();
            File tempDir = new File(filesDir);
            deleteFile(tempDir);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Returns true when accessibility is enabled and at least one service providing spoken
     * feedback is active, whichever service that is; a null context or disabled manager returns
     * false.
     */
    public static boolean isTalkBackEnabled(Context context) {
        // Check if the context is null
        if (context == null) {
            Logger.debug("Context is null. Cannot determine TalkBack status.");
            return false;
        }

        // Get the accessibility manager from the context
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Check if the accessibility manager is null or disabled
        if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
            return false;
        }

        // Get the list of enabled accessibility services
        List<AccessibilityServiceInfo> serviceInfoList =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

        // Check if the list is empty
        return !serviceInfoList.isEmpty();
    }


    public static void configureWebView(Context context, WebView webView) {
    }


    /**
     * Depth-first delete that always continues past failures, trying every child and then the path
     * itself, and logs each success or failure instead of returning a result.
     */
    private static void deleteFile(File path) {
        // Check if the path is not null
        if (path == null) {
            Logger.debug("File or directory is null. Cannot delete.");
            return;
        }

        // If the path is a directory, recursively delete its contents
        if (path.isDirectory()) {
            // listFiles returns null on an I/O error, in which case only the directory delete
            // itself is attempted and fails if the directory is not empty.
            File[] files = path.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFile(child);
                }
            }
        }

        // Attempt to delete the file or directory
        boolean deleted = path.delete();

        // Log the result of the deletion operation
        if (deleted) {
            Logger.debug("Deleted: " + path.getAbsolutePath());
        } else {
            Logger.debug("Failed to delete: " + path.getAbsolutePath());
        }
    }

    /**
     * Returns 0 only when both cards have non-null organization names that are equal ignoring
     * case; every other pair, including any with a null name, yields 1.
     */
    private static int compareRegionsByName(Object o1, Object o2) {
        if (((Card) o1).getOrganizationName() != null && ((Card) o2).getOrganizationName() != null) {
            String orgName1 = ((Card) o1).getOrganizationName();
            String orgName2 = ((Card) o2).getOrganizationName();
            return orgName1.equalsIgnoreCase(orgName2) ? 0 : 1;
        } else {
            return 1;
        }
    }


    /**
     * Sets FLAG_SECURE, which blocks screenshots and hides content in the recent-apps preview,
     * unless the package name contains "stage"; errors are only logged.
     */
    public static void disableScreenshots(Activity mActivity) {
        try {
            // Check if the app is not a staging build
            if (!mActivity.getPackageName().contains("staging") &&
                    !mActivity.getPackageName().contains("stage")) {
                // Disable screenshots by setting the secure flag on the window
                Window window = mActivity.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            // Log the exception
            Logger.debug(e.toString());
        }
    }


    /**
     * Signatures are deleted only when the manager reports some exist; failures are logged and
     * never stop the logout flows that call this.
     */
    private static void clearDeviceData(Context context, SignatureFileManager signatureFileManager) {
        try {
            // Check if signature data exists in the internal storage
            if (signatureFileManager.hasSignatures(context)) {
                // Delete all signature data from the internal storage
                signatureFileManager.deleteAllSignatures(context);
            }
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e);
        }
    }

    private static void enableView(final View v) {

        v.setEnabled(true);

    }


    /**
     * Hashes the UTF-8 bytes with SHA-256 and renders each byte as two lowercase hex digits,
     * giving 64 characters.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns negative bytes into 0 to 255, and the single-digit
                // padding keeps width fixed: byte 0x0a gives "a", padded to "0a".
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // A missing SHA-256 provider becomes an unchecked exception, which generateState
            // catches and turns into an empty string.
            throw new RuntimeException(e);
        }
    }


    /**
     * Appends every entry of the array to the view's existing text in order, with the entry at
     * index cardTerm rendered bold, underlined and colored; cardTerm must be a valid index or the
     * first line throws.
     */
    public static TextView appendBoldItem(TextView textView, int cardTerm, String[] cardTermArray, String color) {
        String formattedText = formatColoredHtml(cardTermArray[cardTerm], color);
        // The HTML markup from formatColoredHtml supplies color and bold, and the two spans then
        // cover the whole converted text.
        SpannableString spannableString = new SpannableString(Html.fromHtml(formattedText));
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        for (int i = 0; i < cardTermArray.length; i++) {
            if (i == cardTerm) {
                textView.append(spannableString);
            } else {
                textView.append(cardTermArray[i]);
            }
        }
        return textView;
    }


    /**
     * Orders newest first by comparing card2 to card1; when either date is null the pair compares
     * equal, so such cards keep no defined position relative to dated ones.
     */
    private static int compareCardsByDate(Card card1, Card card2) {
        if (card2.getUpdatedAt() != null && card1.getUpdatedAt() != null) {
            return card2.getUpdatedAt().compareTo(card1.getUpdatedAt());
        } else {
            return 0;
        }
    }


    /**
     * Compares the STATE_BUNDLE_VALUE extra from the launching intent with the value stored under
     * the same key, ignoring case, and shows an error dialog on mismatch. Missing extras or an
     * empty or "null" state skip the check entirely.
     */
    public static void checkStateBundle(Activity activity, SecurePreferences securePreferences) {
        if (activity.getIntent().getExtras() != null) {
            String state = activity.getIntent().getExtras().getString("STATE_BUNDLE_VALUE");
            if (!isNullOrEmpty(state)) {
                String storedState = securePreferences.getString(activity, "STATE_BUNDLE_VALUE");
                if (!storedState.equalsIgnoreCase(state)) {
                    // Every dialog callback is empty, so the dialog only informs the user; no
                    // navigation or cleanup follows a mismatch.
                    new AppDialogs(activity,
                            activity.getResources().getString(R.string.error_title),
                            activity.getResources().getString(R.string.app_cannot_process_the_action),
                            activity.getResources().getString(R.string.ok), new ActionCallback() {
                        @Override
                        public void onResult(int which, String data1, String data2, Organization organizationModel) {

                        }

                        @Override
                        public void onMessage(CharSequence msg) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDone() {

                        }


                    });
                }
            }
        }
    }

    /**
     * Rounds dp times density to the nearest pixel. Example: 10 dp at density 2.75 gives 27.5,
     * rounded to 28.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }


    /**
     * Performs the full single-account sign-out that unlinkDeviceWithDelay schedules, ending on
     * the welcome screen; errors are logged and stop the remaining steps.
     */
    private static void logoutAndNavigate(SecurePreferences securePreferences, Activity activity, Context context, DashboardDatabase mDatabaseInstance) {
        try {
            // Clear dashboard flag
            securePreferences.remove(activity, "SUCCESS_DASHBOARD");
            // The dashboard flag is removed before the session is cleared, so buildRegionParam
            // stops adding a region parameter afterwards.
            securePreferences.clearSession(activity);
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_SYNC_API_ERROR, "cause", "Device not found");
            AnalyticsTracker.noOp();
            // Mark the tutorial as done, clear caches and close the database connection
            markTutorialDone(context);
            // Table rows are deleted before the database is closed; reversing these two calls
            // would have the deletes run on a closed connection.
            clearDatabaseCaches(context);
            mDatabaseInstance.close();

            // Finish the activity and navigate to the welcome page
            activity.finishAffinity();
            // startActivityClearTask starts the welcome screen and calls finishAffinity again, so
            // the task ends with only that screen.
            startActivityClearTask(activity, WelcomeAddIdCard.class, null, false);
        } catch (Exception e) {
            Logger.error(e, "Error during logout process");
        }
    }


    /**
     * The context must be an Activity because the snackbar attaches to its content view; a null
     * context returns silently. Text is 18sp black, centered, on an error or confirm color
     * background.
     */
    public static void showSnackbar(String message, Context context, boolean isError) {
        // Check if the context is null
        if (context == null) {
            return;
        }

        // Get the content view of the activity
        View contentView = ((Activity) context).findViewById(android.R.id.content);

        // Create a Snackbar instance
        Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_LONG);

        // Get the view of the Snackbar
        View snackbarView = snackbar.getView();

        // Get the text view of the Snackbar
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);

        // Set the text size and text color
        textView.setTextSize(18);
        // The black text color is fixed regardless of theme, so it relies on the background colors
        // set next for contrast.
        textView.setTextColor(Color.BLACK);

        // Set the background color based on the error status
        snackbarView.setBackgroundResource(isError ? R.color.error_color : R.color.confirm_color);

        // Set the text alignment
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Show the Snackbar
        snackbar.show();
    }


    public static boolean isValidEmail(Context context, String email) {
        final String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "[\\@]{1}" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "([\\.]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

        // The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Repeats until the encoded size is at most 500000 bytes: each pass decodes the current bytes,
     * shrinks both sides to 80 percent and re-encodes as PNG. Example: 2000x1500 becomes
     * 1600x1200, then 1280x960, each pass keeping 64 percent of the pixels.
     */
    private static byte[] compressImage(byte[] imageBytes) {
        while (imageBytes.length > 500000) {
            // Calculate the compression ratio
            double compressionRatio = 0.8;

            // decodeByteArray returns null for bytes it cannot decode, and nothing here catches
            // the resulting NullPointerException.
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();
            int newWidth = (int) (originalWidth * compressionRatio);
            int newHeight = (int) (originalHeight * compressionRatio);

            Bitmap compressedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int quality = 100;
            // PNG is lossless and ignores the quality argument, so only the dimension cut reduces
            // the size.
            compressedBitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);

            imageBytes = outputStream.toByteArray();
        }

        return imageBytes;
    }

    /**
     * Shows a two-button dialog; the location settings screen is opened from the onCancel
     * callback, and the other callbacks do nothing. The context must be an Activity.
     */
    public static void showLocationDialog(Context mContext) {
        Activity activity = (Activity) mContext;
        new AppDialogs(activity, activity.getResources().getString(R.string.error_title),
                activity.getResources().getString(R.string.would_you_like_to_enable_location_in_your_phone_settings_to_use_this_feature),
                mContext.getResources().getString(R.string.yes_continue),
                mContext.getResources().getString(android.R.string.cancel), new ActionCallback() {
            @Override
            public void onResult(int which, String data1, String data2, Organization organizationModel) {

            }

            @Override
            public void onMessage(CharSequence msg) {

            }

            @Override
            public void onCancel() {
                activity.startActivity(new Intent
                        (Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onDone() {

            }
        });
    }


    /**
     * The "" + prefix turns a null text into the four characters "null" instead of failing. The
     * span applies the fixed font family name to the whole string.
     */
    public static SpannableString createRobotoSpan(String text) {
        SpannableString spannableString = new SpannableString("" + text);
        spannableString.setSpan(new TypefaceSpan("Roboto-Regular.ttf"),
                0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Full sign-out for the signed-in account: optional toast, signature and cache cleanup,
     * deletion of per-card image files for the default region, database wipe, widget refresh,
     * files-directory wipe and a jump to the welcome screen. Any failure stops the remaining steps
     * and is only logged.
     */
    public static void logoutSuccess(Activity act, String message, SecurePreferences securePreferences, boolean isSuccess) {
        try {
            if (isSuccess) {
                showToast(message, act, false);
            }

            SignatureFileManager signatureFileManager = new SignatureFileManager();
            clearDeviceData(act, signatureFileManager);

            securePreferences.remove(act, "SUCCESS_DASHBOARD");
            // The session is cleared before the database work; the DEFAULT_REGION lookup below
            // still runs afterwards, so it depends on clearSession leaving that key in place.
            securePreferences.clearSession(act);

            markTutorialDone(act);
            clearCache(act);

            DashboardDatabase mDashboardDatabase = DashboardDatabase.getInstance(act);

            try {
                // Cards are read for the stored DEFAULT_REGION, before clearDatabaseCaches removes
                // the card rows that this lookup needs.
                ArrayList<Card> regionCards = mDashboardDatabase.getRegionCards(securePreferences.getString(act, "DEFAULT_REGION"));
                if (!regionCards.isEmpty()) {
                    for (Card c : regionCards) {
                        // Each card's file is named after its organization, as
                        // filesDir/OrganizationName.png; a null organization name produces
                        // "null.png". Missing files are skipped, and only a failed delete of an
                        // existing file is logged.
                        String uri = "file://" + act.getFilesDir().getPath() + File.separator + c.getOrganizationName() + ".png";
                        Uri filePath = Uri.parse(uri);
                        if (filePath.getPath() != null) {
                            File signatureFile = new File(Objects.requireNonNull(filePath.getPath()));
                            if (signatureFile.exists() && !signatureFile.delete()) {
                                Logger.debug("logOutSuccessFailed to delete signature file: %s", signatureFile.getAbsolutePath());
                            }
                        }
                    }
                }
                // CURRENT_REGION is set to an empty string rather than removed, which
                // getCurrentRegion and buildRegionParam treat as absent and fall back to
                // DEFAULT_REGION.
                securePreferences.putString(act, "CURRENT_REGION", "");
            } catch (Exception e) {
                Logger.logException(e);
            }

            AppState appState = AppState.getSharedInstance();
            // This is the imported AppState; requireNonNull throws if no shared instance exists,
            // which aborts the rest of the logout through the outer catch.
            Objects.requireNonNull(appState).setBusy(false);

            clearDatabaseCaches(act);
            mDashboardDatabase.close();

            // The widget service is started before the files directory is wiped, so it is launched
            // while the files still exist; it only starts when the app is in the foreground on
            // Android O and later.
            startWidgetsService(act);
            clearFilesDir(act);

            securePreferences.putBoolean(act, "NOTIFICATION_POPUP", false);
            // The fully qualified name selects the AppState in this package, a different class
            // from the imported one used for setBusy above.
            app.util.AppState.currentMode = AnalyticsEvent.NONE;

            // startActivityClearTop calls finishAffinity after starting, so the welcome screen
            // becomes the only screen left in the task.
            startActivityClearTop(act, WelcomeAddIdCard.class);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Shows a long snackbar inside the given layout with multi-line text; colors come from the
     * application context's resources. Any failure is logged under its own tag instead of being
     * thrown.
     */
    public static void showSnackbarInLayout(CoordinatorLayout myCoordinatorLayout, String message, boolean isError) {
        try {
            // Create a Snackbar instance
            Snackbar snackbar = Snackbar.make(myCoordinatorLayout, message, Snackbar.LENGTH_LONG);
            
            // Get the view of the Snackbar
            View snackbarView = snackbar.getView();
            
            // Set the background color based on the error status
            snackbarView.setBackgroundColor(isError ? 
                    Id123Application.Companion.getContext().getResources().getColor(R.color.error_color) : 
                    Id123Application.Companion.getContext().getResources().getColor(R.color.confirm_color));
            
            // Get the text view of the Snackbar
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            
            // Set text properties
            textView.setSingleLine(false);
            textView.setTextSize(18);
            textView.setTextColor(Id123Application.Companion.getContext().getResources().getColor
                    (android.R.color.black));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            
            // Show the Snackbar
            snackbar.show();
        } catch (Exception e) {
            // Log snackbar errors separately
            Logger.withTag("SNACKBAR").logException(e);
        }
    }


    /**
     * The gallery result comes back to the activity's onActivityResult under the given request
     * code; a non-Activity context is caught and logged.
     */
    public static void pickImage(Context mContext, int openGallery) {
        try {
            Activity activity = (Activity) mContext;
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), openGallery);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Builds an SSO create-card URL for the organization at the given index, preferring the first
     * card's call-to-action URL over the organization's SSO URL, and saves the generated state as
     * STATE_VALUE. Returns an empty string for a bad index, a null entry, a missing URL or any
     * exception.
     */
    public static String buildSsoUrlForOrg(Context mContext, int mPosition, ArrayList<Organization> mOrganizationList, SecurePreferences securePreferences) {
        String ssoSignInUrl = "";

        try {
            if (mOrganizationList == null || mPosition < 0 || mPosition >= mOrganizationList.size()) {
                Logger.warn("Invalid organizations list or position out of bounds");
                return "";
            }
            Organization organizationModel = mOrganizationList.get(mPosition);
            if (organizationModel == null) {
                Logger.warn("Organization at position %d is null", mPosition);
                return "";
            }

            // Get CTA from the first card
            String url = null;
            if (organizationModel.getCards() != null && !organizationModel.getCards().isEmpty()) {
                // Cards are cast to OrganizationItem; any other type throws ClassCastException,
                // which the outer catch turns into an empty result.
                OrganizationItem card = (OrganizationItem) organizationModel.getCards().get(0);
                if (card != null && card.getCta() != null && card.getCta().getUrl() != null) {
                    url = card.getCta().getUrl().toString();
                }
            }

            // Fallback to URL
            if (url == null) {
                // Only a null call-to-action URL falls back here; an empty one skips the fallback
                // and ends in the missing-URL warning, unlike buildSsoSignInUrl which also falls
                // back on empty.
                url = organizationModel.getSsoUrl();
            }

            if (url != null && !url.isEmpty()) {
                ssoSignInUrl = url + "&state=" + generateState() + "&dl=" + mContext.getResources().getString(R.string.app_type_for_deep_link) + "://sso/create-card";
                String[] arr = ssoSignInUrl.split("&state=");
                if (arr.length >= 2) {
                    String stateValue = arr[1].split("&dl=")[0];
                    securePreferences.putString(mContext, "STATE_VALUE", stateValue);
                } else {
                    Logger.warn("Failed to extract state from SSO URL");
                }
            } else {
                Logger.warn("SSO URL is missing for organization at position %d", mPosition);
            }
        } catch (Exception e) {
            Logger.error(e, "Error in loginCreateCardSSO");
        }

        return ssoSignInUrl;
    }

    /**
     * Always shows a long toast; the error flag does not change its appearance.
     */
    public static void showToast(String message, Context mContext, boolean isError) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

    }

    /**
     * Delegates to the database for every stored user email.
     */
    public static ArrayList<String> getSavedList(DashboardDatabase mDatabase) {
        return mDatabase.getAllUserEmails();

    }

    /**
     * Like buildSsoUrlForOrg but takes the organization from a search event's results and uses
     * only the organization's SSO URL, without looking at card call-to-action URLs.
     */
    public static String buildSsoUrlFromEvent(Context context, int position, OrganizationSearchEvent event, SecurePreferences securePreferences) {
        String ssoSignInUrl = "";

        try {
            if (event == null || event.getData() == null || event.getData().getOrganizations() == null || position < 0 || position >= event.getData().getOrganizations().size()) {
                Logger.warn("Invalid organisationResponseEvent data or position out of bounds");
                return "";
            }

            Organization organization = (Organization) event.getData().getOrganizations().get(position);

            if (organization == null) {
                Logger.warn("Organization at position %d is null", position);
                return "";
            }
            String url = organization.getSsoUrl();

            if (url != null && !url.isEmpty()) {
                ssoSignInUrl = url + "&state=" + generateState() + "&dl=" + context.getResources().getString(
                        R.string.app_type_for_deep_link) + "://sso/create-card";

                String[] arr = ssoSignInUrl.split("&state=");

                if (arr.length >= 2) {
                    String stateValue = arr[1].split("&dl=")[0];
                    securePreferences.putString(context, "STATE_VALUE", stateValue);
                } else {
                    Logger.warn("Failed to extract state from SSO URL");
                }
            } else {
                Logger.warn("SSO URL is missing for organization at position %d", position);
            }

        } catch (Exception e) {
            Logger.error(e, "Error in loginCreateCardSSO");
        }

        return ssoSignInUrl;
    }


    /**
     * Removes only regular space characters, not tabs or other whitespace. When called from a
     * TextWatcher, setText re-enters the watcher; the second call finds no spaces and does
     * nothing, which ends the recursion.
     */
    public static void removeSpaces(Editable s, EditText text) {
        String filtered = s.toString().replaceAll(" ", "");
        // check if the filtered result is different from the input
        if (!s.toString().equals(filtered)) {
            text.setText(filtered);
            // Placing the cursor at the end keeps typing position sensible after the text is
            // replaced.
            text.setSelection(filtered.length());
        }
    }

    /**
     * Returns the web host for the active region: a non-empty CURRENT_REGION first, then
     * DEFAULT_REGION, then a fixed fallback host. Any exception, including a region missing from
     * the database, yields an empty string.
     */
    public static String getBaseRegionUrl() {
        try {
            @SuppressLint("StaticFieldLeak")
            Context context = Id123Application.Companion.getContext();
            SecurePreferences securePreferences = new SecurePreferences();
            if (securePreferences.contains("CURRENT_REGION", context)
                    && !securePreferences.getString(context, "CURRENT_REGION").equals("")) {
                DashboardDatabase database = DashboardDatabase.getInstance(context);
                Region regionModel = database.getRegionByAbbr(securePreferences.getString(context, "CURRENT_REGION"));
                // getRegionByAbbr must return a region here; a null region throws and the catch
                // returns an empty string rather than trying the default region.
                Domains domains = regionModel.getDomains();
                Objects.requireNonNull(domains);
                return "https://" + domains.getWeb();
            } else if (securePreferences.contains("DEFAULT_REGION", context)) {
                DashboardDatabase database = DashboardDatabase.getInstance(context);
                Region regionModel = database.getRegionByAbbr(securePreferences.getString(context, "DEFAULT_REGION"));
                Domains domains = regionModel.getDomains();
                Objects.requireNonNull(domains);
                return "https://" + domains.getWeb();
            } else {
                // Used only when neither region key exists in preferences.
                return "https://d2c.idcard.example";
            }
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Chooses the first card's call-to-action URL, falling back to the organization's non-empty
     * SSO URL, and hands it to openCreateCardSso; a null organization only leads to the
     * missing-URL warning.
     */
    public static void loginWithSsoUrl(Context mContext, Organization organizationModel, SecurePreferences securePreferences) {
        try {
            String url = null;
            // Try to get URL from the first card's CTA
            if (organizationModel != null && organizationModel.getCards() != null && !organizationModel.getCards().isEmpty()) {
                OrganizationItem card = (OrganizationItem) organizationModel.getCards().get(0);
                if (card != null && card.getCta() != null)
                    url = card.getCta().getUrl();
            }
            // Fallback to organization's URL if card URL is not available
            if (url == null && organizationModel != null && organizationModel.getSsoUrl() != null && !organizationModel.getSsoUrl().isEmpty()) {
                url = organizationModel.getSsoUrl();
            }
            if (url != null) {
                openCreateCardSso(mContext, securePreferences, url);
            } else {
                Logger.warn("SSO URL is missing from both card and organization");
            }
        } catch (Exception e) {
            Logger.error(e, "Error in loginCreateCardSSOWithSSOUrl");
        }
    }

    /**
     * When a Bundle is given, adds the position string under the caller's key before starting; a
     * null Bundle starts the activity with no extras. The announcement is made after
     * startActivity, on the current activity's window.
     */
    public static void startActivityWithBundle(final Activity currentActivity, final Class nextClass,
                                               final Bundle bundle, String position, String mPosition, boolean logout, String announcementMsg) {
        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            bundle.putString(position, mPosition);
            mIntent.putExtras(bundle);
        }

        currentActivity.startActivity(mIntent);
        currentActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
        currentActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }


    /**
     * Returns the API base URL for the active region, checking a non-empty CURRENT_REGION with a
     * usable API domain first, then DEFAULT_REGION, then a fixed fallback. An exception gives an
     * empty string.
     */
    public static String getBaseUrl(Context context) {
        final String TAG = "Utils";

        SecurePreferences securePreferences = new SecurePreferences();
        DashboardDatabase mDatabase = DashboardDatabase.getInstance(context);

        try {
            String currentRegion = securePreferences.getString(context, "CURRENT_REGION");
            if (securePreferences.contains("CURRENT_REGION", context) &&
                    currentRegion != null && !currentRegion.isEmpty()) {

                // A current region that is missing or has no API domain is removed from
                // preferences, so later calls go straight to the default region.
                Region region = mDatabase.getRegionByAbbr(currentRegion);
                if (region != null && region.getDomains() != null &&
                        region.getDomains().getApi() != null) {
                    return buildBaseUrl(region);
                } else {
                    // Clear invalid current region and try default
                    securePreferences.remove(context, "CURRENT_REGION");
                }
            }

            // The default region gets no removal on failure; a missing or incomplete entry just
            // falls through to the fixed fallback.
            String defaultRegion = securePreferences.getString(context, "DEFAULT_REGION");
            if (defaultRegion != null && !defaultRegion.isEmpty()) {
                Region region = mDatabase.getRegionByAbbr(defaultRegion);
                if (region != null && region.getDomains() != null &&
                        region.getDomains().getApi() != null) {
                    return buildBaseUrl(region);
                }
            }

            // Fallback to default base URL
            return "https://api-professional.idcard.example/api/app/idee/";

        } catch (Exception e) {
            Logger.withTag(TAG).error(e, "Error getting base URL");
            // Errors return an empty string, whereas buildApiUrl returns the fixed fallback on
            // errors.
            return "";
        }
    }


    // SSO sign-in URL for card
    public static void loginWithSso(Context mContext, CardSuccess cardSuccess, SecurePreferences securePreferences) {
        // Stores the SSO institute, template and API token, builds a sign-in URL with a fresh
        // state, saves the state and opens the URL. Any null along the getData chain throws and is
        // logged, leaving nothing opened.
        try {
            if (cardSuccess.getData().getSso().getSignInUrl() != null) {
                securePreferences.putString(mContext, "SSO_INSTITUTE_ID", cardSuccess.getData().getInstituteId());
                securePreferences.putString(mContext, "SSO_TEMPLATE_ID", cardSuccess.getData().getCard().getTemplateId());
                securePreferences.putString(mContext, "SSO_API_TOKEN", cardSuccess.getData().getCard().getApiToken());

                // Sign-in URLs end with the sign-in deep-link path plus fixed app and empty
                // sub-app parameters, unlike the create-card path used by the create-card
                // builders.
                String ssoSignInUrl = cardSuccess.getData().getSso().getSignInUrl() + "&state=" + generateState() + "&dl=" + mContext.getResources().getString(R.string.app_type_for_deep_link) + "://sso/sign-in&app=professionalid123&sub-app=";
                String[] arr = ssoSignInUrl.split("&state=");
                // The split always finds the state marker that was just appended, so arr[1] exists
                // here.
                String stateValue = arr[1].split("&dl=")[0];
                securePreferences.putString(mContext, "STATE_VALUE", stateValue);
                openUrlOrStore(mContext, ssoSignInUrl);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Passes the Bundle through unchanged, or starts with no extras when it is null.
     */
    public static void startActivityWithExtras(final Activity currentActivity, final Class nextClass,
                                               final Bundle bundle, boolean logout, String msg) {
        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            mIntent.putExtras(bundle);
        }
        currentActivity.startActivity(mIntent);
    }

    /**
     * Returns the API base URL for the given region abbreviation; a missing region or domains
     * throws and yields the fixed fallback instead.
     */
    public static String buildApiUrl(Context context, String currentRegion) {

        try {
            DashboardDatabase mDatabase = DashboardDatabase.getInstance(context);
            Region region = mDatabase.getRegionByAbbr(currentRegion);
            Domains domains = region.getDomains();
            Objects.requireNonNull(domains);
            return "https://" + domains.getApi() + "/api/app/idee/";
        } catch (Exception e) {
            Logger.logException(e);
            return "https://api-professional.idcard.example/api/app/idee/";
        }
    }

    /**
     * Rejects a null or empty URL, otherwise stores the caller's institute, template and token as
     * the SSO keys, appends state and the sign-in deep link, saves STATE_VALUE and opens the URL.
     */
    public static void loginSsoInvitation(Context mContext, String ssoSignInUrl, String instituteId, String templateId, String apiToken, SecurePreferences securePreferences) {
        try {
            if (ssoSignInUrl == null || ssoSignInUrl.isEmpty()) {
                Logger.warn("SSO URL is null or empty");
                return;
            }
            securePreferences.putString(mContext, "SSO_INSTITUTE_ID", instituteId);
            securePreferences.putString(mContext, "SSO_TEMPLATE_ID", templateId);
            securePreferences.putString(mContext, "SSO_API_TOKEN", apiToken);
            String ssoSignInUrlWithState = ssoSignInUrl + "&state=" + generateState() + "&dl=" + mContext.getResources().getString(R.string.app_type_for_deep_link) + "://sso/sign-in&app=professionalid123&sub-app=";
            String[] arr = ssoSignInUrlWithState.split("&state=");
            if (arr.length >= 2) {
                String stateValue = arr[1].split("&dl=")[0];
                securePreferences.putString(mContext, "STATE_VALUE", stateValue);
            } else {
                Logger.warn("Failed to extract state from SSO URL");
            }
            openUrlOrStore(mContext, ssoSignInUrlWithState);
        } catch (Exception e) {
            Logger.error(e, "Error in loginSSOInvitation");
        }
    }


    /**
     * Starts the new activity and then finishes every activity in the current task affinity, so
     * the new one is left alone in the task.
     */
    public static void startActivityClearTask(final Activity currentActivity, final Class nextClass,
                                              final Bundle bundle, boolean logout) {
        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            mIntent.putExtras(bundle);
        }
        currentActivity.startActivity(mIntent);
        currentActivity.finishAffinity();
    }

    /**
     * Encodes the bitmap as lossless PNG and passes it through compressImage, so the result is at
     * most 500000 bytes; a null bitmap returns null.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);

        byte[] imageBytes = stream.toByteArray();

        return compressImage(imageBytes);

    }

    /**
     * Builds an SSO sign-in URL for the organization at the index, preferring the first card's
     * call-to-action URL and falling back to the organization's SSO URL when that is null or
     * empty. It saves STATE_VALUE and the institute and template ids, and returns an empty string
     * on invalid input or a missing URL.
     */
    public static String buildSsoSignInUrl(Context context, int position, ArrayList<Organization> organizationModelArrayList, SecurePreferences securePreferences) {
        String ssoSignInUrl = "";
        try {
            if (organizationModelArrayList == null || position < 0 || position >= organizationModelArrayList.size()) {
                Logger.warn("Invalid organizations list or position out of bounds");
                return "";
            }
            Organization organizationModel = organizationModelArrayList.get(position);
            if (organizationModel == null) {
                Logger.warn("Organization at position %d is null", position);
                return "";
            }

            // Get CTA from the first card
            String url = null;
            if (organizationModel.getCards() != null && !organizationModel.getCards().isEmpty()) {
                OrganizationItem card = (OrganizationItem) organizationModel.getCards().get(0);
                if (card != null && card.getCta() != null && card.getCta().getUrl() != null) {
                    url = card.getCta().getUrl().toString();
                }
            }

            // Fallback to URL
            if (url == null || url.isEmpty()) {
                url = organizationModel.getSsoUrl();
            }

            if (url != null && !url.isEmpty()) {
                // The sign-in form ends with the sign-in deep-link path and the app and sub-app
                // parameters rather than the create-card path.
                ssoSignInUrl = url + "&state=" + generateState() + "&dl=" + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/sign-in&app=professionalid123&sub-app=";
                String[] arr = ssoSignInUrl.split("&state=");
                if (arr.length >= 2) {
                    String stateValue = arr[1].split("&dl=")[0];
                    securePreferences.putString(context, "STATE_VALUE", stateValue);

                    // Store organization details for later use
                    securePreferences.putString(context, "SSO_INSTITUTE_ID", organizationModel.getInstituteId());
                    // The template id always comes from the first card; if the URL came from the
                    // organization fallback and there are no cards, this throws after STATE_VALUE
                    // and the institute id are saved, and the already-built URL is still returned.
                    securePreferences.putString(context, "SSO_TEMPLATE_ID", ((OrganizationItem) organizationModel.getCards().get(0)).getTemplateId());
                } else {
                    Logger.warn("Failed to extract state from SSO URL");
                }
            } else {
                Logger.warn("SSO URL is missing for organization at position %d", position);
            }
        } catch (Exception e) {
            Logger.error(e, "Error in loginSSOWithSSOUrl");
        }

        return ssoSignInUrl;
    }


    /**
     * Starts the activity, then finishAffinity closes the current task's activities, so no intent
     * flags are needed.
     */
    public static void startActivityClearTop(Activity current, Class nextClass) {
        Intent intent = new Intent(current, nextClass);
        current.startActivity(intent);
        current.finishAffinity();
    }


    /**
     * Builds a TreeSet keyed by compareRegionsByName, so a card for which the comparator returns 0
     * against one already in the set is not added again, then copies the set into a new list in
     * the set's iteration order.
     */
    public static ArrayList<Card> removeDuplicates(ArrayList<Card> cards) {
        // Create a TreeSet with a comparator that compares organization names by ignoring case
        Set<Card> uniqueCards = new TreeSet<>((card1, card2) -> compareRegionsByName(card1, card2));

        // Add all cards from the original list to the TreeSet
        uniqueCards.addAll(cards);

        // Convert the TreeSet back to an ArrayList and return it
        return new ArrayList<>(uniqueCards);
    }

    /**
     * The sign-in counterpart of buildSsoUrlFromEvent: it uses only the event organization's SSO
     * URL and stores STATE_VALUE, without saving institute or template ids.
     */
    public static String buildSsoSignInUrlFromEvent(Context context, int position, OrganizationSearchEvent event, SecurePreferences securePreferences) {
        String ssoSignInUrl = "";

        try {
            if (event == null || event.getData() == null || event.getData().getOrganizations() == null || position < 0 || position >= event.getData().getOrganizations().size()) {
                Logger.warn("Invalid organisationResponseEvent data or position out of bounds");
                return "";
            }

            Organization organization = (Organization) event.getData().getOrganizations().get(position);

            if (organization == null) {
                Logger.warn("Organization at position %d is null", position);
                return "";
            }
            String url = organization.getSsoUrl();

            if (url != null && !url.isEmpty()) {
                ssoSignInUrl = url + "&state=" + generateState() + "&dl=" + context.getResources().getString(
                        R.string.app_type_for_deep_link) + "://sso/sign-in&app=professionalid123&sub-app=";

                String[] arr = ssoSignInUrl.split("&state=");

                if (arr.length >= 2) {
                    String stateValue = arr[1].split("&dl=")[0];
                    securePreferences.putString(context, "STATE_VALUE", stateValue);
                } else {
                    Logger.warn("Failed to extract state from SSO URL");
                }
            } else {
                Logger.warn("SSO URL is missing for organization at position %d", position);
            }
        } catch (Exception e) {
            Logger.error(e, "Error in loginSSOWithSSOUrl");
        }

        return ssoSignInUrl;
    }


    /**
     * Starts the activity for a result with the given request code, passing the Bundle when
     * present.
     */
    public static void startActivityForResultWithBundle(final Activity currentActivity, final Class nextClass,
                                                        final Bundle bundle, boolean logout,
                                                        final int value, String announcementMsg) {

        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            mIntent.putExtras(bundle);
        }
        currentActivity.startActivityForResult(mIntent, value);

    }

    /**
     * Produces markup such as <font color=#FF0000><b>text</b></font>; the color is inserted
     * unquoted and the text without escaping, so markup characters inside it are parsed by
     * Html.fromHtml.
     */
    private static String formatColoredHtml(String text, String color) {
        return "<font color=" + color + "><b>" + text + "</b></font>";
    }


    /**
     * Uses the first card's call-to-action URL, falling back to the organization's SSO URL when
     * that is null or empty, and appends state and the sign-in deep link; the position argument is
     * not consulted.
     */
    public static String buildSsoSignInUrlForCard(Context context, int position, Organization organization, SecurePreferences securePreferences) {
        String ssoSignInUrl = "";

        try {

            if (organization == null || organization.getCards() == null || organization.getCards().isEmpty()) {
                Logger.warn("Invalid organization or no cards available");
                return "";
            }

            // The organization was already checked to have at least one card, so index 0 exists; a
            // non-OrganizationItem entry ends in the catch and an empty result.
            OrganizationItem card = (OrganizationItem) organization.getCards().get(0);

            // Get the CTA URL
            String url = null;
            if (card.getCta() != null)
                url = card.getCta().getUrl();

            // Fallback to organization URL if card CTA is not available
            if (url == null || url.isEmpty()) {
                url = organization.getSsoUrl();
            }

            if (url != null && !url.isEmpty()) {
                ssoSignInUrl = url + "&state=" + generateState() + "&dl=" + context.getResources().getString(
                        R.string.app_type_for_deep_link) + "://sso/sign-in&app=professionalid123&sub-app=";

                String[] arr = ssoSignInUrl.split("&state=");
                if (arr.length >= 2) {
                    String stateValue = arr[1].split("&dl=")[0];
                    securePreferences.putString(context, "STATE_VALUE", stateValue);
                } else {
                    Logger.warn("Failed to extract state from SSO URL");
                }
            } else {
                Logger.warn("SSO URL is missing for organization");
            }

        } catch (Exception e) {
            Logger.error(e, "Error in loginSSOWithSSOUrl");
        }

        return ssoSignInUrl;
    }

    /**
     * NEW_TASK with CLEAR_TASK discards the whole existing task before the activity starts; when a
     * Bundle is given, the boolean is stored under the caller-supplied key name.
     */
    public static void startActivityNewTask(final Activity mActivity,
                                            final Class mClass, final Bundle mBundle, String isFirstTime, final boolean isAddCardFlow, boolean mClearTaskForNotification) {

        Intent mIntent = new Intent(mActivity, mClass);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (mBundle != null) {
            mBundle.putBoolean(isFirstTime, isAddCardFlow);
            mIntent.putExtras(mBundle);
        }
        mActivity.startActivity(mIntent);

    }


    /**
     * Scales to exactly 400 pixels wide with height in proportion, truncated. Example: 1200x900
     * gives scale one third and 400x300; a narrower image is enlarged the same way.
     */
    public static Bitmap scaleTo400(Bitmap originalBitmap) {
        int desiredWidth = 400;
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Calculate the scale factor for the desired width
        double scale = 400.0 / originalWidth;

        // Calculate the new height based on the scale factor
        int newHeight = (int) (originalHeight * scale);

        // Scale the bitmap to 400 pixels width while maintaining quality
        return Bitmap.createScaledBitmap(originalBitmap, desiredWidth, newHeight, true);
    }


    /**
     * Adds one to COUNTER, saves LAST_LAUNCH as the current date only when the new count is 1, and
     * updates LAST_LAUNCH_DATE_TIMESTAMP in milliseconds on every call. Failures are silently
     * ignored.
     */
    public static void incrementLaunchCounter(SecurePreferences securePreferences, Context mContext) {
        try {
            int counter = securePreferences.getInt(mContext, "COUNTER") + 1;
            securePreferences.putInt(mContext, "COUNTER", counter);
            if (counter == 1) {
                securePreferences.putString(mContext, "LAST_LAUNCH", new DateUtils().currentDate());
            }
            securePreferences.putLong(mContext, "LAST_LAUNCH_DATE_TIMESTAMP", new Date().getTime());
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Starts for a result with no extras.
     */
    public static void startActivityForResultSimple(final Activity mActivity, final Class mClass, int value, boolean isNext) {
        Intent mIntent = new Intent(mActivity, mClass);
        mActivity.startActivityForResult(mIntent, value);
    }


    /**
     * Scales down only when both width exceeds 2250 and height exceeds 3000; then width becomes
     * 1500 and height follows the aspect ratio. Example: 3000x4000 becomes 1500x2000, while
     * 4000x2000 is returned unchanged because its height is under the limit.
     */
    public static Bitmap scaleBitmapIfLarge(Bitmap bitmap) {
        int maxWidth = 2250;
        int maxHeight = 3000;

        // Check if the width and height of the bitmap exceed the maximum dimensions
        if (bitmap.getWidth() > maxWidth && bitmap.getHeight() > maxHeight) {
            // Set the new width
            int newWidth = 1500;
            // Calculate the new height while maintaining the aspect ratio
            int newHeight = (int) (bitmap.getHeight() * (1500.0 / bitmap.getWidth()));

            // Create a scaled bitmap with the new dimensions
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

            // Recycle the original bitmap to free up memory
            bitmap.recycle();

            // Return the scaled bitmap
            return scaledBitmap;
        } else {
            // The bitmap does not exceed the maximum size
            // Return the original bitmap
            return bitmap;
        }
    }

    /**
     * Hides the keyboard before finishing so it does not linger over the previous screen; the
     * activity must have a focused view for the hide to happen.
     */
    public static void closeActivity(Activity act) {

        hideKeyboardForContext(act);
        act.finish();

    }


    /**
     * Adds one string extra under the caller's key when a Bundle is given, then starts for a
     * result.
     */
    public static void startActivityForResultWithStrings(final Activity currentActivity, final Class nextClass,
                                                         final Bundle bundle, String enters, String login_enters,
                                                         int resultCode, boolean logout) {
        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            bundle.putString(enters, login_enters);
            mIntent.putExtras(bundle);
        }
        currentActivity.startActivityForResult(mIntent, resultCode);
    }

    /**
     * Copies non-empty text as plain clip data and confirms with a snackbar reading the message
     * followed by the copied label; null or empty text copies nothing and only logs. The snackbar
     * requires an Activity context.
     */
    public static void copyToClipboard(Context mContext, String text, String message) {
        try {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = null;

            // Create a new ClipData object with the text
            if (text != null && !text.isEmpty()) {
                clip = ClipData.newPlainText(null, text);
            }

            // Set the clipboard's primary clip
            if (clipboard != null && clip != null) {
                clipboard.setPrimaryClip(clip);
                String displayMessage = message + " " + mContext.getResources().getString(R.string.copied);
                showSnackbar(displayMessage, mContext, false);
            } else {
                Logger.debug("Clipboard is null or the copy text data is null/empty");
            }

        } catch (Exception e) {
            Logger.logException(e, "Error copying text to clipboard");
        }
    }

    /**
     * Makes the widget view open the dashboard with a flag marking the card-view entry. Request
     * code 1 keeps this PendingIntent separate from setWidgetClickIntent's, which targets the same
     * activity with code 0; sharing a code would let FLAG_UPDATE_CURRENT overwrite one intent's
     * extras with the other's.
     */
    public static void setDashboardWidgetIntent(Context mContext, RemoteViews mRemoteViews, int mWidgetId) {
        // Check if the context and RemoteViews are not null
        if (mContext == null || mRemoteViews == null) {
            Logger.debug("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        // Create an intent for the DashboardNativeActivity
        Intent mIntent = new Intent(mContext, DashboardNativeActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW", true);

        // Create a pending intent to be used by the widget
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set the pending intent to be used when the widget is clicked
        mRemoteViews.setOnClickPendingIntent(mWidgetId, pendingIntent);
    }


    /**
     * Adds two string extras under caller-chosen keys when a Bundle is given, then starts for a
     * result.
     */
    public static void startActivityForResultTwoStrings(final Activity currentActivity, final Class nextClass,
                                                        final Bundle bundle, String email_id, String email,
                                                        String region, String regionName, int resultCode,
                                                        boolean logout) {

        Intent mIntent = new Intent(currentActivity, nextClass);

        if (bundle != null) {

            bundle.putString(email_id, email);
            bundle.putString(region, regionName);
            mIntent.putExtras(bundle);
        }

        currentActivity.startActivityForResult(mIntent, resultCode);
    }


    /**
     * Appends state and the card-activation deep link, stores the state as STATE_VALUE and returns
     * the URL. It returns null only when an exception occurs before the URL is assigned; a null
     * input URL is concatenated as the text "null".
     */
    public static String buildActivateCardUrl(Context context, String ssoSignInUrl, SecurePreferences securePreferences) {
        // Initialize the sso signin url
        String ssoSignInUrlWithState = null;
        try {
            // Construct the sso signin url with the state and deep link
            ssoSignInUrlWithState = ssoSignInUrl + "&state=" + generateState() + "&dl=" + context.getResources().getString(R.string.app_type_for_deep_link) + "://sso/card/activate";

            // Extract the state value
            String[] arr = ssoSignInUrlWithState.split("&state=");
            String stateValue = arr[1].split("&dl=")[0];

            // Save the state value
            securePreferences.putString(context, "STATE_VALUE", stateValue);

        } catch (Exception e) {
            // Log the error
            Logger.logException(e);
        }

        // Return the sso signin url
        return ssoSignInUrlWithState;

    }


    /**
     * Gives the configuration locale's country name in English, for example "Germany" for de-DE; a
     * locale without a country returns an empty string.
     */
    public static String getCountryName(Context context) {

        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale.getDisplayCountry(Locale.ENGLISH);

    }


    /**
     * Points the widget view at the dashboard with the FROM_WIDGETS extra; the immutable flag
     * keeps the widget host from altering the intent.
     */
    public static void setWidgetClickIntent(Context mContext, RemoteViews mRemoteViews, int mWidgetId) {
        // Check if the context or remote views is null
        if (mContext == null || mRemoteViews == null) {
            Logger.debug("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        // Create an intent for the DashboardNativeActivity
        Intent mIntent = new Intent(mContext, DashboardNativeActivity.class);
        mIntent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");

        // Create a pending intent for the DashboardNativeActivity
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set the pending intent to be triggered when the widget is clicked
        mRemoteViews.setOnClickPendingIntent(mWidgetId, pendingIntent);
    }


    /**
     * Adds two boolean extras under caller-chosen keys when a Bundle is given, then starts for a
     * result.
     */
    public static void startActivityForResultBooleans(final Activity currentActivity, final Class nextClass,
                                                      final Bundle bundle, String enters, boolean login_enters,
                                                      String register, boolean register_user,
                                                      int resultCode, boolean logout) {
        Intent mIntent = new Intent(currentActivity, nextClass);
        if (bundle != null) {
            bundle.putBoolean(enters, login_enters);
            bundle.putBoolean(register, register_user);
            mIntent.putExtras(bundle);
        }

        currentActivity.startActivityForResult(mIntent, resultCode);
    }


    /**
     * Attaches the stored email and DEFAULT_REGION as two custom crash-report keys; a missing
     * value is recorded as the text "null". Failures are ignored.
     */
    public static void logCrashlyticsInfo(Context context, SecurePreferences mSecurePreference) {
        try {
            FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
            String email_id = String.valueOf(mSecurePreference.getString(context, "EMAIL_ID"));
            mFirebaseCrashlytics.setCustomKey("A", "" + email_id);

            String current_region_id = String.valueOf(mSecurePreference.getString(context, "DEFAULT_REGION"));

            mFirebaseCrashlytics.setCustomKey("B", "" + current_region_id);

        } catch (Exception e) {
            // ignored
        }
    }


    public static String getCountryName(String key) { return findLabelByKey(key); }

    /**
     * Walks the loaded country list and returns the name of the first entry whose code equals the
     * key exactly, case included; no match or any error returns an empty string.
     */
    public static String findLabelByKey(String key) {
        try {

            CountryRepository countryRepository = new CountryRepository();
            for (Country country : countryRepository.loadCountries(Id123Application.Companion.getAppInstance())) {
                if (country.getCode().equals(key)) {
                    return country.getName();
                }
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Same as setWidgetClickIntent but opens the welcome screen; request code 0 does not collide
     * because the target activity differs.
     */
    public static void setWelcomeWidgetIntent(Context mContext, RemoteViews mRemoteViews, int mWidgetId) {
        // Check if the context or remote views is null
        if (mContext == null || mRemoteViews == null) {
            Logger.debug("Context or RemoteViews is null. Cannot set click pending intent.");
            return;
        }

        // Create an intent for the WelcomeAddIdCard activity
        Intent mIntent = new Intent(mContext, WelcomeAddIdCard.class);
        mIntent.putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");

        // Create a pending intent for the WelcomeAddIdCard activity
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set the pending intent to be triggered when the widget is clicked
        mRemoteViews.setOnClickPendingIntent(mWidgetId, pendingIntent);
    }

    /**
     * Passes the image URI as intent data and the camera flag as an extra, then starts for a
     * result.
     */
    public static void startCameraActivity(final Activity mActivity, final Class mClass,
                                           final Uri uri, int value, boolean isNext, boolean isFromCamera) {
        Intent mIntent = new Intent(mActivity, mClass);
        mIntent.setData(uri);
        mIntent.putExtra("IS_FROM_CAMERA", isFromCamera);
        mActivity.startActivityForResult(mIntent, value);
    }

    /**
     * The region must have non-null domains; getBaseUrl checks this before calling.
     */
    private static String buildBaseUrl(Region region) {
        return "https://" + region.getDomains().getApi() + "/api/app/idee/";
    }

    /**
     * Returns the configuration locale's two-letter country code, or an empty string when the
     * locale has none.
     */
    public static String getCountryCode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale.getCountry();
    }

    /**
     * Opens a fixed web mail address in any app that handles it; the context must be an Activity.
     */
    private static void openGmail(Context context) {
        Intent mCreate = new Intent(Intent.ACTION_VIEW);
        mCreate.setData(Uri.parse("https://www.google.com/gmail/"));
        ((Activity) context).startActivity(mCreate);
    }

    /**
     * On Android O and later a background app may not start a regular service, so the service
     * starts only when the app is in the foreground there; on older versions it always starts.
     */
    public static void startWidgetsService(Activity context) throws Exception {
        Intent mService = new Intent(context, WidgetsService.class);
        // From Android O on, the service is only started while the app is in the foreground
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isAppInBackground(context)) {
            context.startService(mService);
        }
    }

    /**
     * Tries to open the URL; if no app can handle it, opens a store listing chosen from keywords
     * in the URL instead. A non-Activity context fails the cast and is only logged.
     */
    public static void openUrlOrStore(Context context, String url) {
        try {
            Activity currentActivity = (Activity) context;
            Intent callBrowser = new Intent(Intent.ACTION_VIEW);
            if (currentActivity != null) {
                try {
                    callBrowser.setData(Uri.parse(url));
                    currentActivity.startActivity(callBrowser);
                } catch (Exception e) {
                    // Open the matching app's store page when the link cannot be handled
                    if (url.contains("athleteid")) {
                        // The checks run in order and the first keyword found picks the listing; a
                        // URL can contain several keywords, such as the app parameter the SSO
                        // builders append, so more specific keywords come before the general one
                        // checked last, and a URL with none gets the default listing.
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.athleteid")));
                    } else if (url.contains("alumniid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.alumniid")));
                    } else if (url.contains("hoaid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.hoaid")));
                    } else if (url.contains("residentid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.residentid")));
                    } else if (url.contains("responderid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.responderid")));
                    } else if (url.contains("unionid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.unionid")));
                    } else if (url.contains("professionalid")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.professionalid")));
                    } else if (url.contains("id123")) {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.id123app")));
                    } else {
                        callBrowser.setData((Uri.parse("https://play.google.com/store/apps/details?id=io.id123.professionalid")));
                    }
                    currentActivity.startActivity(callBrowser);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns the value from setState, or null before it is set or after logoutRegion.
     */
    public static String getState() {
        return state;
    }

    /**
     * Opens the app's notification settings; the two legacy extras and the provider package extra
     * are all set so settings screens that read either form find the app. The context must be an
     * Activity.
     */
    public static void openNotificationSettings(Context context) {
        Activity currentActivity = (Activity) context;
        Intent intent = new Intent();

        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);

        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

        currentActivity.startActivity(intent);
    }


    /**
     * Stopping a service that is not running has no effect.
     */
    public static void stopWidgetsService(Activity context) {
        Intent mService = new Intent(context, WidgetsService.class);
        context.stopService(mService);
    }

    /**
     * Opens the URL in a viewing app; if none can handle it, logs and shows an error snackbar.
     */
    public static void openUrl(Activity currentActivity, String url) {
        try {
            Intent callBrowser = new Intent(Intent.ACTION_VIEW);
            callBrowser.setData(Uri.parse(url));
            currentActivity.startActivity(callBrowser);
        } catch (Exception e) {
            Logger.logException(e);
            AppUtils.showSnackbar("App not found", currentActivity, true);
        }
    }


    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTime() {

        // Formats the current time of day as 24-hour HH:mm:ss in the default time zone, with an
        // empty string on failure.
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            String formattedDate = df.format(calendar.getTime());

            return formattedDate;
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e, "Error getting current time");
            return "";
        }
    }


    /**
     * Null arguments only log; otherwise starts the target and finishes every activity in the
     * task.
     */
    public static void startActivityAndFinish(Activity activity, Class<?> targetActivity) {
        // Check if the activity or target activity is null
        if (activity == null || targetActivity == null) {
            Logger.debug("Activity or target class is null. Cannot proceed.");
            return;
        }

        try {
            // Create an intent to start the target activity
            Intent intent = new Intent(activity, targetActivity);
            activity.startActivity(intent);
            // Finish all activities in the task
            activity.finishAffinity();
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e);
        }
    }


    /**
     * Replaces a region's cached card JSON: an empty list only deletes that region's rows, while a
     * non-empty list is sorted newest first, serialized with Gson, and written after the old rows
     * are deleted. The sort happens in place, so the caller's list order changes.
     */
    public static void saveCardsJson(ArrayList<Card> cards, DashboardDatabase mDatabase, String region) {
        try {

            // Check if the list of cards is empty
            if (cards.isEmpty()) {
                // If the list of cards is empty, delete the region records
                mDatabase.deleteRegionRecords("iDeeDashboardCardFieldsJsonInfo", region);
            }

            // Check if the list of cards is not empty
            if (!cards.isEmpty()) {
                // Try to sort the cards list by last update time
                try {
                    // A failed sort is logged and the list is stored in whatever order it then
                    // has.
                    Collections.sort(cards, (o1, o2) -> compareCardsByDate(o1, o2));
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // Get the JSON object array
                JsonArray jsonCardFieldsArray = new GsonBuilder().create().toJsonTree(cards).getAsJsonArray();

                // Delete the region records
                mDatabase.deleteRegionRecords("iDeeDashboardCardFieldsJsonInfo", region);
                // Insert the card fields in the database
                mDatabase.insertCardFieldsJson(jsonCardFieldsArray, region);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Offers every app that handles mailto links: the first resolved app becomes the chooser
     * target and the rest are added as labeled initial intents. With no handler it opens the web
     * mail address; any failure shows the no-email-app snackbar.
     */
    public static void openEmailApp(Context context) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> appList = pm.queryIntentActivities(emailIntent, 0);
            if (!appList.isEmpty()) {
                String packageName;
                Intent mainIntent;

                // The chooser wraps the first app's launch intent, so choosing an app opens its
                // main screen rather than a compose view.
                mainIntent = Intent.createChooser(pm.getLaunchIntentForPackage(appList.get(0).activityInfo.packageName), "");

                List<LabeledIntent> IntentList = new ArrayList<>();
                for (int i = 1; i < appList.size(); i++) {
                    ResolveInfo info = appList.get(i);
                    packageName = info.activityInfo.packageName;
                    Intent intentList = pm.getLaunchIntentForPackage(packageName);
                    IntentList.add(new LabeledIntent(intentList, packageName, info.loadLabel(pm), info.icon));

                }

                // EXTRA_INITIAL_INTENTS places the remaining apps alongside the first one in the
                // same chooser.
                mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, IntentList.toArray(new LabeledIntent[IntentList.size()]));

                context.startActivity(mainIntent);
            } else {
                openGmail(context);
            }
        } catch (Exception e) {
            Logger.logException(e);
            AppUtils.showSnackbar(context.getResources().getString(R.string.no_default_email_application_was_found), context, true);
        }

    }


    /**
     * Epoch milliseconds do not depend on a time zone, so the calendar returns the same value that
     * System.currentTimeMillis gave; -1 appears only if an exception occurs.
     */
    public static long getUtcMillis() {
        try {
            long mills = System.currentTimeMillis();

            TimeZone tz = TimeZone.getTimeZone("UTC");
            Calendar c = Calendar.getInstance();
            c.setTimeZone(tz);
            c.setTimeInMillis(mills);

            return c.getTimeInMillis();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return -1;
    }


    /**
     * Disables the view and re-enables it 3000 ms later through a runnable posted on the view, so
     * repeated taps during that time are ignored.
     */
    public static void disableViewBriefly(final View v) {
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableView(v);
            }
        }, 3000);
    }

    /**
     * Writes SUCCESS_TUTORIAL only for Activity contexts; any other context is just logged and
     * nothing is stored.
     */
    private static void markTutorialDone(Context mContext) {
        if (mContext instanceof Activity) {
            SecurePreferences securePreferences = new SecurePreferences();
            securePreferences.putString(mContext, "SUCCESS_TUTORIAL", "SUCCESS_TUTORIAL");
        } else {
            Logger.notice("Context provided is not an Activity.");
        }
    }


    /**
     * Arguments are written only when the Bundle is non-null; with a null Bundle the fragment is
     * shown with whatever arguments it already had. The support model is added only when present.
     */
    public static void showContactFragment(Fragment con, FragmentActivity mActivity, Bundle mBundle,
                                           Support mSupport, String mOrgName, String mFeedbackUrl, String announcementMsg,
                                           ArrayList<Support> mSupportList) {

        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (mBundle != null) {
            if (mSupport != null) {
                mBundle.putParcelable("SUPPORT_MODEL", mSupport);
            }
            mBundle.putString("INSTITUTION_NAME", mOrgName);
            mBundle.putString("CARD_FEED_BACK_URL", mFeedbackUrl);
            mBundle.putParcelableArrayList("CONTACT_MODEL", mSupportList);
            con.setArguments(mBundle);
        }
        // The back-stack entry is named by the announcement message, but no announcement is sent
        // here.
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }

    /**
     * Formats the default zone's current offset compactly: +05:30 gives "GMT+5:30", -08:00 gives
     * "GMT-8", +10:00 gives "GMT+10" and zero gives "GMT". Any error returns "GMT".
     */
    public static String getTimeZoneOffset() {
        try {
            TimeZone mTimeZone = TimeZone.getDefault();
            // getOffset at the current instant includes daylight saving, so the text changes with
            // the season in zones that observe it.
            int mOffset = mTimeZone.getOffset(GregorianCalendar.getInstance(mTimeZone).getTimeInMillis());
            // Integer division truncates toward zero and abs removes the sign, so -3:30 gives
            // hours 3 and minutes 30, and the sign is added separately.
            String offset = String.format("%02d:%02d", Math.abs(mOffset / 3600000), Math.abs(
                    (mOffset / 60000) % 60));
            offset = "GMT" + ((mOffset >= 0) ? "+" : "-") + offset;
            String server = "00";
            // Characters from index 7 are the minutes; "GMT-08:00" has "00" there and is cut to
            // "GMT-08".
            if (offset.substring(7).equals(server)) {
                offset = offset.substring(0, 6);
            }
            String zeroOffset = "0";

            // A leading zero in the hour is dropped, so "GMT-08" becomes "GMT-8", and "GMT+00"
            // (two zeros) becomes plain "GMT".
            if (offset.charAt(4) == zeroOffset.charAt(0)) {
                if (offset.charAt(5) == zeroOffset.charAt(0)) {
                    offset = "GMT";
                } else {
                    offset = offset.substring(0, 4) + offset.substring(5);
                }

            }
            return offset;
        } catch (Exception e) {
            // Log the error with additional context information
            Logger.error(e, "Error occurred while getting the current timezone offset");
            return "GMT";
        }
    }


    public static void printHashKey2(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (Exception e) {
            Logger.withTag("HASH_KEY").error(e, "printHashKey()");
        }
    }


    /**
     * Stores the tokens under keys without a region suffix, which addAlternateEmail reads; getData
     * must not be null or this throws to the caller.
     */
    public static void saveTokens(Context context, VerifyDataHolder verifyResponseModel, SecurePreferences securePreferences) {
        securePreferences.putString(context, "USER_TOKEN", verifyResponseModel.getData().getUserToken());
        securePreferences.putString(context, "DEVICE_TOKEN", verifyResponseModel.getData().getDeviceToken());
    }


    /**
     * Puts the map under HASH_MAP_KEY and replaces the container fragment. When isOrg is false,
     * popBackStack is queued twice before the commit, so two back-stack entries are popped before
     * the new replacement is applied.
     */
    public static void showHashMapFragment(Fragment con, FragmentActivity mActivity, String announcementMsg,
                                           Bundle mBundle, HashMap<String, String> mmapTerms, boolean isOrg) {
        FragmentTransaction mFragmentTransaction;
        if (isOrg) {
            // Announce the message for accessibility purposes
            mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
            mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            // Get the fragment manager and transaction
            mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            // Put the hash map in the bundle
            mBundle.putSerializable("HASH_MAP_KEY", mmapTerms);
            // Set the arguments of the fragment
            con.setArguments(mBundle);
            // Add the fragment to the back stack
            mFragmentTransaction.addToBackStack(announcementMsg);
            // Replace the current fragment with the new fragment
            mFragmentTransaction.replace(R.id.FragmentContainer, con);
            // Commit the transaction
            mFragmentTransaction.commit();
        } else {
            // Announce the message for accessibility purposes
            mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
            // Both branches announce and send the window-state event before any fragment work
            // starts.
            mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            // Get the fragment manager
            FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
            // Get the fragment transaction
            mFragmentTransaction = mFragmentManager.beginTransaction();
            // Pop the current fragment off the back stack
            mFragmentManager.popBackStack();
            // Put the hash map in the bundle
            mBundle.putSerializable("HASH_MAP_KEY", mmapTerms);
            // Set the arguments of the fragment
            con.setArguments(mBundle);
            // Add the fragment to the back stack
            mFragmentTransaction.addToBackStack(announcementMsg);
            // Replace the current fragment with the new fragment
            mFragmentTransaction.replace(R.id.FragmentContainer, con);
            // Pop the current fragment off the back stack again
            mFragmentManager.popBackStack();
            // Commit the transaction
            mFragmentTransaction.commit();
        }
    }


    //Read URL parameter and store the region parameter
    public static String getQueryParam(Context mContext, String param) {
        // Returns the named query parameter from the launching intent's data URI and, as a side
        // effect, records the region parameter in AppState.lastMessage. It returns an empty string
        // when there is no data URI and null when the parameter is absent.
        String paramVal = "";
        try {
            Intent mIntent = ((Activity) mContext).getIntent();
            Uri data = mIntent.getData();
            if (data == null) {
                return paramVal;
            }
            paramVal = data.getQueryParameter(param);
            String region = data.getQueryParameter(QueryParam.REGION.getKey());
            // An absent or empty region parameter is stored as an empty string rather than left at
            // its previous value.
            app.util.AppState.lastMessage = (region != null && !region.isEmpty()) ? region : "";
        } catch (Exception e) {
            Logger.logException(e);
        }
        return paramVal;
    }


    /**
     * Routes the message to the debug level under the given tag.
     */
    public static void logDebug(String tag, String message) {
        Logger.withTag(tag).debug(message);
    }

    /**
     * With more than one user row, signs out of one region and reopens the dashboard; otherwise
     * shows a toast and performs a full sign-out to the welcome screen. The region argument is the
     * text shown to the user, while the region actually signed out is the stored DEFAULT_REGION;
     * the message argument is not read.
     */
    @SuppressLint("StringFormatInvalid")
    public static void unlinkDevice(Context mContext, SecurePreferences securePreferences, String message, String region) {
        try {
            Activity mActivity = (Activity) mContext;
            DashboardDatabase mDatabaseInstance = DashboardDatabase.getInstance(mContext);
            // The count of user-info rows decides the path: one row or none means the last account
            // is being removed.
            int mRegisterdRegions = mDatabaseInstance.countRows("iDeeDashboardUserInfo");

            // Check if there are more than one registered regions
            if (mRegisterdRegions > 1) {
                // Log the user out of the current region
                logoutRegion(mActivity, region, securePreferences, securePreferences.getString(mActivity, "DEFAULT_REGION"));
                // finishAffinity runs before startActivity, so the dashboard is started from an
                // activity that is already finishing.
                try {
                    // Navigate to the DashboardNativeActivity
                    mActivity.finishAffinity();
                    mActivity.startActivity(new Intent(mActivity, DashboardNativeActivity.class));
                } catch (Exception e) {
                    // Log the exception
                    Logger.error(e, "Error navigating to DashboardNativeActivity");
                }
            } else {
                // Show a toast with the message
                showToast(region, mActivity, true);

                // Clear dashboard flag
                securePreferences.remove(mActivity, "SUCCESS_DASHBOARD");
                // Same sequence as logoutAndNavigate but run at once instead of after a delay.
                securePreferences.clearSession(mActivity);
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_SYNC_API_ERROR, "cause", "Device not found");
                AnalyticsTracker.noOp();
                markTutorialDone(mContext);
                clearDatabaseCaches(mContext);
                mDatabaseInstance.close();

                // Finish the activity and navigate to the welcome page
                mActivity.finishAffinity();
                startActivityClearTask(mActivity, WelcomeAddIdCard.class, null, false);
            }
        } catch (Exception e) {
            Logger.error(e, "Error in unLinkDeviceFromOtherDevice");
        }
    }

    /**
     * Announces, stores one string under the caller's key and replaces the container fragment; the
     * Bundle must not be null.
     */
    public static void showKeyValueFragment(final Fragment con, FragmentActivity mActivity,
                                            String announcementMsg, Bundle mBundle, String keyName, String keyValue) {

        mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
        mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

        mBundle.putString(keyName, keyValue);

        con.setArguments(mBundle);

        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }


    /**
     * If the model name already starts with the manufacturer (case-sensitive), returns the
     * capitalized model alone; otherwise capitalized manufacturer plus the raw model. Example:
     * manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "z9" gives "Acme
     * z9".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }


    /**
     * Divides by scaledDensity, which includes the user's font-size setting; a null context
     * returns the input unchanged.
     */
    public static float pxToSp(float px, Context context) {
        if (context == null) {
            Logger.warn("Context is null in pxToSp method");
            return px;
        }
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Works like unlinkDevice, but for the last account shows a snackbar and schedules
     * logoutAndNavigate 1500 ms later so the message is visible before the screen changes. new
     * Handler() binds to the calling thread's looper, so this must run on a looper thread such as
     * the main thread.
     */
    @SuppressLint("StringFormatInvalid")
    public static void unlinkDeviceWithDelay(Context mContext, SecurePreferences securePreferences, String message, String region, CoordinatorLayout myCoordinatorLayout) {
        try {
            Activity mActivity = (Activity) mContext;
            DashboardDatabase mDatabaseInstance = DashboardDatabase.getInstance(mContext);
            // As in unlinkDevice, the region argument is only displayed and the stored
            // DEFAULT_REGION is what gets signed out.
            int mRegisterdRegions = mDatabaseInstance.countRows("iDeeDashboardUserInfo");

            // Check if there are more than one registered regions
            if (mRegisterdRegions > 1) {

                // Log the user out of the current region
                logoutRegion(mActivity, region, securePreferences, securePreferences.getString(mActivity, "DEFAULT_REGION"));
                try {
                    // Navigate to the DashboardNativeActivity
                    mActivity.finishAffinity();
                    mActivity.startActivity(new Intent(mActivity, DashboardNativeActivity.class));
                } catch (Exception e) {
                    // Log the exception
                    Logger.logException(e, "Error navigating to DashboardNativeActivity");

                }
            } else {
                // Show a snackbar with the message
                showSnackbar(region, mActivity, true);

                // Delay 1500ms before logging out and navigating
                new Handler().postDelayed(() -> logoutAndNavigate(securePreferences, mActivity, mContext, mDatabaseInstance), 1500);
            }
        } catch (Exception e) {
            Logger.error(e, "Error in unLinkDeviceFromOtherDevice");
        }
    }


    /**
     * Same as showKeyValueFragment with three key and value pairs; the Bundle must not be null.
     */
    public static void showThreeKeyFragment(final Fragment con, FragmentActivity mActivity,
                                            String announcementMsg, Bundle mBundle, String keyName, String keyValue,
                                            String keyName2, String keyValue2, String keyName3, String keyValue3) {
        mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);
        mActivity.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        mBundle.putString(keyName, keyValue);
        mBundle.putString(keyName2, keyValue2);
        mBundle.putString(keyName3, keyValue3);
        con.setArguments(mBundle);
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }


    /**
     * Adds 0.5 before truncating, which rounds positive values: 10 at density 1.5 gives 15.5,
     * truncated to 15. A null context returns the dp value unchanged.
     */
    public static int dpToPxRounded(Context context, int i) {
        if (context == null) {
            return i;
        } else {
            int pxContentPadding = (int) ((float) i * context.getResources().getDisplayMetrics().density + 0.5f);
            return pxContentPadding;
        }
    }

    /**
     * Instead of opening a popup window inside the WebView, sends the tapped link's URL to an
     * external viewer and returns false, so no new window is created and resultMsg is never sent.
     */
    public static WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    String url = null;
                    // The hit-test result describes the element last touched; its extra is the
                    // link URL for anchor hits and may be null otherwise, in which case nothing
                    // opens.
                    WebView.HitTestResult result = view.getHitTestResult();
                    if (result != null) {
                        url = result.getExtra();
                    }
                    Context context = view.getContext();
                    if (url != null && context != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                return false;
            }
        };
    }


    /**
     * Opens the stream through the content resolver, decodes it and closes the stream through
     * try-with-resources. A null stream or undecodable data returns null; only IOException is
     * caught.
     */
    public static Bitmap loadBitmapFromUri(Context mContext, Uri uri) {
        ContentResolver contentResolver = mContext.getContentResolver();

        try (InputStream mInputStream = contentResolver.openInputStream(uri)) {
            if (mInputStream != null) {
                return BitmapFactory.decodeStream(mInputStream);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
        return null;
    }


    /**
     * Uses the fragment's class name as the tag and skips the transaction when a fragment with
     * that tag is already visible, which prevents stacking the same screen twice. Null arguments
     * do nothing.
     */
    public static void replaceFragment(Fragment fragment, FragmentActivity activity,
                                       String announcementMsg) {
        if (activity != null && fragment != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            String tag = fragment.getClass().getName();
            Fragment currentFragment = fm.findFragmentByTag(tag);
            if (currentFragment != null && currentFragment.isVisible()) {
                return;
            }
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.FragmentContainer, fragment, tag);
            fragmentTransaction.addToBackStack(announcementMsg);
            // commitAllowingStateLoss does not throw after the activity saved its state, but the
            // transaction can then be lost if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * A new array on each call in a fixed order, so callers can mutate or index the result.
     */
    public static String[] getGenderOptions()
    {
        String[] mGender = {"Male", "Female", "Transgender", "Non-Conforming"};
        return mGender;

    }

    /**
     * Signs out of one region while other accounts remain: deletes signatures, clears the static
     * state, removes that region's token and photo keys, clears the cache, deletes per-card
     * images, removes the region's database rows and moves DEFAULT_REGION if needed. Inner
     * failures are logged and skip the rest of their block.
     */
    public static void logoutRegion(Activity act, String message, SecurePreferences mSecurePreferences, String region) {
        try {
            showToast(message, act, true);
            SignatureFileManager signatureFileManager = new SignatureFileManager();
            clearDeviceData(act, signatureFileManager);
            setState(null);

            // Remove user and auth tokens
            mSecurePreferences.remove(act, "DEVICE_TOKEN" + region);
            // Token keys are the base name followed by the region, so region "us" removes
            // "AUTH_TOKENus".
            mSecurePreferences.remove(act, "AUTH_TOKEN" + region);
            mSecurePreferences.remove(act, "USER_TOKEN" + region);
            mSecurePreferences.remove(act, "USER_PROFILE_PHOTO" + region);

            // Clear cache files
            clearCache(act);

            DashboardDatabase mDashboardDatabase = DashboardDatabase.getInstance(act);

            try {
                // Card files must be deleted before the card rows are removed below, because this
                // lookup needs those rows.
                ArrayList<Card> regionCards = mDashboardDatabase.getRegionCards(region);
                if (!regionCards.isEmpty()) {
                    for (Card c : regionCards) {
                        String uri = "file://" + act.getFilesDir().getPath() + File.separator + c.getOrganizationName() + ".png";
                        Uri filePath = Uri.parse(uri);
                        if (filePath.getPath() != null) {
                            File signatureFile = new File(Objects.requireNonNull(filePath.getPath()));
                            if (signatureFile.exists() && !signatureFile.delete()) {
                                Logger.debug("Failed to delete signature file: %s", signatureFile.getAbsolutePath());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Handle exceptions when deleting signatures
                Logger.logException(e, "Error while deleting card signatures");
            }

            // The user's email is read before the user-info rows are deleted; reversing the order
            // would lose the email needed for the check that follows.
            try {
                // Get the user's email for the region
                String mEmail = mDashboardDatabase.getUserEmailByRegion(region);

                // Delete user info table records
                mDashboardDatabase.deleteRegionRecords("iDeeDashboardUserInfo", region);

                // Delete invitation table records if email is not present
                ArrayList<String> mSavedEmail = mDashboardDatabase.getAllUserEmails();
                // Invitation rows for the region are kept when another remaining account still
                // uses the same email address.
                if (!mSavedEmail.contains(mEmail)) {
                    mDashboardDatabase.deleteRegionRecords("iDeeDashboardLanleRiaInfo", region);
                }

                // Delete card fields json cache and basic card info table
                mDashboardDatabase.deleteRegionRecords("iDeeDashboardCardFieldsJsonInfo", region);
                mDashboardDatabase.deleteRegionRecords("iDeeDashboardCardInfo", region);

                // Handle current/default region
                if (region.equalsIgnoreCase(mSecurePreferences.getString(act, "DEFAULT_REGION"))) {
                    // When the signed-out region was the default, the last region left in the
                    // database becomes the new default.
                    mSecurePreferences.putString(act, "DEFAULT_REGION", mDashboardDatabase.getLastRegion());
                }

                AppState appState = AppState.getSharedInstance();
                // Unlike logoutSuccess, which sets busy to false, this leaves the shared state
                // marked busy.
                Objects.requireNonNull(appState).setBusy(true);

                startWidgetsService(act);
            } catch (Exception e) {
                // Handle exceptions when working with the database
                Logger.logException(e, "Error while handling database operations");
            }
        } catch (Exception e) {
            // Log general exceptions during the region logout process
            Logger.logException(e, "Error during region logout process");
        }
    }

    /**
     * Returns "&theme=light" or "&theme=dark". When the system-default preference is set, it
     * follows the current night mode and also writes that choice into DARK_MODE; an undefined
     * night mode leaves light and does not write the preference.
     */
    public static String getThemeParam() {
        SecurePreferences securePreferences = new SecurePreferences();
        String theme = "&theme=light";
        if (securePreferences.getBoolean(Id123Application.Companion.getContext(), "DARK_MODE_SYSTEM_DEFAULT")) {
            @SuppressLint("StaticFieldLeak")
            Context context = Id123Application.Companion.getContext();
            Objects.requireNonNull(context);
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    securePreferences.putBoolean(Id123Application.Companion.getContext(), "DARK_MODE", false);
                    theme = "&theme=light";
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    securePreferences.putBoolean(Id123Application.Companion.getContext(), "DARK_MODE", true);
                    theme = "&theme=dark";
                    break;
            }
        } else {
            if (securePreferences.getBoolean(Id123Application.Companion.getContext(), "DARK_MODE")) {
                theme = "&theme=dark";
            }
        }
        return theme;
    }

    /**
     * Launches the fixed mail package only when it is installed and provides a launch intent;
     * otherwise nothing happens.
     */
    public static void openOutlook(Context context) {
        if (isPackageInstalled(context, "com.microsoft.office.outlook")) {
            try {
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.office.outlook");
                if (mIntent != null) {
                    context.startActivity(mIntent);
                }
            } catch (Exception e) {
                // Log the exception
                Logger.logException(e);
            }
        }
    }


    /**
     * Concatenates the theme and region parameters; both builders run twice, once for the log line
     * and once for the result, so getThemeParam's preference write also happens twice.
     */
    public static String buildUrlParams() {
        Logger.debug("urlParams: " + getThemeParam() + buildRegionParam());
        return getThemeParam() + buildRegionParam();
    }

    /**
     * Launches the installed mail app when possible, falls back to the web mail page when the app
     * is missing or has no launch intent, and shows a snackbar if launching fails.
     */
    public static void openGmailOrBrowser(Context context) {
        if (context != null) {
            // Check if the Gmail app is installed
            if (isPackageInstalled(context, "com.google.android.gm")) {
                try {
                    Intent mIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
                    if (mIntent != null) {
                        // Launch the Gmail app
                        context.startActivity(mIntent);
                    } else {
                        // If Gmail app is not available, open link in web browser
                        openGmail(context);
                    }
                } catch (Exception e) {
                    // Log the exception
                    Logger.logException(e);

                    // Show a snackbar message to the user
                    AppUtils.showSnackbar(context.getResources().getString(R.string.no_gmail_application_was_found), context, true);
                }
            } else {
                // If Gmail app is not installed, open link in web browser
                openGmail(context);
            }
        }

    }


    /**
     * A null array throws; bytes that do not form an image return null.
     */
    public static Bitmap decodeBitmap(byte[] signatureImageBytes) {
        return BitmapFactory.decodeByteArray(signatureImageBytes, 0, signatureImageBytes.length);
    }

    /**
     * popBackStackImmediate pops synchronously, so the entry count drops on each pass and the loop
     * ends once the stack is empty.
     */
    public static void popAllBackStack(FragmentManager mFragmentManager) {
        while (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStackImmediate();
        }

    }


    /**
     * Only a BitmapDrawable yields a bitmap; any other drawable type, or no drawable, throws
     * inside the try and returns null.
     */
    public static Bitmap getImageViewBitmap(ImageView imageView) {
        try {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            return drawable.getBitmap();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the stored alternate emails with the primary EMAIL_ID appended. It returns null when
     * the primary email is empty and an empty list when an error occurs, so callers see three
     * different outcomes.
     */
    public static ArrayList<String> getAlternateEmails(Context mContext, SecurePreferences securePreferences) {
        try {
            if (!securePreferences.getString(mContext, "EMAIL_ID").isEmpty()) {

                // A missing stored list becomes a new empty list, so the primary email is still
                // returned.
                ArrayList<String> alternateEmailsList = securePreferences.getStringList("ALTERNATE_EMAILS");

                if (alternateEmailsList == null) {
                    alternateEmailsList = new ArrayList<>();
                }

                alternateEmailsList.add(securePreferences.getString(mContext, "EMAIL_ID"));
                Logger.withTag("UTILS_EMAIL").verbose("Email List: %s", alternateEmailsList.toString());

                return alternateEmailsList;
            }
        } catch (Exception e) {
            Logger.logException(e);
            return new ArrayList<>();
        }
        return null;
    }


    /**
     * Collects the alternate emails plus the primary one, reads the email claim from the given
     * token and, if that address is not yet known, sends an add-alternate-email request and
     * returns true. A known address returns false; exceptions reach the caller.
     */
    public static boolean addAlternateEmail(Context mContext, SecurePreferences securePreferences, String verificationCode, ProgressListener jProgressListener) throws Exception {

        // Get alternate emails list, create empty list if null
        ArrayList<String> alternateEmailsList = securePreferences.getStringList("ALTERNATE_EMAILS");
        if (alternateEmailsList == null)
            alternateEmailsList = new ArrayList<>();

        // Add stored email to the alternate emails list
        alternateEmailsList.add(securePreferences.getString(mContext, "EMAIL_ID"));

        // Get email claim from verification code
        String claim = new JwtUtils().getClaim(verificationCode, "email");

        // Get managed region and current region from secure preferences
        String regionManaged = securePreferences.getString(mContext, "DEFAULT_REGION");
        // The DEFAULT_REGION value read here is not what the request uses; the request reads
        // DEFAULT_REGION from preferences again directly.
        String regionCurrent = securePreferences.getString(mContext, "CURRENT_REGION");

        // If the current region is not empty, read the default region again
        if (!Objects.equals(regionCurrent, ""))
            regionManaged = securePreferences.getString(mContext, "DEFAULT_REGION");

        // Check if the alternate emails list contains the email claim
        if (!alternateEmailsList.contains(claim)) {
            // Create ApiRequestConfig object for the request
            ApiRequestConfig config = new ApiRequestConfig.Builder().setUrl(verificationCode).setType("sso").build();

            // Create ProfileUpdatePresenter object and call performUpdate method
            new ProfileUpdatePresenter().performUpdate(mContext, "professionalid123", AppUtils.getAppVersion(mContext, false), mContext.getResources().getString(R.string.app_type), securePreferences.getString(mContext, "USER_TOKEN"), securePreferences.getString(mContext, "DEVICE_TOKEN"), "add-alternate-email", config, null, null, null, jProgressListener, securePreferences.getString(mContext, "DEFAULT_REGION"), null);

            // True only means the request was handed to the presenter; its outcome is reported
            // through the progress listener.
            return true;
        }
        return false;
    }


    /**
     * Opens the passcode screen with one of three request codes so onActivityResult can tell the
     * cases apart: locked and not coming from enabling (which also asks to disable the PIN),
     * locked and coming from enabling, and not locked. finishWithExtra writes the KEY_IS_LOCKED
     * value checked here.
     */
    public static void openPassCodeActivity(Context mContext, boolean fromEnablePasscode, SecurePreferences securePreferences) {
        Activity activity = (Activity) mContext;
        Intent mIntent = new Intent(mContext, PassCodeActivity.class);
        int requestCode;
        // The stored value must exist; equalsIgnoreCase is called on it directly.
        if (securePreferences.getString(activity, "KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED")) {
            if (!fromEnablePasscode) {
                requestCode = 15;
                mIntent.putExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN", true);
            } else {
                requestCode = 19;
            }
        } else {
            requestCode = 17;
        }
        activity.startActivityForResult(mIntent, requestCode);
    }


    /**
     * Rebuilds every item's title as black text at 1.3 times the normal size; an item with a null
     * title throws.
     */
    public static void styleMenuItems(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            int end = spanString.length();
            spanString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_color)), 0, end, 0);
            spanString.setSpan(new RelativeSizeSpan(1.3f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItem.setTitle(spanString);
        }
    }


    /**
     * Always writes to the same Image.jpg in the files directory, replacing the previous file, at
     * JPEG quality 90; the try-with-resources closes the stream even when compression fails.
     */
    public static void saveImageToFile(Context mContext, Bitmap croppedImage) {
        try {
            // Get the files directory
            File cacheDir = mContext.getFilesDir();
            cacheDir.mkdirs();

            random.nextInt(10000);

            // Create the file object
            File file = new File(cacheDir, "Image" + ".jpg");
            if (file.exists()) {
                // Delete the existing file
                file.delete();
            }

            // Open an output stream, closed on every path
            try (FileOutputStream mFileOutputStream = new FileOutputStream(file)) {
                // Compress the cropped image to a jpg format
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutputStream);

                // Flush the output stream
                mFileOutputStream.flush();
            }
        } catch (Exception e) {
            // Log the exception
            Logger.logException(e);
        }
    }

    /**
     * Upper-cases the first letter after the start or after whitespace, leaving other characters
     * as they are: "hello  wORLD" gives "Hello  WORLD". Non-letters do not consume the pending
     * capital, so "3d model" gives "3D Model". Null or empty input is returned unchanged.
     */
    public static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] chars = str.toCharArray();
        StringBuilder capitalizedString = new StringBuilder();
        boolean capitalizeNext = true;

        // Capitalize the first letter after each whitespace
        for (char c : chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                capitalizedString.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                capitalizedString.append(c);
            }
        }

        return capitalizedString.toString();
    }


    /**
     * Resolved from resources on each call, so the labels follow the context's current locale.
     */
    public static String[] getDegreeTypes(Context context) {

        String[] mDegreeTypes = {
                context.getResources().getString(R.string.university),
                context.getResources().getString(R.string.schools_pre),
                context.getResources().getString(R.string.business),
                context.getResources().getString(R.string.membership)};

        return mDegreeTypes;

    }

    /**
     * The hint and subtext are joined with a space; the subtext is scaled to size 0, so it stays
     * in the hint's text but takes no visible space.
     */
    public static void setHintWithSubtext(Context mContext, EditText text, String hint, String subText) {
        SpannableString ss2 = new SpannableString("" + hint);
        ss2.setSpan(new RelativeSizeSpan(1f), 0, hint.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableString ss3 = new SpannableString("" + subText);
        ss3.setSpan(new RelativeSizeSpan(0f), 0, subText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        text.setHint(TextUtils.concat(ss2, " ", ss3));
    }


    /**
     * Each run of letters gets an upper-case first letter and lower-case rest: "hELLO wORLD-x"
     * gives "Hello World-X". Non-letters split runs, so an apostrophe starts a new word.
     */
    public static String toTitleCase(String givenString) {
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(givenString);

        StringBuffer capitalizedString = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(capitalizedString, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        matcher.appendTail(capitalizedString);

        return capitalizedString.toString();
    }

    /**
     * Uses the installed package file's last-modified time in milliseconds as the build time. A
     * 10-digit value is treated as seconds and multiplied by 1000; an unknown package yields the
     * epoch date as text, not a number.
     */
    public static String getAppBuildTimestamp(Context context) {
        String buildTimestamp;

        final PackageManager packageManager = context.getPackageManager();
        try {
            String sourceDir = packageManager.getApplicationInfo(context.getPackageName(), 0).sourceDir;

            long lastModified = new File(sourceDir).lastModified();
            buildTimestamp = lastModified + "";

            if (buildTimestamp.length() == 10) {
                buildTimestamp = lastModified * 1000 + "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            buildTimestamp = (new Date(0)).toString();
        }

        return buildTimestamp;
    }

    /**
     * Sets the value getState returns; logoutRegion passes null.
     */
    public static void setState(String s) {
        state = s;
    }


    /**
     * Adds the light-status-bar flag, which draws dark icons, while keeping the view's other
     * flags, then sets the bar color.
     */
    public static void setStatusBarColor2(View view, Activity activity, int color) {
        int flags = view.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        view.setSystemUiVisibility(flags);
        activity.getWindow().setStatusBarColor(color);
    }


    /**
     * A hyphenated tag is read as ll-CC, so "en-US" gives language "en" and country "US"; anything
     * else is used whole as the language. A hyphenated tag shorter than five characters throws.
     * Returns resources from a new configuration context, leaving the original context unchanged.
     */
    public static Resources createLocaleResources(Context context, String locale) {
        Locale mLocale;
        String lang, lang2;
        // Extract language and country codes if locale contains a hyphen
        if (locale.contains("-")) {
            lang = "" + locale.charAt(0) + locale.charAt(1);
            lang2 = "" + locale.charAt(3) + locale.charAt(4);
        } else {
            lang = "";
            lang2 = "";
        }
        // Create new Locale object based on extracted codes or language code alone
        if (lang2.equals(""))
            mLocale = new Locale(locale);
        else
            mLocale = new Locale(lang, lang2);
        // Get current configuration and new configuration with updated locale
        Configuration currentConfiguration = context.getResources().getConfiguration();
        Configuration newConfiguration = new Configuration(currentConfiguration);
        newConfiguration.setLocale(mLocale);
        // Create new context with updated configuration
        Context updatedContext = context.createConfigurationContext(newConfiguration);
        // Return resources of updated context
        return updatedContext.getResources();
    }


    /**
     * Skips the transaction entirely once the activity has saved its state, so commit cannot throw
     * here; any other failure is silently ignored.
     */
    public static void showOrganizationFragmentSafe(Fragment con, FragmentActivity mActivity,
                                                    Organization mOrgModel, Bundle mBundle) {
        try {
            // Get the fragment manager
            FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
            if (!mFragmentManager.isStateSaved()) {
                // Create a new fragment transaction
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                // Put the organization model into the bundle
                mBundle.putParcelable("ORGANIZATION_MODEL", mOrgModel);
                // Set the arguments for the fragment
                con.setArguments(mBundle);
                // Add the fragment to the back stack
                mFragmentTransaction.addToBackStack(BackStackTags.ORGANIZATION);
                // Add the fragment to the view
                mFragmentTransaction.replace(R.id.FragmentContainer, con);
                // Commit the transaction
                mFragmentTransaction.commit();
            }
        } catch (Exception e) {
            // Ignore the exception
        }
    }

    /**
     * The window must draw system bar backgrounds for the status bar color to take effect, so the
     * flag is added first.
     */
    public static void setStatusBarFlags(Activity activity, int color) {
        Window w = activity.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(color);
    }

    /**
     * Uses TypedValue.applyDimension with the pixel unit and casts the result to int, truncating
     * toward zero.
     */
    public static int dpToPxTyped(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp,
                context.getResources().getDisplayMetrics());
    }


    /**
     * The context must be a FragmentActivity. The entry is added to the back stack with a null
     * name, so it cannot be popped by name.
     */
    public static void showNotificationFragment(Context mContext, Fragment con, Bundle mBundle,
                                                InboxMessage mInboxModel, String announcementMsg) {
        FragmentTransaction mFragmentTransaction;

        mFragmentTransaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        if (mBundle != null) {
            mBundle.putParcelable("NOTIFICATION_MODEL", mInboxModel);
            con.setArguments(mBundle);
        }

        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }

    /**
     * Only obtains the crash-reporting instance.
     */
    public static void initCrashlytics(Context mContext) {
        FirebaseCrashlytics.getInstance();
    }


    /**
     * Returns the non-empty CURRENT_REGION, else DEFAULT_REGION, else null; an exception returns
     * an empty string, so callers may see null or empty when no region is known.
     */
    public static String getCurrentRegion(Context context) {
        try {
            SecurePreferences securePreferences = new SecurePreferences();
            if (securePreferences.contains("CURRENT_REGION", context)
                    && !securePreferences.getString(context, "CURRENT_REGION").equals("")) {
                return securePreferences.getString(context, "CURRENT_REGION");

            } else if (securePreferences.contains("DEFAULT_REGION", context)) {
                return securePreferences.getString(context, "DEFAULT_REGION");
            }
            return null;

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The context must be a FragmentActivity; arguments are written only when the Bundle is
     * non-null.
     */
    public static void showCardModelFragment(Context mContext, Fragment con, String announcementMsg, Bundle mBundle, boolean isCreationUpdate, Card mCardModel) {
        FragmentTransaction mFragmentTransaction;

        mFragmentTransaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        if (mBundle != null) {
            mBundle.putParcelable("CARD_MODEL", mCardModel);
            mBundle.putBoolean("CARD_CREATION_UPDATE", isCreationUpdate);
            con.setArguments(mBundle);
        }
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }


    /**
     * True when at least one digit appears anywhere in the string; a null string throws.
     */
    public static boolean containsDigits(String string) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * Returns "&region=" with the active region upper-cased, such as "&region=US", but only after
     * SUCCESS_DASHBOARD has been set; otherwise, or with no region stored, returns an empty
     * string.
     */
    public static String buildRegionParam() {
        String regionParam = "";
        @SuppressLint("StaticFieldLeak")
        Context context = Id123Application.Companion.getContext();
        SecurePreferences securePreferences = new SecurePreferences();
        String dashboardAdded = securePreferences.getString(context, "SUCCESS_DASHBOARD");
        if (!dashboardAdded.isEmpty()) {
            String regionKey = "CURRENT_REGION";
            if (securePreferences.contains("CURRENT_REGION", context) &&
                    !securePreferences.getString(context, "CURRENT_REGION").equals("")) {
                regionKey = "CURRENT_REGION";
            } else if (securePreferences.contains("DEFAULT_REGION", context)) {
                regionKey = "DEFAULT_REGION";
            } else {
                return regionParam;
            }
            String regionValue = securePreferences.getString(context, regionKey).toUpperCase();
            regionParam = "&region=" + regionValue;
        }
        return regionParam;
    }

    /**
     * Announces the message but sends no window-state event; the Bundle must not be null and the
     * activity must be a FragmentActivity.
     */
    public static void showFeedbackFragment(final Activity mActivity, final Fragment con, final String announcementMsg,
                                            final Bundle mBundle, String mFeedBackUrl, String mTermsUrl) {

        mActivity.getWindow().getDecorView().announceForAccessibility(announcementMsg);

        final FragmentTransaction mFragmentTransaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();

        mBundle.putString("CARD_FEED_BACK_URL", mFeedBackUrl);
        mBundle.putString("CARD_TERMS_URL", mTermsUrl);

        con.setArguments(mBundle);

        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();
    }


    /**
     * A null list gives an empty JsonArray instead of a JSON null.
     */
    public static JsonArray toJson(ArrayList<?> fieldsMap) {
        if (fieldsMap == null) {
            return new JsonArray();
        }
        return new GsonBuilder().create().toJsonTree(fieldsMap).getAsJsonArray();
    }

    /**
     * With key text, returns the localized version label followed by the version number; otherwise
     * returns "v" followed by the same number.
     */
    public static String getAppVersion(Context context, boolean versionKeyText) {
        String infoText = "";
        if (versionKeyText) {
            infoText = context.getString(R.string.version_iDee_info) + "1.1.51.174";
        } else {
            infoText = "v" + "1.1.51" + "." + 174;
        }
        return infoText;

    }

    /**
     * Sets IS_DEEP_LINK only when a Bundle is given; failures, including a commit after the state
     * was saved, are logged.
     */
    public static void showDeepLinkFragment(Fragment con, FragmentActivity mActivity,
                                            String announcementMsg, Bundle mBundle, boolean is_deeplink) {
        try {
            FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            if (mBundle != null) {
                mBundle.putBoolean("IS_DEEP_LINK", is_deeplink);
                con.setArguments(mBundle);
            }
            mFragmentTransaction.addToBackStack(announcementMsg);
            mFragmentTransaction.replace(R.id.FragmentContainer, con);

            mFragmentTransaction.commit();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Base64 text that is not valid throws and is logged, and valid text that is not an image
     * decodes to null; both return null, as does null or empty input.
     */
    public static Bitmap base64ToBitmap(String photoImageViewData) {
        if (photoImageViewData != null && !photoImageViewData.isEmpty()) {
            try {
                byte[] imageBytes = Base64.decode(photoImageViewData, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } catch (Exception e) {
                Logger.logException(e, "Error converting Base64 to Bitmap");
                return null;
            }
        } else {
            Logger.debug("Base64 string is null or empty");
            return null;
        }
    }

    /**
     * Builds the create-card form of the SSO URL, stores STATE_VALUE and opens the URL; the URL is
     * opened only after the state is saved, so the deep-link return can be checked.
     */
    private static void openCreateCardSso(Context mContext, SecurePreferences securePreferences, String url) {
        String ssoSignInUrl = url + "&state=" + AppUtils.generateState() + "&dl=" + mContext.getResources().getString(R.string.app_type_for_deep_link) + "://sso/create-card";
        String[] arr = ssoSignInUrl.split("&state=");
        if (arr.length >= 2) {
            String stateValue = arr[1].split("&dl=")[0];
            securePreferences.putString(mContext, "STATE_VALUE", stateValue);
            openUrlOrStore(mContext, ssoSignInUrl);
        } else {
            Logger.warn("Failed to extract state from the SSO URL");
        }
    }

    /**
     * The context must be a FragmentActivity; the key is written only when the Bundle is non-null.
     */
    public static void showFragmentWithKey(Fragment con, String announcementMsg, Context mContext,
                                           Bundle mBundle, String key, String value) {

        FragmentTransaction mFragmentTransaction;

        mFragmentTransaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        if (mBundle != null) {
            mBundle.putString(key, value);
            con.setArguments(mBundle);
        }
        mFragmentTransaction.addToBackStack(announcementMsg);
        mFragmentTransaction.replace(R.id.FragmentContainer, con);
        mFragmentTransaction.commit();

    }



    // The names callers use for the members above

    public static String sSignInType;

    /**
     * The members from here on delegate to the methods above under other names; several reorder
     * parameters, so check the target's parameter order before changing either side.
     */
    public static String getVersionCodeName(Context context, boolean versionKeyText) { return getAppVersion(context, versionKeyText); }
    public static void setAccessibilityText(View v, String description) { setAccessibilityDescription(v, description); }
    public static void setContentDescription(View v, String description) { setAccessibilityDescription(v, description); }
    public static void setAccessibilityLabel(View v, String description) { setAccessibilityDescription(v, description); }
    public static void setLinkAccessibility(View v, String description) { setAccessibilityDescription(v, description); }
    /**
     * The CoordinatorLayout overloads are picked by argument types and differ from
     * showSnackbar(String, Context, boolean), which attaches to an activity's content view.
     */
    public static void showSnackBar(CoordinatorLayout layout, String message, boolean isError) { showSnackbarInLayout(layout, message, isError); }
    public static void showSnackbar(CoordinatorLayout layout, String message, boolean isError) { showSnackbarInLayout(layout, message, isError); }
    public static void showMessage(String message, Context context, boolean isError) { showToast(message, context, isError); }
    public static String getDeepLinkParam(Context context, String param) { return getQueryParam(context, param); }
    public static boolean isNetworkAvailable(Context context) { return isNetworkConnected(context); }
    public static boolean isEmpty(String st) { return isNullOrEmpty(st); }
    /**
     * These three pass code into unlinkDeviceWithDelay's unread message slot and message into its
     * region slot, so the message argument is what the user sees.
     */
    public static void handleSessionError(Context context, SecurePreferences prefs, String code, String message, CoordinatorLayout layout) { unlinkDeviceWithDelay(context, prefs, code, message, layout); }
    public static void handleCardError(Context context, SecurePreferences prefs, String code, String message, CoordinatorLayout layout) { unlinkDeviceWithDelay(context, prefs, code, message, layout); }
    public static void logoutUser(Context context, SecurePreferences prefs, String code, String message, CoordinatorLayout layout) { unlinkDeviceWithDelay(context, prefs, code, message, layout); }
    public static String getDeviceModel() { return getDeviceName(); }
    /**
     * The tag argument becomes the back-stack name in showFragmentWithKey.
     */
    public static void openFragmentWithRegion(Fragment fragment, String tag, FragmentActivity activity, Bundle bundle, String key, String value) { showFragmentWithKey(fragment, tag, activity, bundle, key, value); }
    public static void openFragment(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, String key, String value) { showKeyValueFragment(fragment, activity, tag, bundle, key, value); }
    /**
     * The trailing Object argument is ignored by both of these.
     */
    public static void showFullFragment(FragmentActivity activity, Fragment fragment, String tag, Bundle bundle, boolean isDeepLink, Object unused) { showDeepLinkFragment(fragment, activity, tag, bundle, isDeepLink); }
    public static void showFragment(Context context, Fragment fragment, String tag, Bundle bundle, boolean isDeepLink, Object unused) { showDeepLinkFragment(fragment, (FragmentActivity) context, tag, bundle, isDeepLink); }
    public static void showDialogFragment(DialogFragment dialog, FragmentActivity activity, String tag) { dialog.show(activity.getSupportFragmentManager(), tag); }
    public static void openDeepLink(Activity activity, String url) { openUrl(activity, url); }
    public static void openLink(Activity activity, String url) { openUrl(activity, url); }
    /**
     * Overloads are chosen by the second argument's type: a single Organization goes to
     * buildSsoSignInUrlForCard, a search event to buildSsoSignInUrlFromEvent.
     */
    public static String loginSSOWithSSOUrl(Context context, int position, Organization organization, SecurePreferences prefs) { return buildSsoSignInUrlForCard(context, position, organization, prefs); }
    public static String loginSSOWithSSOUrl(Context context, int position, OrganizationSearchEvent event, SecurePreferences prefs) { return buildSsoSignInUrlFromEvent(context, position, event, prefs); }
    public static String getSsoCreateCardUrl(Context context, int position, ArrayList<Organization> organizations, SecurePreferences prefs) { return buildSsoUrlForOrg(context, position, organizations, prefs); }
    public static String getSsoLoginUrl(Context context, int position, ArrayList<Organization> organizations, SecurePreferences prefs) { return buildSsoSignInUrl(context, position, organizations, prefs); }
    public static String getSsoCreateCardUrlForEvent(Context context, int position, OrganizationSearchEvent event, SecurePreferences prefs) { return buildSsoUrlFromEvent(context, position, event, prefs); }
    public static String getSsoLoginUrlForEvent(Context context, int position, OrganizationSearchEvent event, SecurePreferences prefs) { return buildSsoSignInUrlFromEvent(context, position, event, prefs); }
    public static ArrayList<String> getSsoEmailList(Context context, SecurePreferences prefs) { return getAlternateEmails(context, prefs); }
    /**
     * The token's email claim decides whether a request is sent; exceptions propagate.
     */
    public static boolean checkUser(Context context, SecurePreferences prefs, String idToken, ProgressListener listener) throws Exception { return addAlternateEmail(context, prefs, idToken, listener); }
    public static String getBarcode(Bitmap bitmap) { return encodeBitmap(bitmap); }
    public static void tintMenuIcons(Context context, Menu menu) { styleMenuItems(context, menu); }
    public static void setMandatoryFieldHint(Context context, EditText text, String hint, String subText) { setHintWithSubtext(context, text, hint, subText); }
    public static void setMandatoryFieldDescription(Context context, EditText text, String hint, String subText) { setHintWithSubtext(context, text, hint, subText); }
    public static void preventDoubleClick(View v) { disableViewBriefly(v); }
    public static void openGallery(Context context, int requestCode) { pickImage(context, requestCode); }
    public static void onRegionLogout(Activity act, String message, SecurePreferences prefs, String region) { logoutRegion(act, message, prefs, region); }
    public static void onLogout(Activity act, String message, SecurePreferences prefs, boolean isSuccess) { logoutSuccess(act, message, prefs, isSuccess); }
    public static String getUrlSuffix() { return buildUrlParams(); }
    public static String encode(String str) { return encodeBase64(str); }
    public static String getRegion(Context context) { return getCurrentRegion(context); }
    /**
     * Returns the dp value truncated to an int, as dpToPxTyped does.
     */
    public static int dpToPxInt(Context context, float dp) { return dpToPxTyped(context, dp); }
    public static void applyTheme(SecurePreferences prefs, Context context) { applyAppTheme(prefs, context); }
    public static void applyPinChange(Context context, boolean fromEnablePasscode, SecurePreferences prefs) { openPassCodeActivity(context, fromEnablePasscode, prefs); }
    public static void clearAppCache(Activity activity) { clearFilesDir(activity); }
    public static ArrayList<Card> convertCards(ArrayList<Card> cards) { return removeDuplicates(cards); }
    public static void saveCardData(ArrayList<Card> cards, DashboardDatabase database, String region) { saveCardsJson(cards, database, region); }
    public static WebChromeClient createChromeClient() { return createWebChromeClient(); }
    public static ArrayList<String> getAppEmailIdFromUserTable(DashboardDatabase database) { return getSavedList(database); }
    public static Bitmap getBitmapFromView(ImageView imageView) { return getImageViewBitmap(imageView); }
    public static void saveBitmap(Context context, Bitmap bitmap) { saveImageToFile(context, bitmap); }
    public static String getCountryShortName(Context context) { return getCountryCode(context); }
    public static String[] getInstituteTypes(Context context) { return getDegreeTypes(context); }
    public static String getLastUpdateDate(Context context) { return getAppBuildTimestamp(context); }
    public static void hideKeyboardFromView(Context context, View view) { hideSoftInput(context, view); }
    /**
     * Unlike hideKeyboard(Activity), the view-based overloads hide unconditionally using that
     * view's token.
     */
    public static void hideKeyboard(Context context, View view) { hideSoftInput(context, view); }
    public static void hideKeyboard(View view) { hideSoftInput(view.getContext(), view); }
    /**
     * An argument typed as Activity selects hideKeyboard(Activity) as the more specific overload;
     * only a Context-typed argument reaches hideKeyboardForContext, which then requires an
     * Activity at run time.
     */
    public static void hideKeyboard(Context context) { hideKeyboardForContext(context); }
    public static void launchForResult(Activity activity, Class nextClass, Bundle bundle, boolean logout, int requestCode, String message) { startActivityForResultWithBundle(activity, nextClass, bundle, logout, requestCode, message); }
    public static void openActivity(Activity activity, Class<?> target) { startActivityAndFinish(activity, target); }
    public static void openActivityClearTop(Activity activity, Class target) { startActivityClearTop(activity, target); }
    /**
     * Both of these end the current task's activities through startActivityClearTask, unlike the
     * two-argument startActivityAndFinish, which checks for null first.
     */
    public static void openActivityWithBundle(Activity activity, Class target, Bundle bundle, boolean logout) { startActivityClearTask(activity, target, bundle, logout); }
    public static void startActivityAndFinish(Activity activity, Class target, Bundle bundle, boolean logout) { startActivityClearTask(activity, target, bundle, logout); }
    public static void openActivityWithExtras(Activity activity, Class target, Bundle bundle, String enters, boolean loginEnters, String register, boolean registerUser, int resultCode, boolean logout) { startActivityForResultBooleans(activity, target, bundle, enters, loginEnters, register, registerUser, resultCode, logout); }
    public static void startActivityWithExtras(Activity activity, Class target, Bundle bundle, String enters, boolean loginEnters, String register, boolean registerUser, int resultCode, boolean logout) { startActivityForResultBooleans(activity, target, bundle, enters, loginEnters, register, registerUser, resultCode, logout); }
    public static void openCameraForResult(Activity activity, Class target, int requestCode, boolean isNext) { startActivityForResultSimple(activity, target, requestCode, isNext); }
    public static void openCropper(Activity activity, Class target, Uri uri, int requestCode, boolean isNext, boolean isFromCamera) { startCameraActivity(activity, target, uri, requestCode, isNext, isFromCamera); }
    public static String formatLabel(String str) { return toTitleCase(str); }
    public static String formatText(String str) { return capitalizeWords(str); }
    /**
     * Large and extra-large screen layouts count as tablets; the size class comes from
     * configuration, not from pixel measurements.
     */
    public static boolean isTablet(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    /**
     * Both setters write the same static field, so the last call wins.
     */
    public static void saveLoginType(String type) { sSignInType = type; }
    public static void saveSignInType(String type) { sSignInType = type; }
}
