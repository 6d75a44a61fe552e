package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.AuthPresenter;
import app.account.AuthSuccessEvent;
import app.account.AuthenticateEmailErrorEvent;
import app.account.ErrorInfo;
import app.account.CheckUserSuccess;
import app.analytics.AnalyticsTracker;
import app.prefs.SecurePreferences;
import app.settings.InfoWebViewFragment;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.IdentityCardPrefs;

import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import io.id123.professionalid.R;

import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

import com.squareup.otto.Subscribe;

import model.Organization;

public class LoginPhoneFragment extends BaseProgressFragment implements TextWatcher, View.OnClickListener {

    private TextView privacyText;
    private TextView noteText;
    private ImageView flagImage;
    private TextView countryCode;
    private EditText phoneInput;
    private TextView loginButton;
    /**
     * Kept as a string because the country list returns it as a string extra. It is parsed on each
     * text change. createContentView sets it to "10" before the watcher is attached.
     */
    private String minPhoneLength = "";
    /**
     * phoneValid mirrors the button's dimmed state. Both are changed together only in
     * setLoginEnabled.
     */
    private boolean phoneValid = false;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout countryLayout;
    private SecurePreferences prefs;
    private AuthPresenter loginClient;

    // Method to restore account after login
    private void restoreAccount(Context context, String appName, String appVersion, String platform, String authToken, String deviceId, String instanceId) {
        // Call the AuthClient to perform the restore operation
        loginClient.authenticatePhone(context, appName, appVersion, platform, authToken, "restore", deviceId, "Android", instanceId, "Android", this);

        // Track the login event for analytics
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_LOGIN, "status", "attempt");
    }

    // Method to set up note text in the UI
    private void setNoteText() {
        // Create a SpannableString with HTML-formatted note text
        SpannableString noteContent = new SpannableString(Html.fromHtml(boldHtml(getActivity().getString(R.string.note))));

        // Apply bold style to the note text
        noteContent.setSpan(new StyleSpan(Typeface.BOLD), 0, noteContent.length(), 0);
        // append keeps any text already in the view, so calling this more than once repeats the
        // note.
        noteText.append(noteContent);

        // Append standard text after the note
        String standardText = " " + getActivity().getString(R.string.standerd_text);
        // The leading space separates the bold note from the plain text that follows.
        noteText.append(standardText);
    }

    // Helper method to wrap text in bold, colored HTML
    private String boldHtml(String text) {
        return "<font color=#354352><b>" + text + "</b></font>";
    }

    // Method to load flag image from assets
    private Drawable loadFlag(Context context, String flagSource) {
        AssetManager assetManager = context.getAssets();
        // Stays null when the asset cannot be opened, and setImageDrawable then clears the flag
        // image.
        Drawable drawable = null;
        // Open the flag image file from assets and create a Drawable from it
        try (InputStream inputStream = assetManager.open("flags/" + flagSource + ".png")) {
            // The asset path is flags/<name>.png, where the name is the country list's first
            // entry.
            drawable = Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return drawable;
    }

    // Method to handle opening the privacy policy
    private void openPrivacyPolicy(View view) {
        Fragment webViewFragment = new InfoWebViewFragment();
        Bundle arguments = new Bundle();
        String privacyPolicyTitle = getResources().getString(R.string.privacy_policy);
        openFragment(webViewFragment, InfoWebViewFragment.TAG, arguments, privacyPolicyTitle);
    }

    // Method to handle phone login
    private void loginWithPhone(Context context, String appName, String appVersion, String platform, String phoneNumber, String deviceId) {
        // Get the default region from preferences and call the AuthClient to authenticate phone
        String region = prefs.getString2(context, "DEFAULT_REGION");
        // The number sent is the dial code text joined directly to the typed digits, with no
        // separator. The same joined string is passed on to the verify screen.
        loginClient.loginPhone(context, appName, appVersion, platform, phoneNumber, "phone", deviceId, this, region);
    }

    private void updateLoginDescription() {
        // The exact comparison works because setLoginEnabled only ever sets 1.0f or 0.5f, and 0.5f
        // converts exactly to 0.5. This method reads the alpha, so it must run after setAlpha.
        if(loginButton.getAlpha() == 0.5){
            loginButton.setContentDescription(getResources().getString(R.string.id123_login_dim));
        }
        else{
            loginButton.setContentDescription(getResources().getString(R.string.id123_login));
        }
    }

    // Method to enable or disable the login button
    private void setLoginEnabled(boolean enabled) {
        if (enabled) {
            loginButton.setAlpha(1.0f);
            updateLoginDescription();
            phoneValid = true;
        } else {
            loginButton.setAlpha(0.5f);
            updateLoginDescription();

            phoneValid = false;
        }
    }

    // Method to open a new fragment
    private void openFragment(Fragment fragment, String tag, Bundle arguments, String fragmentType) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The target fragment receives its title under INFO_KEY, here the privacy policy string.
        arguments.putString("INFO_KEY", fragmentType);
        fragment.setArguments(arguments);
        transaction.addToBackStack(tag);
        transaction.add(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    // Method to set up the privacy policy link in the UI
    private void setupPrivacyLink() {
        SpannableString privacyContent = new SpannableString(getString(R.string.privacy_policy));

        // Create a ClickableSpan so the text behaves as a link without an underline
        ClickableSpan clickableSpan = new ClickableSpan() {
            // This span's onClick does nothing. Opening the policy is left to the click listener
            // set on the TextView below.
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super applies the default link drawing; the underline is then turned off so only
                // the color marks the link.
                ds.setUnderlineText(false);
            }
        };

        // Apply the ClickableSpan to the privacy policy text
        privacyContent.setSpan(clickableSpan, 0, privacyContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Apply ForegroundColorSpan to set the link color
        int linkColor = getResources().getColor(R.color.link_color);
        privacyContent.setSpan(new ForegroundColorSpan(linkColor), 0, privacyContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Apply StyleSpan to set bold text
        privacyContent.setSpan(new StyleSpan(Typeface.BOLD), 0, privacyContent.length(), 0);
        privacyContent.setSpan(new StyleSpan(Typeface.BOLD), 0, privacyContent.length(), 0);

        // Append the privacy policy content to the TextView
        privacyText.append(privacyContent);

        // Set the movement method to handle link clicks
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Open the privacy policy when the text is clicked
        privacyText.setOnClickListener(this::openPrivacyPolicy);
    }

    // Method to save user credentials to preferences
    private void saveCredentials(CheckUserSuccess response, SecurePreferences prefs) {
        // Five fields from the server data are stored under fixed keys. AUTH_TOKEN is the one read
        // back right after.
        prefs.putString2(getActivity(), "CREDENTIALS", response.getResponse().getData().credentials);
        // Save cards information
        prefs.putString2(getActivity(), "CARDS", response.getResponse().getData().cards);
        // Save user photo
        prefs.putString2(getActivity(), "PHOTO", response.getResponse().getData().photo);
        // Save user name
        prefs.putString2(getActivity(), "NAME", response.getResponse().getData().name);
        // Save authentication token
        prefs.putString2(getActivity(), "AUTH_TOKEN", response.getResponse().getData().authToken);
    }

    /**
     * Only finds views; it must run before anything below touches these fields.
     */
    @Override
    public void onViewCreated2(View rootView) {
        // Find the views of the layout

        noteText = rootView.findViewById(R.id.note_text);
        loginButton = rootView.findViewById(R.id.login_phone_button);
        flagImage = rootView.findViewById(R.id.flag_image);
        countryCode = rootView.findViewById(R.id.country_code);
        phoneInput = rootView.findViewById(R.id.verificationInput);
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        privacyText = rootView.findViewById(R.id.text_by_click_next);
        countryLayout = rootView.findViewById(R.id.linear_select_country);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = layoutInflater.inflate(R.layout.fragment_login_phone, container, false);
        // View lookups must come first, because setupListeners, setNoteText and the rest of this
        // method use those fields.
        onViewCreated2(rootView);
        setupListeners(); // Set up the click listeners
        setNoteText(); // Set the note text in the UI

        // Initialize the authentication client and preferences for secure storage.
        loginClient = new AuthPresenter();
        // prefs must exist before identityCardPrefs.load and before any event handler writes
        // tokens.
        prefs = new SecurePreferences();

        // Initialize the IdentityCardPrefs object to manage user preferences for identity cards.
        IdentityCardPrefs identityCardPrefs = new IdentityCardPrefs();

        // Load identity card preferences into the current activity context.
        identityCardPrefs.allowIdentityFields(getActivity(), prefs);

        // Set the minimum phone length
        minPhoneLength = "10";

        // Add a TextWatcher to the phone input field to monitor changes.
        phoneInput.addTextChangedListener(this);

        // Set the hint for the phone input field to guide the user.
        AppUtils.setHintWithSubtext(getActivity(), phoneInput, getActivity().getString(R.string.enter_your_phone_number), getActivity().getString(R.string.id123_mandatory_field));


        // The initial description names the United States. It is rebuilt from the chosen country's
        // name once the country list returns.
        countryLayout.setContentDescription(getActivity().getResources().getString(R.string.id123_double_tap_select_country)
                + "\n" + getActivity().getResources().getString(R.string.current_selected_country_is)
                + " " + getActivity().getResources().getString(R.string.united_states));
        setupPrivacyLink();

        // At this point no text has been typed, so the description follows whatever alpha the
        // layout gave the button.
        updateLoginDescription();
        return rootView;
    }

    public void setupListeners() {
        // Set up click listeners
        loginButton.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enable or disable the login button based on the length of the phone number
        setLoginEnabled(phoneInput.getText().toString().length() >= Integer.valueOf(minPhoneLength));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle result from CountrySelectionList
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            // Update UI with selected country information
            countryCode.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(1));
            // KEY_ARRAY_DATA from the country list is read by position: 0 is the flag asset name,
            // 1 the dial code shown before the number, 2 the minimum length as a decimal string, 3
            // the country name for the accessibility text.
            Drawable flag = loadFlag(getActivity(), data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0));
            flagImage.setImageDrawable(flag);
            minPhoneLength = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(2);
            countryLayout.setContentDescription(getActivity().getResources().getString(R.string.id123_double_tap_select_country)
                    + "\n" + getActivity().getResources().getString(R.string.current_selected_country_is)
                    + " " + data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            // A minimum length that does not parse as an integer lands in the catch. The button
            // then keeps its previous state, but minPhoneLength already holds the unparsed value.
            try {
                // Check if the entered phone number meets the minimum length requirement
                if (phoneInput.getText().toString().length() >= Integer.valueOf(minPhoneLength)) {
                    setLoginEnabled(true);
                } else {
                    setLoginEnabled(false);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Handle result from PhoneVerifyCodeActivity
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            // Set the app state to unlocked and finish the activity
            AppState.getSharedInstance().setLocked(false);
            // Unlock before finishing, so the state is already unlocked when the host activity
            // closes.
            getActivity().finish();
        }
    }

    /**
     * On a successful authenticate reply, AUTH_TOKEN is overwritten with the reply's token.
     * PhoneVerifyCodeActivity then starts with request code 33, which onActivityResult handles by
     * unlocking and finishing.
     */
    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent authResponseEvent) {
        // Handle authentication response
        if (authResponseEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            // Save authentication token to preferences
            prefs.putString2(getActivity(), "AUTH_TOKEN", authResponseEvent.getResponse().getAuthToken());
            // Start PhoneVerifyCodeActivity for phone verification
            AppUtils.startActivityForResultTwoStrings(getActivity(), PhoneVerifyCodeActivity.class, new Bundle(), "PHONE_NUMBER_BUNDLE_KEY", countryCode.getText().toString() + phoneInput.getText().toString(), "CLASS_TAG", "LoginPhoneFragment", 33, true);
        }
    }

    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailErrorEvent authenticatePhoneErrorEvent) {
        // Show the error message
        String errorMessage = ErrorMessages.getErrorMessage(getActivity(), authenticatePhoneErrorEvent.getErrorCode(), authenticatePhoneErrorEvent.getErrorMessage());
        AppUtils.showSnackbarInLayout(coordinatorLayout, errorMessage, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_phone_button:
                // Hide the soft input keyboard
                AppUtils.hideSoftInput(getActivity(), view);
                // Check if phone number is valid
                if (phoneValid) {
                    // Handle empty phone number case
                    if (phoneInput.getText().toString().isEmpty()) {
                        AppUtils.showSnackbarInLayout(coordinatorLayout, getActivity().getResources().getString(R.string.please_enter_phone_number), true);
                        break;
                    }
                    // Perform phone login
                    loginWithPhone(
                            getActivity(),
                            "professionalid123",
                            AppUtils.getAppVersion(getActivity(), false),
                            getActivity().getResources().getString(R.string.app_type),
                            countryCode.getText().toString() + phoneInput.getText().toString(),
                            new DeviceIdProvider().getDeviceId(getActivity())
                    );
                }
                break;
            case R.id.linear_select_country:
                // Hide the soft input keyboard
                AppUtils.hideSoftInput(getActivity(), view);
                // Start CountrySelectionList activity
                AppUtils.startActivityForResultSimple(getActivity(), CountrySelectionList.class, 18, true);
                break;
        }
    }

    @Subscribe
    public void onErrorPhoneEvent(ErrorInfo errorInfo) {
        // Show the error message
        String errorMessage = ErrorMessages.getErrorMessage(getActivity(), errorInfo.getCode(), errorInfo.getMessage());
        AppUtils.showSnackbarInLayout(coordinatorLayout, errorMessage, true);
    }

    @Subscribe
    public void onServerPhoneEvent(CheckUserSuccess loginPhoneDataResponseEvent) {
        // Only a case-insensitive "false" shows the not-linked dialog. Any other value, such as
        // "true", saves credentials and starts the restore.
        if(loginPhoneDataResponseEvent.getResponse().getData().getAlreadyLinked().equalsIgnoreCase("false")) {
            // If the phone number is not linked, show a dialog indicating this
            new AppDialogs(getActivity(), getActivity().getResources().getString(R.string.oops_title), getActivity().getResources().getString(R.string.phone_number_is_not_linked), getActivity().getResources().getString(android.R.string.ok), new ActionCallback() {
                @Override
                public void onResult(int result, String title, String message, Organization organization) {
                }
                @Override
                public void onMessage(CharSequence message) {
                }
                @Override
                public void onCancel() {
                }
                @Override
                public void onDone() {
                }
            });
        } else {
            // Save credentials if the phone number is linked
            saveCredentials(loginPhoneDataResponseEvent, prefs);
            // Restore account using saved authentication token and other details
            restoreAccount(
                    getActivity(),
                    "professionalid123",
                    AppUtils.getAppVersion(getActivity(), false),
                    getActivity().getResources().getString(R.string.app_type),
                    prefs.getString2(getActivity(), "AUTH_TOKEN"),
                    new DeviceIdProvider().getDeviceId(getActivity()),
                    AppUtils.getDeviceName()
            );
            // The phone state is set to "restore" after the restore request has been issued.
            AppState.getSharedInstance().setPhone("restore");
        }
    }
}
