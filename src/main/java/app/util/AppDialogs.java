/*
 * Builds, shows and wires the app's alerts, pickers, custom dialogs and one slide-up panel, so
 * callers write new AppDialogs(...) purely for its side effect. Each public constructor creates
 * one kind of UI, and the click handlers below turn taps into ActionCallback, NavigationListener
 * or PhotoRemoveListener calls; every two-button alert here reports its positive button as
 * onCancel and its negative button as onDone. The push and rating dialogs share a global flag on
 * DashboardNativeActivity.Companion: they show only while it is unset, set it when they show, and
 * their handlers clear it again. Everything except the email panel is passed to
 * WindowSecurity.secure unless the package name equals the staging literal. The instance fields
 * carry the open picker popup and the last list choice from construction to click.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import logging.Logger;
import model.Organization;
import app.prefs.SecurePreferences;
import app.security.WindowSecurity;
import app.settings.InfoWebViewFragment;
import app.ui.SelectPickerAdapter;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class AppDialogs {

    /**
     * Popup built by the two photo-picker constructors, kept so the item handlers can dismiss and
     * clean it up after a choice; it stays null when any other constructor built this instance.
     */
    private PickerPopup pickerPopup;

    /**
     * Text and index of the last entry tapped in the list dialog, written by selectListItem just
     * before the result is reported.
     */
    private String selectedItemText = "";
    private int selectedItemPosition = 0;

    /**
     * Creates an instance that shows nothing, which gives access to showRatingDialog and
     * applyDialogFont.
     */
    public AppDialogs() {
    }

    /**
     * Text-input dialog capped at 15 characters with a live counter; the positive button reports
     * the text through onMessage, while Cancel, back or an outside tap only hide the keyboard.
     */
    @SuppressLint("SetTextI18n")
    public AppDialogs(final Context context, String existingTextValue, int inputTypeParam, final ActionCallback actionCallback) {
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.dialog_zip_code, null);
        AlertDialog.Builder factory = new AlertDialog.Builder(context, R.style.DialogTheme);
        factory.setView(dialogView);
        final EditText inputBox;
        inputBox = dialogView.findViewById(R.id.edit_text_dialog_input_box);
        final TextView counterTextView;
        counterTextView = dialogView.findViewById(R.id.tv_character_count);
        // The length filter applies both to typing and to the setText call below, so a
        // 20-character existing value is cut to its first 15 and the counter then reads 15/15.
        inputBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        inputBox.setInputType(inputTypeParam);
        // Placeholder only: setText below fires onTextChanged, which replaces it, e.g. an existing
        // value of "12345" shows "5/15".
        counterTextView.setText("0/15");
        inputBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counterTextView.setText(s.length() + "/" + 15);
            }
        });
        // Runs after the watcher is attached so the counter reflects the prefilled text.
        inputBox.setText(existingTextValue);
        // Field initializers have run but nothing has changed selectedItemPosition yet, so it is 0
        // and the cursor lands at the start of the prefilled text.
        Selection.setSelection(inputBox.getEditableText(), selectedItemPosition);
        factory.setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.yes_continue), (di, i) -> submitInputText(actionCallback, inputBox, di, i))
                .setNegativeButton(context.getResources().getString(android.R.string.cancel), (di, i) -> onInputCancelClicked(context, di, i));
        AlertDialog dialog_zip_input = factory.create();
        // These calls on the created dialog override the builder's setCancelable(false): back and
        // outside taps now cancel the dialog and fire the cancel listener, while button presses
        // dismiss it and do not reach that listener.
        dialog_zip_input.setCanceledOnTouchOutside(true);
        dialog_zip_input.setCancelable(true);
        dialog_zip_input.setOnCancelListener(di -> onInputDismissed(context, di));
        dialog_zip_input.show();
        // getButton only returns the buttons after the dialog has been shown, so colouring has to
        // follow show().
        dialog_zip_input.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        dialog_zip_input.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        // Every build whose package name differs from the staging literal gets the dialog secured;
        // the same check recurs in each constructor below.
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog_zip_input);
        }
    }

    /**
     * Single-button alert whose button reports onDone; the context must be an Activity, and
     * nothing is shown if that activity is already finishing.
     */
    public AppDialogs(final Context context, final String title, final String message, final String okayText, final ActionCallback actionCallback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okayText, (dialog, which) -> declineSingle(actionCallback, dialog, which));
        // The cast throws ClassCastException for a non-Activity context; the early return keeps
        // the dialog from being created for a finishing activity.
        if (((Activity) context).isFinishing()) return;
        AlertDialog dialog = builder.create();
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            // FLAG_SECURE is set before show() so the window is kept out of screenshots and
            // non-secure displays from its first frame.
            Objects.requireNonNull(dialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        } else {
            dialog.dismiss();
        }

        // Must follow show(), since the alert's message view is only built when the dialog first
        // shows.
        applyDialogFont(dialog, context);
        final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Two-button alert: positive reports onCancel, negative onDone. With isGoneTitle true no title
     * is set and the window is asked for no title area.
     */
    public AppDialogs(final Context context, final String title, final String message, final String okayText, final String cancelText, final ActionCallback actionCallback, boolean isGoneTitle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        if (!isGoneTitle) {
            builder.setTitle(AppUtils.createRobotoSpan(title));
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okayText, (dialog, which) -> positiveAction(actionCallback, dialog, which));
        builder.setNegativeButton(cancelText, (dialog, which) -> negativeAction(actionCallback, dialog, which));
        AlertDialog dialog = builder.create();
        if (isGoneTitle) {
            // requestWindowFeature has to run before the dialog installs its content, which
            // happens on the first show(), so it sits between create() and show().
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.show();
        applyDialogFont(dialog, context);
        final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Both buttons get the same accessible blue; these calls need the dialog to be showing
        // already.
        cancelButton.setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        okayButton.setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Two-button alert with the same mapping, positive onCancel and negative onDone; an empty
     * title removes the title area instead of a flag, so title must be non-null for the equals
     * call.
     */
    public AppDialogs(final Context context, final String title, final String message, final String okayText, final String cancelText, final ActionCallback actionCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(AppUtils.createRobotoSpan(title));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okayText, (dialog, which) -> proceedAction(actionCallback, dialog, which));
        builder.setNegativeButton(cancelText, (dialog, which) -> declineAction(actionCallback, dialog, which));
        AlertDialog dialog = builder.create();
        if (title.equals("")) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The dialog was just created, so this branch runs and shows it.
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        applyDialogFont(dialog, context);
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Confirmation alert whose confirm button is coloured R.color.red_light and reports onCancel,
     * while the cancel button stays blue and reports onDone; it is used for profile-photo removal
     * below.
     */
    public AppDialogs(final Context context, final String title, final String message, final String okayText, final String cancelText, final boolean isConfirmTitleColorRed, final ActionCallback actionCallback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(AppUtils.createRobotoSpan(title));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okayText, (dialog, which) -> confirmAction(actionCallback, dialog, which));
        builder.setNegativeButton(cancelText, (dialog, which) -> cancelAction(actionCallback, dialog, which));
        AlertDialog dialog = builder.create();
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            // Secured before show(), as in the single-button alert.
            Objects.requireNonNull(dialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        dialog.show();
        applyDialogFont(dialog, context);
        final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        okayButton.setTextColor(context.getResources().getColor(R.color.red_light));
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Two-button alert whose button colours come from the caller as resolved colour ints, passed
     * straight to setTextColor rather than treated as resource ids; positive reports onCancel,
     * negative onDone.
     */
    public AppDialogs(final Context context, final String title, final String message, final String okayText, final String cancelText, final int OkayTextColor, final int cancelTextColor, final ActionCallback actionCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(AppUtils.createRobotoSpan(title));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okayText, (dialog, which) -> confirmPositive(actionCallback, dialog, which));
        builder.setNegativeButton(cancelText, (dialog, which) -> confirmNegative(actionCallback, dialog, which));
        AlertDialog dialog = builder.create();
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            Objects.requireNonNull(dialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        dialog.show();
        applyDialogFont(dialog, context);
        final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        okayButton.setTextColor(OkayTextColor);
        cancelButton.setTextColor(cancelTextColor);
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Title-less alert with one button that reports onCancel.
     */
    public AppDialogs(final Context context, final String message, String okay, final ActionCallback actionCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okay, (dialog, which) -> cancelConfirm(actionCallback, dialog, which));
        AlertDialog dialog = builder.create();
        // Placed between create() and show() for the same reason as in the other title-less alert.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        applyDialogFont(dialog, context);
        final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Custom push-notification prompt; Yes reports onCancel and No reports onDone. The context
     * must be an Activity, because the click handlers receive it cast.
     */
    public AppDialogs(final Context context, String message, final ActionCallback actionCallback) {
        Activity appActivity = (Activity) context;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_push_notification);
        TextView tvYes = dialog.findViewById(R.id.yes_button);
        TextView tvNo = dialog.findViewById(R.id.no_button);
        tvYes.setOnClickListener(v -> onPushYesClicked(actionCallback, appActivity, dialog, v));
        tvNo.setOnClickListener(v -> onPushNoClicked(actionCallback, appActivity, dialog, v));

        try {
            if (!dialog.isShowing()) {
                // The dashboard flag gates showing: when another flag-gated dialog has set it,
                // this prompt is silently skipped; otherwise it shows and sets the flag, which the
                // Yes and No handlers clear.
                if (!DashboardNativeActivity.Companion.isFlagSet()) {
                    dialog.show();
                    DashboardNativeActivity.Companion.setFlagSet(true);
                }
            }
        } catch (Exception e) {
            // Any exception from showing is logged and swallowed so construction still finishes.
            Logger.error(e, "Error occurred while showing dialog");
        }
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Titled list of options; tapping one records it in the instance fields and reports
     * onResult(index, text, null, null), and the list dialog closes itself on the tap.
     */
    public AppDialogs(final Context context, String title, String[] inputOptions, final ActionCallback
            actionCallback) {
        // The String array doubles as the CharSequence array that selectListItem indexes into.
        CharSequence[] items = inputOptions;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setItems(inputOptions, (dialogInterface, i) -> selectListItem(items, actionCallback, dialogInterface, i));
        builder.setTitle(title);
        final AlertDialog alert = builder.create();
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (!model.getPackageName().equals("com.staging.id123.app")) {
            Objects.requireNonNull(alert.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        alert.show();
        applyDialogFont(alert, context);
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(alert);
        }
    }

    /**
     * Photo-source picker with two entries; "take photo" leads to navigationListener.onEdit and
     * "choose from library" to onNext.
     */
    public AppDialogs(final Context context, final NavigationListener navigationListener) {
        final Activity appActivity = (Activity) context;

        final ArrayList<IconTextItem> options = new ArrayList<>();
        options.add(new IconTextItem(context.getResources().getString(R.string.take_photo), context.getResources().getDrawable(R.drawable.ic_camera_black), -1));
        options.add(new IconTextItem(context.getResources().getString(R.string.choose_from_library), context.getResources().getDrawable(R.drawable.ic_gallery_icon), -1));

        final SelectPickerAdapter pickerAdapter = new SelectPickerAdapter(context, options);
        // The popup is stored in the field before the lambda can run, so onPhotoOptionSelected can
        // dismiss it.
        pickerPopup = new PickerPopup(appActivity, pickerAdapter, (parent, view, position, id) -> onPhotoOptionSelected(appActivity, options, context, navigationListener, parent, view, position, id));
        pickerPopup.show();
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            // The popup itself, not a Dialog, is what gets secured here.
            WindowSecurity.secure(pickerPopup);
        }
    }

    /**
     * Instead of a dialog, reveals an email-app chooser that already lives in the activity's
     * layout: relativeMain becomes visible as an overlay and linearMain slides up. Each app button
     * hides both views before launching its app; Cancel or a click on relativeMain only hides
     * them.
     */
    public AppDialogs(final Context context, String title, String subTitle, RelativeLayout relativeMain, LinearLayout linearMain) {
        Activity appActivity = (Activity) context;
        // Every id looked up here must exist in the current activity's content view, since
        // findViewById runs on the activity.
        TextView textViewTitle = appActivity.findViewById(R.id.text_title);
        textViewTitle.setText(title);
        TextView textSentEmail = appActivity.findViewById(R.id.text_sent_email);
        // Passes the pieces "check your email ", subTitle and "." together with index 1, which
        // points at subTitle in that array, and the colour #354352.
        AppUtils.appendBoldItem(textSentEmail, 1, new String[]{context.getResources().getText(R.string.check_your_email) + " ", subTitle, "."}, "#354352");
        TextView btnOutlook = appActivity.findViewById(R.id.button_open_outlook);
        TextView btnEmail = appActivity.findViewById(R.id.button_open_email);
        TextView btnGmail = appActivity.findViewById(R.id.button_open_gmail);
        TextView btnCancel = appActivity.findViewById(R.id.button_cancel);
        btnEmail.setOnClickListener(v -> openEmailApp(relativeMain, linearMain, context, v));
        btnOutlook.setOnClickListener(v -> openOutlookApp(relativeMain, linearMain, context, v));
        btnGmail.setOnClickListener(v -> openGmailApp(relativeMain, linearMain, context, v));
        btnCancel.setOnClickListener(v -> cancelEmailPanel(relativeMain, linearMain, v));
        relativeMain.setVisibility(View.VISIBLE);
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.push_in_to_bottom_up);
        linearMain.startAnimation(slideUp);
        linearMain.setVisibility(View.VISIBLE);
        // Clicks on the overlay view itself hide the panel just as Cancel does.
        relativeMain.setOnClickListener(v -> dismissEmailPanel(relativeMain, linearMain, v));
    }

    /**
     * Profile photo dialog with the user's name; Close reports onDone and then dismisses unless
     * the activity is finishing. isBlue picks the colour scheme, isSmallScreen sets the photo
     * height to 210dp, and isContentDescription gives the name a spelled-out description.
     */
    public AppDialogs(final Context context, final String userName, final Bitmap profileBitmap, final boolean isBlue, final boolean isContentDescription, final boolean isSmallScreen, final ActionCallback actionCallback) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        Activity appActivity = (Activity) context;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_photo_view);
        LinearLayout linear_parent = dialog.findViewById(R.id.linear_parent);
        ImageView dialog_photo = dialog.findViewById(R.id.dialog_photo);
        TextView photo_user_name = dialog.findViewById(R.id.photo_user_name);
        View horizontalLine = dialog.findViewById(R.id.line_horizontal);
        View verticalLine = dialog.findViewById(R.id.line_vertical);
        TextView bt_close = dialog.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(v -> closePhotoDialog(actionCallback, appActivity, dialog, v));
        if (isSmallScreen) {
            ViewGroup.LayoutParams params = dialog_photo.getLayoutParams();
            // The params object is changed in place and takes effect when the dialog lays out on
            // show(); at a density of 2.0, 210dp becomes 420 pixels.
            params.height = AppUtils.dpToPxRounded(context, 210);
        }
        if (isBlue) {
            linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_blue);
            photo_user_name.setTextColor(context.getResources().getColor(R.color.white_non_invert));
            horizontalLine.setBackgroundColor(context.getResources().getColor(R.color.white_non_invert));
            verticalLine.setBackgroundColor(context.getResources().getColor(R.color.white_non_invert));
            bt_close.setTextColor(context.getResources().getColor(R.color.white_non_invert));
        } else {
            linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_dark_white);
            photo_user_name.setTextColor(context.getResources().getColor(R.color.red));
            horizontalLine.setBackgroundColor(context.getResources().getColor(R.color.non_invertible_black_color));
            verticalLine.setBackgroundColor(context.getResources().getColor(R.color.black_color));
            bt_close.setTextColor(context.getResources().getColor(R.color.black_color));
            // Padding is in raw pixels: 20 on the left, right and bottom, none on top.
            dialog_photo.setPadding(20, 0, 20, 20);
        }
        if (isContentDescription) {
            StringBuilder description = new StringBuilder();
            // Appends a no-break space after every character, so "Ann" becomes A, n, n each
            // followed by U+00A0, and the description spells the name out character by character;
            // an empty name gives an empty description.
            for (int i = 0; i < userName.length(); i++) {
                description.append(userName.charAt(i));
                description.append("\u00A0");
            }
            photo_user_name.setContentDescription(description);
        }
        photo_user_name.setText(userName);
        // The bitmap is set as given; a null bitmap leaves the image view empty.
        dialog_photo.setImageBitmap(profileBitmap);
        dialog.show();
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Profile-photo menu: take and choose entries always, plus view and remove entries only when a
     * stored USER_PROFILE_PHOTO value is non-empty and profileBitmap is non-null. Taps are routed
     * through onPhotoMenuItemSelected.
     */
    public AppDialogs(final Context context, final String userName, final Bitmap profileBitmap, final boolean isBlue, final NavigationListener navigationListener, final PhotoRemoveListener removeListener) {
        SecurePreferences securePreferences = new SecurePreferences();
        final Activity appActivity = (Activity) context;
        final ArrayList<IconTextItem> options = new ArrayList<>();
        options.add(new IconTextItem(context.getResources().getString(R.string.take_photo), context.getResources().getDrawable(R.drawable.ic_camera_black), context.getResources().getColor(R.color.white_invert_gray)));
        options.add(new IconTextItem(context.getResources().getString(R.string.choose_from_library), context.getResources().getDrawable(R.drawable.ic_gallery_icon), context.getResources().getColor(R.color.white_invert_gray)));
        // Both checks must pass: a stored photo with a null bitmap still yields the two-entry
        // menu.
        if (!AppUtils.isNullOrEmpty(securePreferences.getString(appActivity, "USER_PROFILE_PHOTO")) && profileBitmap!=null) {
            options.add(new IconTextItem(context.getResources().getString(R.string.view_photo), context.getResources().getDrawable(R.drawable.ic_view_photo), context.getResources().getColor(R.color.white_invert_gray)));
            options.add(new IconTextItem(context.getResources().getString(R.string.remove_profile_photo), context.getResources().getDrawable(R.drawable.ic_remove_profile_photo), context.getResources().getColor(R.color.white_invert_gray)));
        }
        final SelectPickerAdapter pickerAdapter = new SelectPickerAdapter(context, options);
        pickerPopup = new PickerPopup(appActivity, pickerAdapter, (parent, view, position, id) -> onPhotoMenuItemSelected(appActivity, options, context, navigationListener, userName, profileBitmap, isBlue, removeListener, parent, view, position, id));
        pickerPopup.show();
        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(pickerPopup);
        }
    }

    /**
     * Negative button of the custom-colour alert; reports onDone.
     */
    private static void confirmNegative(final ActionCallback actionCallback, DialogInterface dialog, int which) {
        actionCallback.onDone();
    }

    /**
     * Positive button of the custom-colour alert; reports onCancel, like every other two-button
     * alert here.
     */
    private static void confirmPositive(final ActionCallback actionCallback, DialogInterface dialog, int which) {
        actionCallback.onCancel();
    }

    /**
     * Dismisses and cleans up the popup unless the activity is finishing, then matches the tapped
     * entry's text against the string resources, ignoring case; text that matches neither entry
     * triggers nothing.
     */
    private void onPhotoOptionSelected(Activity appActivity, ArrayList<IconTextItem> items, Context context, NavigationListener navigationListener, final AdapterView<?> parent, final View parentView, final int position, final long id) {
        if (!appActivity.isFinishing()) {
            if (pickerPopup != null) {
                pickerPopup.dismiss();
                pickerPopup.cleanup();
            }
        }
        if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.take_photo))) {
            navigationListener.onEdit();
        } else if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.choose_from_library))) {
            navigationListener.onNext();
        }
    }

    /**
     * Same dismissal and text matching as onPhotoOptionSelected, with two more entries: view photo
     * opens the photo dialog, and remove opens the red confirmation whose confirm button leads to
     * removeListener.onRemove.
     */
    private void onPhotoMenuItemSelected(Activity appActivity, ArrayList<IconTextItem> items, Context context, NavigationListener navigationListener, String userName, Bitmap profileBitmap, boolean isBlue, PhotoRemoveListener removeListener, final AdapterView<?> parent, final View parentView, final int position, final long id) {
        if (appActivity != null && !appActivity.isFinishing()) {
            if (pickerPopup != null) {
                pickerPopup.dismiss();
                pickerPopup.cleanup();
            }
        }
        if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.take_photo))) {
            navigationListener.onEdit();
        } else if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.choose_from_library))) {
            navigationListener.onNext();
        } else if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.view_photo))) {
            // Opens the photo dialog with no spelled-out description and the normal height; its
            // callback ignores every event, so closing it has no further effect.
            new AppDialogs(context, userName, profileBitmap, isBlue, false, false, new ActionCallback() {
                @Override
                public void onMessage(CharSequence message) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDone() {

                }

                @Override
                public void onResult(int position, String value, String objectId, Organization organization) {

                }
            });
        } else if (items.get(position).text.equalsIgnoreCase(context.getResources().getString(R.string.remove_profile_photo))) {
            // The red-title constructor reports its confirm button through onCancel, so the
            // removal runs in onCancel and tapping Cancel, which arrives as onDone, does nothing.
            new AppDialogs(appActivity, context.getString(R.string.remove_profile_photo), context.getString(R.string.are_you_remove_your_profile_photo), context.getString(R.string.remove), context.getString(R.string.cancel), true, new ActionCallback() {
                @Override
                public void onMessage(CharSequence message) {

                }

                @Override
                public void onCancel() {
                    removeListener.onRemove();
                }

                @Override
                public void onDone() {

                }

                @Override
                public void onResult(int position, String value, String objectId, Organization organization) {

                }
            });
        }
    }

    /**
     * Reads the text at click time; the AlertDialog dismisses itself after a positive click, and
     * the keyboard is not hidden on this path.
     */
    private static void submitInputText(final ActionCallback actionCallback, final EditText inputBox, DialogInterface di, int i) {
        actionCallback.onMessage(inputBox.getText().toString());
    }

    /**
     * Hides the keyboard first, then dismisses the input dialog.
     */
    private static void onInputCancelClicked(Context context, DialogInterface di, int i) {
        AppUtils.hideKeyboardForContext(context);
        di.dismiss();
    }

    /**
     * Reached only when the input dialog is cancelled by back or an outside tap, never by its
     * buttons.
     */
    private static void onInputDismissed(Context context, DialogInterface di) {
        AppUtils.hideKeyboardForContext(context);
    }

    /**
     * The callback runs before dismissal, and dismissal is skipped when the activity is missing or
     * finishing.
     */
    private static void closePhotoDialog(ActionCallback actionCallback, Activity appActivity, Dialog dialog, View v) {
        actionCallback.onDone();
        if (appActivity != null && !appActivity.isFinishing())
            dialog.dismiss();
    }

    /**
     * Hides the panel and then opens the email app through AppUtils.openEmailApp.
     */
    private static void openEmailApp(RelativeLayout mainLayout, LinearLayout linearMain, Context context, View v) {
        mainLayout.setVisibility(View.GONE);
        linearMain.setVisibility(View.GONE);
        AppUtils.openEmailApp(context);
    }

    /**
     * Hides the panel and then opens Outlook through AppUtils.openOutlook.
     */
    private static void openOutlookApp(RelativeLayout mainLayout, LinearLayout linearMain, Context context, View v) {
        mainLayout.setVisibility(View.GONE);
        linearMain.setVisibility(View.GONE);
        AppUtils.openOutlook(context);
    }

    /**
     * Hides the panel and then hands off to AppUtils.openGmailOrBrowser.
     */
    private static void openGmailApp(RelativeLayout mainLayout, LinearLayout linearMain, Context context, View v) {
        mainLayout.setVisibility(View.GONE);
        linearMain.setVisibility(View.GONE);
        AppUtils.openGmailOrBrowser(context);
    }

    /**
     * Cancel hides both panel views without launching anything.
     */
    private static void cancelEmailPanel(RelativeLayout mainLayout, LinearLayout linearMain, View v) {
        mainLayout.setVisibility(View.GONE);
        linearMain.setVisibility(View.GONE);
    }

    /**
     * Only button of the title-less alert; reports onCancel.
     */
    private static void cancelConfirm(final ActionCallback actionCallback, DialogInterface di, int i) {
        actionCallback.onCancel();
    }

    /**
     * Same effect as cancelEmailPanel, attached to clicks on the overlay.
     */
    private static void dismissEmailPanel(RelativeLayout mainLayout, LinearLayout linearMain, View v) {
        mainLayout.setVisibility(View.GONE);
        linearMain.setVisibility(View.GONE);
    }

    /**
     * Yes on the push prompt reports onCancel; the finally block clears the dashboard flag even
     * when the callback throws, so later flag-gated dialogs can still show.
     */
    private static void onPushYesClicked(ActionCallback actionCallback, Activity appActivity, Dialog dialog, View v) {
        try {
            actionCallback.onCancel();
            if (appActivity != null && !appActivity.isFinishing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(e, "Error occurred while pressing Yes button in dialog");
        } finally {
            DashboardNativeActivity.Companion.setFlagSet(false);
        }
    }

    /**
     * No on the push prompt reports onDone, with the same logging and flag reset as Yes.
     */
    private static void onPushNoClicked(ActionCallback actionCallback, Activity appActivity, Dialog dialog, View v) {
        try {
            actionCallback.onDone();
            if (appActivity != null && !appActivity.isFinishing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(e, "Error occurred while pressing No button in dialog");
        } finally {
            DashboardNativeActivity.Companion.setFlagSet(false);
        }
    }

    /**
     * Positive button of the optional-title alert; reports onCancel.
     */
    private static void positiveAction(final ActionCallback actionCallback, DialogInterface di, int i) {
        actionCallback.onCancel();
    }

    /**
     * Confirm button of the red-title alert; reports onCancel.
     */
    private static void confirmAction(final ActionCallback actionCallback, DialogInterface di, int i) {
        actionCallback.onCancel();
    }

    /**
     * Negative button of the optional-title alert; reports onDone.
     */
    private static void negativeAction(final ActionCallback actionCallback, DialogInterface di, int i) {
        actionCallback.onDone();
    }

    /**
     * Cancel button of the red-title alert; reports onDone.
     */
    private static void cancelAction(final ActionCallback actionCallback, DialogInterface di, int i) {
        actionCallback.onDone();
    }

    /**
     * Positive button of the alert whose title may be empty; reports onCancel.
     */
    private static void proceedAction(final ActionCallback actionCallback, DialogInterface dialog, int which) {
        actionCallback.onCancel();
    }

    /**
     * Negative button of the alert whose title may be empty; reports onDone.
     */
    private static void declineAction(final ActionCallback actionCallback, DialogInterface dialog, int which) {
        actionCallback.onDone();
    }

    /**
     * Only button of the titled single-button alert; reports onDone.
     */
    private static void declineSingle(final ActionCallback actionCallback, DialogInterface dialog, int which) {
        actionCallback.onDone();
    }

    /**
     * Tapping the second of the entries {"A", "B"} stores "B" and 1, then reports onResult(1, "B",
     * null, null).
     */
    private void selectListItem(CharSequence[] items, final ActionCallback actionCallback, DialogInterface dialogInterface, int i) {
        selectedItemText = items[i].toString();
        selectedItemPosition = i;
        actionCallback.onResult(i, selectedItemText, null, null);
    }

    /**
     * Logs a "sad" action with "false", dismisses, and clears the dashboard flag that
     * showBadRatingDialog set.
     */
    private static void onFeedbackNotNow(Dialog dialog, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.ACTION_KEY, "sad", "false");
        dialog.dismiss();
        DashboardNativeActivity.Companion.setFlagSet(false);
    }

    /**
     * Logs a "sad" action with "true", dismisses, and opens the info web view with the feedback
     * string as its INFO_KEY; the context must be a FragmentActivity whose layout has
     * R.id.FragmentContainer.
     */
    private void openFeedbackScreen(Dialog dialog, Context context, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.ACTION_KEY, "sad", "true");
        dialog.dismiss();
        Fragment webViewFragment = new InfoWebViewFragment();
        Bundle webView = new Bundle();
        showFragment((FragmentActivity) context, webViewFragment, InfoWebViewFragment.LOG_TAG, webView, context.getResources().getString(R.string.feedback), null);
    }

    /**
     * Logs a "happy" action with "false" and dismisses.
     */
    private static void onRatingNotNow(Dialog dialog, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.ACTION_KEY, "happy", "false");
        dialog.dismiss();
    }

    /**
     * Logs a "happy" action with "true", dismisses, then passes marketUrl to
     * AppUtils.openUrlOrStore.
     */
    private static void openStoreListing(Dialog dialog, Context context, String marketUrl, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.ACTION_KEY, "happy", "true");
        dialog.dismiss();
        AppUtils.openUrlOrStore(context, marketUrl);
    }

    /**
     * Stores today's date, the current epoch milliseconds and the cancelled flag, then clears the
     * dashboard flag before showing the follow-up, which only shows while the flag is unset; the
     * rating dialog is dismissed last.
     */
    private void onBadRatingFeedback(SecurePreferences securePreferences, Activity appActivity, Dialog dialog, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RATINGS_DISLIKE, "null", "null");
        securePreferences.putString(appActivity, "LAST_LAUNCH_RESPONDS", new DateUtils().currentDate());
        securePreferences.putLong(appActivity, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        securePreferences.putBoolean(appActivity, "IS_RATE_APP_POPUP_CANCELED", true);
        DashboardNativeActivity.Companion.setFlagSet(false);
        showBadRatingDialog(appActivity);
        dialog.dismiss();
    }

    /**
     * Same preference writes and flag reset as the bad path, then shows the store prompt.
     */
    private void onGoodRatingFeedback(SecurePreferences securePreferences, Activity appActivity, Dialog dialog, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RATINGS_LIKED, "null", "null");
        securePreferences.putString(appActivity, "LAST_LAUNCH_RESPONDS", new DateUtils().currentDate());
        securePreferences.putLong(appActivity, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        securePreferences.putBoolean(appActivity, "IS_RATE_APP_POPUP_CANCELED", true);
        DashboardNativeActivity.Companion.setFlagSet(false);
        showGoodRatingDialog(appActivity);
        dialog.dismiss();
    }

    /**
     * Writes the same three preference values as a rating answer, so dismissing counts as a
     * response, then dismisses and clears the flag.
     */
    private static void onRatingDismissed(SecurePreferences securePreferences, Activity appActivity, Dialog dialog, View v) {
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RATINGS_CANCEL, "null", "null");
        securePreferences.putString(appActivity, "LAST_LAUNCH_RESPONDS", new DateUtils().currentDate());
        securePreferences.putLong(appActivity, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        securePreferences.putBoolean(appActivity, "IS_RATE_APP_POPUP_CANCELED", true);
        dialog.dismiss();
        DashboardNativeActivity.Companion.setFlagSet(false);
    }

    /**
     * Follow-up after a bad rating: Not now just closes, Yes opens the feedback web view. It shows
     * only while the dashboard flag is unset and sets the flag when it does.
     */
    private void showBadRatingDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_bad_rating);
        TextView tvNotNowBtn = dialog.findViewById(R.id.tv_not_now);
        TextView tvYes = dialog.findViewById(R.id.yes_button);
        tvNotNowBtn.setOnClickListener(v -> onFeedbackNotNow(dialog, v));
        tvYes.setOnClickListener(v -> openFeedbackScreen(dialog, context, v));
        // The dialog was created just above, so only the flag decides whether it shows.
        if (!dialog.isShowing()) {
            if (!DashboardNativeActivity.Companion.isFlagSet()) {
                dialog.show();
                DashboardNativeActivity.Companion.setFlagSet(true);
            }
        }

        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Follow-up after a good rating: Not now closes, Yes opens the store listing at the fixed
     * market URL. Flag-gated like the bad-rating follow-up.
     */
    private void showGoodRatingDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_good_rating);
        TextView tvNotNowBtn = dialog.findViewById(R.id.tv_not_now);
        TextView tvYes = dialog.findViewById(R.id.yes_button);
        tvNotNowBtn.setOnClickListener(v -> onRatingNotNow(dialog, v));
        tvYes.setOnClickListener(v -> openStoreListing(dialog, context, "market://details?id=com.example.app", v));
        if (!dialog.isShowing()) {
            if (!DashboardNativeActivity.Companion.isFlagSet()) {
                dialog.show();
                DashboardNativeActivity.Companion.setFlagSet(true);
            }
        }

        if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
            WindowSecurity.secure(dialog);
        }
    }

    /**
     * Replaces the content of R.id.FragmentContainer with nextFragment and records the change on
     * the back stack under backStackName, so Back restores the previous fragment. The bundle
     * always gets INFO_KEY and gets INSTITUTE_TYPE_REQUEST only when institutionType equals the
     * request-to-add-institution string; from openFeedbackScreen it holds the feedback string, so
     * the null type is never stored.
     */
    private void showFragment(FragmentActivity activity, Fragment nextFragment, String backStackName, Bundle validateBundle, String institutionType, String type) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        validateBundle.putString("INFO_KEY", institutionType);
        final Id123Application model = (Id123Application) Id123Application.Companion.getInstance();
        if (institutionType.equalsIgnoreCase(model.getResources().getString(R.string.request_to_add_an_institution))) {
            validateBundle.putString("INSTITUTE_TYPE_REQUEST", type);
        }
        nextFragment.setArguments(validateBundle);
        transaction.addToBackStack(backStackName);
        transaction.replace(R.id.FragmentContainer, nextFragment);
        transaction.commit();
    }

    /**
     * Rating prompt with three choices, good face, bad face and cancel, each of which records the
     * response and clears the dashboard flag. The asked event is logged only when the dialog
     * actually shows, and any exception during setup is logged and swallowed.
     */
    void showRatingDialog(Activity appActivity) {
        try {
            final SecurePreferences securePreferences = new SecurePreferences();
            final Dialog dialog = new Dialog(appActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_app_rating);
            TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
            ImageView imgGoodImage = dialog.findViewById(R.id.image_view_good_feedback);
            ImageView imgBadImage = dialog.findViewById(R.id.image_view_bad_feedback);
            imgBadImage.setOnClickListener(v -> onBadRatingFeedback(securePreferences, appActivity, dialog, v));
            imgGoodImage.setOnClickListener(v -> onGoodRatingFeedback(securePreferences, appActivity, dialog, v));
            tvCancel.setOnClickListener(v -> onRatingDismissed(securePreferences, appActivity, dialog, v));
            if (!dialog.isShowing()) {
                if (!DashboardNativeActivity.Companion.isFlagSet()) {
                    dialog.show();
                    DashboardNativeActivity.Companion.setFlagSet(true);
                    AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RATINGS_ASKED, "null", "null");
                }
            }
            if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) {
                WindowSecurity.secure(dialog);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Sets the roboto_regular font on the alert's standard message view and must run after show(),
     * when AlertDialog builds that view. Any failure, such as findViewById returning null, is
     * swallowed and the default font stays.
     */
    public void applyDialogFont(Dialog dialog, Context context) {
        try {
            TextView textView = dialog.findViewById(android.R.id.message);
            Typeface m_RobotoBold = ResourcesCompat.getFont(context, R.font.roboto_regular);
            textView.setTypeface(m_RobotoBold);
        } catch (Exception ex) {

        }
    }
}
