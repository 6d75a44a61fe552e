/*
 * Binds one card into a ViewPager page, filling its photo, name, four label/value groups,
 * signature, caption, badge and expiration. instantiateItem passes a fresh CardViewHolder through
 * bindCardSafely to bindCard. bindCard reads the FieldRow at the pager position but the Card at
 * the constructor's position field. It then hands the groups to bindFieldRow and ends with
 * bindExpiration. bindPhotoState sets hasNoPhoto, which the tap handlers read later, and the
 * long-press and touch handlers share longPressActive. Taps on a page that is not current pass a
 * neighbouring index to pagerController.showError.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.account.EventBus;
import app.api.FieldRow;
import app.cache.CardView2;
import app.card.Card;
import app.card.FieldDisplayInfo;
import app.card.InvalidSSOTemplate;
import app.card2.CreateCardAddSignatureFieldFragment;
import app.dashboard.db.DashboardDatabase;
import app.dashboard2.CardsLoadListener;
import app.dashboard2.DashboardView;
import app.dashboard2.PageIndexProvider;
import app.image.ImageLoader;
import logging.Logger;
import model.Organization;
import app.pool.ImageCallback;
import app.signature.SignatureFileManager;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DateUtils;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Single-page pager adapter that shows one card's photo, fields, signature and expiration.
 */
public class CardPagerAdapter extends PagerAdapter {

    // --- Shared state ---
    private static boolean bindingInProgress = false;
    /**
     * Static, so every instance shares it. handleCardClick passes it to onCardsLoaded.
     * onPagerClick and the other tap handlers declare a local of the same name that hides it, and
     * they read the index from pageIndexProvider instead.
     */
    public static int currentPosition = 0;

    /**
     * Every onLongPress handler sets this when it opens the copy menu. The touch handlers clear it
     * on the next ACTION_DOWN or on the ACTION_UP they consume. One flag serves all nine text
     * views of this adapter.
     */
    private boolean longPressActive;

    // --- Cached infrastructure / services ---
    private final Context context;
    private final Activity activity;
    /**
     * Holds the most recent copy popup so bindCard can dismiss it before rewiring listeners; each
     * showCopyMenu call replaces it.
     */
    private MenuPopupHelper copyPopupMenu;
    /**
     * The caching task started by the last loadImage call. loadImage cancels it before starting
     * another, so only the newest task is left uncancelled.
     */
    Future<?> imageLoadTask;
    /**
     * Looks up stored signature files by card key or id plus owner id. bindCard decodes the bitmap
     * through it, and onImageClick checks it before acting.
     */
    private final SignatureFileManager imageCache = new SignatureFileManager();

    // --- Adapter data sources / flags ---
    private final ArrayList<Card> cards;
    /**
     * Field rows indexed by the pager position. It is not final because updateCards replaces it
     * with a copy.
     */
    private ArrayList<FieldRow> cardItems;
    private final LayoutInflater inflater;
    private final FragmentActivity fragmentActivity;
    private final CardView2 cardActions;

    // Card & page metadata
    private final Card cardData;
    /**
     * Index into cards fixed by the caller, and every cards.get(this.position) uses it. cardItems
     * is read with the pager's own position argument instead, so the two lists are indexed
     * separately.
     */
    private final int position;
    private final String cardId;
    private final String fallbackExpiry;
    private final String expiryDate;
    private final String dateFormat;
    private final String caption;
    private final boolean isReadOnly;
    private final boolean showExpiry;

    /**
     * Set only in bindPhotoState, and true only when the card's SSO template reports cardActive as
     * false. bindCard, onPagerClick and handleCardClick read it. When bindPhotoState is skipped it
     * keeps its earlier value, which starts as false.
     */
    boolean hasNoPhoto = false;

    // UI / mode flags
    private final boolean fieldsHidden;
    private boolean flipRequested = false;
    /**
     * When set, bindCard shows the placeholder photo in the branch that does not load a photo.
     */
    private final boolean showSideBack;
    private final boolean isFront;
    /**
     * Gates opening the photo from the current page and the signature hand-off in onImageClick. It
     * also greys the caption when both it and hideFields are off.
     */
    private final boolean allowFlip;
    private final boolean hideFields;
    /**
     * Extra pixels added to the fields container's minimum height when badge text exists. It is
     * only ever set, never reset, so once set it stays for later binds of this adapter.
     */
    private int extraHeight = 0;
    private final boolean darkMode;

    // Style values
    private final float dimAlpha;

    private final String backgroundColor;
    private final String textColor;
    /**
     * When non-empty, applyTextColor parses it after textColor has been applied. It wins for the
     * name, labels and values but not for the expiration texts.
     */
    private final String textColorOverride;
    /**
     * Non-empty badge text both shows the moderation badge text and adds extraHeight to the fields
     * container's minimum height.
     */
    private final String badgeText;
    private final String badgeBackground;
    private final String badgeTextColor;
    private final String overlayColor;

    // External callbacks / controllers
    private final DashboardView pagerController;
    private final CardsLoadListener cardLauncher;
    private final PageIndexProvider pageIndexProvider;
    /**
     * Passed unchanged to cardLauncher in handleCardClick and onImageClick.
     */
    private final DashboardCardAdapter.CardViewHolder pageCallback;

    // Db
    private final DashboardDatabase cacheStore;

    /**
     * Main ViewHolder: child views for each pager item.
     */
    static class CardViewHolder {
        final ImageView profileImage;
        final TextView primaryName;
        final LinearLayout profileLinear;

        final ConstraintLayout groupFirst;
        final ConstraintLayout groupSecond;
        final ConstraintLayout groupThird;
        final ConstraintLayout groupFourth;

        final TextView labelFirst;
        final TextView valueFirst;
        final TextView labelSecond;
        final TextView valueSecond;
        final TextView labelThird;
        final TextView valueThird;
        final TextView labelFourth;
        final TextView valueFourth;

        final TextView cardName;
        final TextView moderationText;

        final android.view.View bgView;

        // Signature + fields
        final LinearLayout fieldsParent;
        final ImageView signatureImage;
        final NestedScrollView fieldsScroll;
        final LinearLayout signatureLayer;
        final TextView missingSignature;

        final RecyclerView recyclerView;
        final TextView closeButton;

        // Media views (not used by this adapter)
        final android.view.View bgImageView;
        final ImageView mediaPlaceholder;

        /**
         * Two copies of the expiration block. bindExpiration shows at most one of them, and shows
         * the left one only when fields are hidden and one of the first three fields is empty.
         */
        final ConstraintLayout expirationRight;
        final ConstraintLayout expirationLeft;
        final TextView expirationLabelLeft;
        final TextView expirationDateLeft;
        final TextView expirationLabelRight;
        final TextView expirationDateRight;

        /**
         * Each view comes from findViewById on the inflated item. An id absent from the layout
         * leaves its field null, so the first use in bindCard throws, and bindCardSafely logs
         * that.
         */
        CardViewHolder(View item) {
            profileImage = item.findViewById(R.id.profile_image);
            primaryName = item.findViewById(R.id.primary);
            profileLinear = item.findViewById(R.id.profile_linear);

            groupFirst = item.findViewById(R.id.cl_group_first);
            groupSecond = item.findViewById(R.id.cl_group_second);
            groupThird = item.findViewById(R.id.cl_group_third);
            groupFourth = item.findViewById(R.id.cl_group_fourth);

            labelFirst = item.findViewById(R.id.label_first);
            valueFirst = item.findViewById(R.id.value_first);
            labelSecond = item.findViewById(R.id.label_second);
            valueSecond = item.findViewById(R.id.value_second);
            labelThird = item.findViewById(R.id.label_third);
            valueThird = item.findViewById(R.id.value_third);
            labelFourth = item.findViewById(R.id.label_fourth);
            valueFourth = item.findViewById(R.id.value_fourth);

            cardName = item.findViewById(R.id.card_name);
            moderationText = item.findViewById(R.id.text_moderation);

            expirationRight = item.findViewById(R.id.cl_expiration_group_right);
            expirationLeft = item.findViewById(R.id.cl_expiration_group_left);
            expirationLabelLeft = item.findViewById(R.id.expiration_label_left);
            expirationDateLeft = item.findViewById(R.id.expiration_date_left);
            expirationLabelRight = item.findViewById(R.id.expiration_label_right);
            expirationDateRight = item.findViewById(R.id.expiration_date_right);

            closeButton = item.findViewById(R.id.bt_close);
            bgView = item.findViewById(R.id.view_bg);

            fieldsParent = item.findViewById(R.id.linear_fields_parent);
            signatureImage = item.findViewById(R.id.digital_sig_image_vertical);
            fieldsScroll = item.findViewById(R.id.nested_scroll_view_fields);
            signatureLayer = item.findViewById(R.id.exp_digital_sig_layer_vertical);
            missingSignature = item.findViewById(R.id.text_view_missing_signature_vertical);

            recyclerView = item.findViewById(R.id.recycle_view);

            bgImageView = item.findViewById(R.id.view_bg_image_media);
            mediaPlaceholder = item.findViewById(R.id.media_placeholder);
        }
    }

    /**
     * Casts context to both FragmentActivity and Activity, so it must be such an activity or
     * construction throws ClassCastException. The adapter also registers itself on the EventBus
     * here and opens the dashboard database through the application context.
     */
    CardPagerAdapter(
            Context context,
            ArrayList<Card> cards,
            ArrayList<FieldRow> cardItems,
            Card cardData,
            String cardId,
            String caption,
            boolean isReadOnly,
            boolean showExpiry,
            String expiryDate,
            String dateFormat,
            String fallbackExpiry,
            boolean darkMode,
            boolean allowFlip,
            boolean isFront,
            boolean showSideBack,
            String badgeText,
            String textColor,
            String badgeBackground,
            String badgeTextColor,
            String backgroundColor,
            DashboardCardAdapter.CardViewHolder pageCallback,
            int position,
            boolean fieldsHidden,
            DashboardView pagerController,
            CardsLoadListener cardLauncher,
            PageIndexProvider pageIndexProvider,
            boolean hideFields,
            float dimAlpha,
            String overlayColor,
            String textColorOverride,
            CardView2 cardActions) {

        // Store arguments
        this.context = context;
        fragmentActivity = (FragmentActivity) context;
        this.fieldsHidden = fieldsHidden;
        this.pagerController = pagerController;
        this.cardLauncher = cardLauncher;
        this.pageCallback = pageCallback;
        this.position = position;
        this.cardData = cardData;
        this.cardId = cardId;
        this.caption = caption;
        this.isReadOnly = isReadOnly;
        this.showExpiry = showExpiry;
        this.textColor = textColor;
        this.badgeTextColor = badgeTextColor;
        this.badgeBackground = badgeBackground;
        this.badgeText = badgeText;
        this.backgroundColor = backgroundColor;
        this.darkMode = darkMode;
        this.allowFlip = allowFlip;
        this.isFront = isFront;
        this.showSideBack = showSideBack;

        this.expiryDate = expiryDate;
        this.dateFormat = dateFormat;
        this.fallbackExpiry = fallbackExpiry;

        this.cards = cards;
        this.cardItems = cardItems;

        // instantiateItem uses this inflater with attachToRoot false and adds the view to the
        // container itself.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pageIndexProvider = pageIndexProvider;
        this.hideFields = hideFields;
        this.dimAlpha = dimAlpha;

        EventBus.getBus().register(this);

        this.overlayColor = overlayColor;
        this.textColorOverride = textColorOverride;
        this.cardActions = cardActions;
        this.activity = (Activity) context;
        cacheStore = DashboardDatabase.getInstance(context.getApplicationContext()) ;
    }

    /**
     * Runs bindFieldRow on the four label, value and display triples of one FieldRow in order.
     * Each triple is paired with its matching label, value and group views, and all four get the
     * same color and flag.
     */
    private void bindFieldGroups(
            CardViewHolder h,
            FieldRow fields,
            int color,
            boolean isEditable
    ) {
        bindFieldRow(fields.firstLabel, fields.firstValue, fields.firstDisplay, h.labelFirst, h.valueFirst, h.groupFirst, color, isEditable);
        bindFieldRow(fields.secondLabel, fields.secondValue, fields.secondDisplay, h.labelSecond, h.valueSecond, h.groupSecond,color, isEditable);
        bindFieldRow(fields.thirdLabel, fields.thirdValue, fields.thirdDisplay, h.labelThird, h.valueThird, h.groupThird,  color, isEditable);
        bindFieldRow(fields.fourthLabel, fields.fourthValue, fields.fourthDisplay, h.labelFourth, h.valueFourth, h.groupFourth,  color, isEditable);
    }

    /**
     * Returns early with both blocks hidden when there is no date or showExpiry is false, so
     * formatting and layout run only when a date exists. position indexes cardItems and must be in
     * range, or get throws.
     */
    private void bindExpiration(CardViewHolder holder, int position) {
        if (AppUtils.isNullOrEmpty(expiryDate) || !showExpiry) {
            holder.expirationRight.setVisibility(View.GONE);
            holder.expirationLeft.setVisibility(View.GONE);
            return;
        }

        String dateStr = "";
        try {
            DateUtils utils = new DateUtils();
            dateStr = isFront
                    ? utils.formatTimestamp(expiryDate, dateFormat)
                    : utils.formatDateWithPattern(expiryDate, dateFormat);
        } catch (Exception e) {
            // A formatting failure is only logged. dateStr stays empty and the fallback below
            // takes over.
            Logger.logError(e, "Date formatting failed for expiredCardDate: %s", expiryDate);
        }

        // Example: a null or empty result, including the one left after an exception, shows
        // fallbackExpiry; a formatted string is used as is.
        String finalDateStr = (dateStr == null || dateStr.isEmpty()) ? fallbackExpiry : dateStr;

        holder.expirationDateLeft.setText(finalDateStr);
        holder.expirationDateRight.setText(finalDateStr);

        AppUtils2 appUtils2 = AppUtils2.INSTANCE;
        // The labels are read from the views, so their text must already be set. bindCard sets the
        // localized expiration label text before this call only when textColor is non-empty.
        appUtils2.setAccessibilityText(
                holder.expirationRight,
                holder.expirationLabelRight.getText().toString(),
                finalDateStr
        );
        appUtils2.setAccessibilityText(
                holder.expirationLeft,
                holder.expirationLabelLeft.getText().toString(),
                finalDateStr
        );

        // Determine whether all of the first three labels and values are filled
        FieldRow item = cardItems.get(position);
        // True only when all six of the first three labels and values are non-empty. The fourth
        // pair is not checked.
        boolean allFieldsFilled =
                !(AppUtils.isNullOrEmpty(item.firstLabel)
                        || AppUtils.isNullOrEmpty(item.firstValue)
                        || AppUtils.isNullOrEmpty(item.secondLabel)
                        || AppUtils.isNullOrEmpty(item.secondValue)
                        || AppUtils.isNullOrEmpty(item.thirdLabel)
                        || AppUtils.isNullOrEmpty(item.thirdValue));

        // Example: fieldsHidden true and an empty thirdValue give the left block. fieldsHidden
        // false, or all six filled, give the right block.
        if (fieldsHidden && !allFieldsFilled) {
            holder.expirationRight.setVisibility(View.GONE);
            holder.expirationLeft.setVisibility(View.VISIBLE);
        } else {
            holder.expirationRight.setVisibility(View.VISIBLE);
            holder.expirationLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Per-field display:
     * - Label: hidden if empty
     * - Value: linkified with optional action target
     * - Accessibility description binds label+value to the group
     */
    private void bindFieldRow(
            String label,
            String value,
            FieldDisplayInfo fieldDisplay,
            TextView labelView,
            TextView valueView,
            ViewGroup container,
            int cardColor,
            boolean isEditable
    ) {

        // Alpha is applied only to non-empty text, and an empty label is hidden instead. Nothing
        // here sets VISIBLE, so a shown label keeps the visibility of the freshly inflated layout.
        if (!AppUtils.isNullOrEmpty(label)) {
            labelView.setAlpha(dimAlpha);
            labelView.setText(label);
        } else {
            labelView.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(value)) {
            valueView.setAlpha(dimAlpha);

            // With display info, the shown text comes from fieldDisplay, not from value: its link
            // text becomes the clickable label and its value becomes the action target. bindCard
            // passes the card's active status as isEditable.
            if (fieldDisplay != null) {
                String displayType = fieldDisplay.getDisplayType();
                String linkedText = fieldDisplay.getLinkText();
                String actionTarget = fieldDisplay.getValue();
                if (isEditable) {
                    AppUtils2.INSTANCE.setClickableText(
                            this.context,
                            container,
                            valueView,
                            linkedText,
                            actionTarget,
                            displayType,
                            cardColor
                    );
                } else {
                    // Inactive cards show the display info's value as plain text, with no link.
                    valueView.setText(actionTarget);
                }

            } else {
                // Without display info the raw value is shown. On active cards, phone numbers in
                // it are linkified in the card color.
                valueView.setText(value);
                if (isEditable) {
                    AppUtils.linkifyPhoneNumbers(valueView, cardColor);
                }

            }
        } else {
            valueView.setVisibility(View.GONE);
        }

        // This runs for empty fields too, so the group always gets a description built from
        // whatever label and value exist, even null ones.
        AppUtils2.INSTANCE.setAccessibilityText(container, label, value);
    }

    /**
     * Dims the fields and hides the signature views according to the card's SSO template state.
     */
    private void bindPhotoState(
            TextView labelFirst,
            TextView valueFirst,
            TextView labelSecond,
            TextView valuSecond,
            TextView labelThird,
            TextView valueThird,
            TextView labelFourth,
            TextView valueFourth,
            TextView primaryName,
            ImageView profileImage,
            ImageView signatureImage,
            TextView missingSignature,
            Card cardData
    ) {

        // A missing template counts as having a photo, and the method returns before touching any
        // view.
        if (cardData.getTemplateInfo() == null || cardData.getTemplateInfo().getTemplate() == null) {
            hasNoPhoto = false;
            return;
        }

        InvalidSSOTemplate ssoTemplate = cardData.getTemplateInfo().getTemplate().getSsoTemplate();

        // Both the SSO template and its cardActive must be present. Otherwise hasNoPhoto is false
        // and no view changes.
        if ((ssoTemplate != null) && (ssoTemplate.getCardActive() != null)) {
            boolean cardActive = ssoTemplate.getCardActive();
            hasNoPhoto = !cardActive;

            // If the signature policy explicitly disables the signature, hide the image and the missing text
            if ((ssoTemplate.getSignature() != null) && !ssoTemplate.getSignature()) {
                signatureImage.setVisibility(View.GONE);
                missingSignature.setVisibility(View.GONE);
            }

            // Card inactive: fade/replace content
            if (!cardActive) {
                // A missing tint means full opacity, 1.0. The tint goes on the name and all eight
                // field views, but bindFieldRow and the name binding later set dimAlpha on every
                // non-empty one.
                double tint = ssoTemplate.getCardTint() != null ? ssoTemplate.getCardTint() : 1.0f;

                setAlphaAll((float) tint, labelFirst, valueFirst, labelSecond, valuSecond, labelThird, valueThird, labelFourth, valueFourth, primaryName);

                // Clearing the bitmap before setting the placeholder resource drops any photo
                // already shown. The placeholder then appears at dimAlpha.
                profileImage.setImageBitmap(null);
                profileImage.setAlpha(dimAlpha);
                profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        } else {
            hasNoPhoto = false;
        }
    }

    /**
     * Applies the optional text color override to the name, labels and values.
     */
    private void applyTextColor(CardViewHolder holder) {
        // Each view parses the override again. A string that Color.parseColor rejects throws
        // IllegalArgumentException out of bindCard, and bindCardSafely logs it.
        if (!AppUtils.isNullOrEmpty(textColorOverride)) {
            holder.primaryName.setTextColor(Color.parseColor(textColorOverride));
            holder.labelFirst.setTextColor(Color.parseColor(textColorOverride));
            holder.labelSecond.setTextColor(Color.parseColor(textColorOverride));
            holder.labelThird.setTextColor(Color.parseColor(textColorOverride));
            holder.labelFourth.setTextColor(Color.parseColor(textColorOverride));
            holder.valueFirst.setTextColor(Color.parseColor(textColorOverride));
            holder.valueSecond.setTextColor(Color.parseColor(textColorOverride));
            holder.valueThird.setTextColor(Color.parseColor(textColorOverride));
            holder.valueFourth.setTextColor(Color.parseColor(textColorOverride));
        }
    }

    /**
     * Sets one alpha on every view passed in; bindPhotoState uses it for the inactive tint.
     */
    private void setAlphaAll(float alpha, TextView... views) {
        for (TextView view : views) {
            view.setAlpha(alpha);
        }
    }

    // --- Copy menu (long-press) -----------------------------------------------------------------------------------

    @SuppressLint("RestrictedApi")
    private void showCopyMenu(View anchor, Activity activity, final String message) {
        // Builds a popup from the activity_copy menu, anchored at the pressed view, aligned to its
        // end and with icons forced on. MenuBuilder and MenuPopupHelper are appcompat's restricted
        // API, hence the lint suppression.
        MenuBuilder menuBuilder = new MenuBuilder(activity);
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(R.menu.activity_copy, menuBuilder);
        copyPopupMenu = new MenuPopupHelper(activity, menuBuilder, anchor);
        copyPopupMenu.setGravity(Gravity.END);
        copyPopupMenu.setForceShowIcon(true);

        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Only the copy item is handled: it puts message on the clipboard with the label
                // "Text" and returns true. Any other item returns false.
                if (item.getItemId() == R.id.menu_copy_item) {
                    AppUtils.copyToClipboard(
                            context,
                            message,
                            "Text"
                    );
                    return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        copyPopupMenu.show();
    }

    // --- Click handling -------------------------------------------------------------------------------------------

    /**
     * Handles tap on profile image:
     * - On big screens: show detail dialog
     * - On phones: notify the card launcher
     */
    private void handleCardClick(CardViewHolder holder, int position, boolean isBigScreen) {

        // On large screens the dialog opens only when the card's status is active and
        // bindPhotoState did not set hasNoPhoto. Otherwise the tap does nothing.
        if (isBigScreen) {
            boolean isActive = cards.get(this.position).getStatus().isActive();
            if (!hasNoPhoto && isActive) {
                // The dialog gets the row's primary value and the bitmap currently in the profile
                // image, so it shows whatever has loaded there, placeholder included. The callback
                // ignores every event.
                new AppDialogs(
                        context,
                        cardItems.get(position).primaryValue,
                        AppUtils.getImageViewBitmap(holder.profileImage),
                        false,
                        false,
                        false,
                        new ActionCallback() {
                            @Override
                            public void onMessage(CharSequence text) {

                            }

                            @Override
                            public void onResult(int resultCode, String userId, String provider, Organization organization) {
                            }

                            @Override
                            public void onDone() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );
            }
        } else {
            // On smaller screens the static flag is set, and the launcher gets the card list,
            // hasNoPhoto and the row's thumbUrl. currentPosition here is the static field, not the
            // pager's current index.
            bindingInProgress = true;
            cardLauncher.onCardsLoaded(pageCallback, false, currentPosition, cards, hasNoPhoto, cardItems.get(position).thumbUrl);
        }
    }

    /**
     * Shows the image right away and starts a background task that caches it,
     * cancelling any earlier task.
     */
    private void loadImage(CardViewHolder holder, String urlString) {
        // The image is shown at once without caching. A separate task then stores the same URL
        // under cardId.
        AppUtils2.INSTANCE.loadImageNoCache(holder.profileImage, urlString);
        try {
            // A running earlier task is cancelled with interruption before the new one starts.
            if (imageLoadTask != null && !imageLoadTask.isCancelled()) {
                imageLoadTask.cancel(true);
            }

            imageLoadTask = ImageLoader.loadImageAsync(urlString, holder.profileImage, cacheStore, cardId);
        } catch (Exception e) {
            // Failures while starting the task are logged as warnings, and the image already shown
            // stays.
            Logger.logWarning(e, "Error caching image for URL: %s", urlString);
        }
    }

    /**
     * Page tap routing:
     * - Current page: editable, active cards are shown through cardActions; otherwise the photo
     *   is opened when flipping is allowed and a photo exists.
     * - Other pages: navigate pager smoothly.
     */
    private void onPagerClick(FieldRow item, CardViewHolder holder, int position, View view) {

        // The current index comes from pageIndexProvider on each tap, not from the static
        // currentPosition that this local hides.
        int currentPosition = pageIndexProvider.getCurrentIndex();
        boolean isCurrentPage = this.position == currentPosition;
        boolean isEditable = cards.get(this.position).isEditable();
        boolean hasPhoto = !AppUtils.isNullOrEmpty(item.thumbUrl);

        if (isCurrentPage) {
            // An editable card with hasNoPhoto false opens through cardActions after AppState is
            // marked logged in. This path ignores allowFlip and thumbUrl.
            if (isEditable && !hasNoPhoto) {
                AppState appState = AppState.getSharedInstance();
                appState.setLoggedIn(true);
                cardActions.showCard(cards.get(this.position));
                return;
            }

            // Otherwise the tap does something only when flipping is allowed and the row has a
            // thumbnail URL.
            if (!allowFlip || !hasPhoto) {
                return;
            }

            // A big screen is one whose screen-size bits in screenLayout equal LARGE or XLARGE.
            // NORMAL and SMALL take the phone path in handleCardClick.
            boolean isBigScreen = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

            handleCardClick(holder, position, isBigScreen);

        } else {
            // Moves one step toward this page, not straight to it. Example: this.position 5 with
            // current index 2 gives target 3; this.position 1 with current index 2 gives target 1.
            int target = (this.position > currentPosition) ? (currentPosition + 1) : (currentPosition - 1);
            pagerController.showError(target);
        }
    }

    // --- Long-press copy handlers ---------------------------------------------------------------------------------

    private boolean onTouchHeader(View v, MotionEvent event) {
        // The finger lift that ends a long press is consumed and the flag cleared, so the view
        // does not also register a click after the copy menu opens.
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        // A new press clears any flag left by a long press whose lift never reached this handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        // Other events go to the view's own onTouchEvent, which keeps its press, click and
        // long-press detection. When this returns true, the framework does not run onTouchEvent a
        // second time.
        return v.onTouchEvent(event);
    }

    /**
     * Opens the copy menu with the first value's current text, which for a field with display info
     * is not the raw value. Returning false leaves the long click unconsumed, so the view would
     * treat the following lift as a click; the paired touch handler consumes that lift.
     */
    private boolean onLongPressValueFirst(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFirst.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader; bindCard attaches it to valueFirst.
     */
    private boolean onTouchSecondary(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the second label's current text, with the same flag and return value as
     * onLongPressValueFirst.
     */
    private boolean onLongPressLabelSecond(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelSecond.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to labelSecond.
     */
    private boolean onTouchThird(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the second value's current text; the paired touch handler is onTouchFourth.
     */
    private boolean onLongPressValueSecond(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueSecond.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to valueSecond.
     */
    private boolean onTouchFourth(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the third label's current text; the paired touch handler is onTouchFifth.
     */
    private boolean onLongPressLabelThird(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelThird.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to labelThird.
     */
    private boolean onTouchFifth(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the third value's current text; the paired touch handler is onTouchSixth.
     */
    private boolean onLongPressValueThird(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueThird.getText().toString());
        return false;
    }

    /**
     * Bound to the fields container. On another page it steps the pager one page toward this one,
     * with the same rule as onPagerClick; on the current page a tap does nothing.
     */
    private void movePageToward(View view) {
        int currentPosition = pageIndexProvider.getCurrentIndex();
        if (this.position != currentPosition) {
            int target = (this.position > currentPosition) ? (currentPosition + 1) : (currentPosition - 1);
            pagerController.showError(target);
        }
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to valueThird.
     */
    private boolean onTouchSixth(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the fourth label's current text; the paired touch handler is onTouchSeventh.
     */
    private boolean onLongPressLabelFourth(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFourth.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to labelFourth.
     */
    private boolean onTouchSeventh(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the fourth value's current text; the paired touch handler is onTouchEighth.
     */
    private boolean onLongPressValueFourth(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFourth.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to valueFourth.
     */
    private boolean onTouchEighth(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same one-step rule as movePageToward, bound to the background view instead of the fields
     * container.
     */
    private void movePageTowardFromClick(View view) {
        int currentPosition = pageIndexProvider.getCurrentIndex();
        if (this.position != currentPosition) {
            int target = (this.position > currentPosition) ? (currentPosition + 1) : (currentPosition - 1);
            pagerController.showError(target);
        }
    }

    /**
     * Logs scroll touch events and adjusts the fields scroll view on finger up or cancel;
     * always returns false so normal handling continues.
     */
    private static boolean onScrollTouch(CardViewHolder holder, View view, MotionEvent event) {
        // Every case returns false, so the NestedScrollView still handles the touch and scrolls
        // normally.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Logger.logDebug("SCROLL ACTION_MOVE_OR_SCROLL");
                return false;
            case MotionEvent.ACTION_SCROLL:
                Logger.logDebug("SCROLL ACTION_MOVE_OR_SCROLL");
                return false;
            case MotionEvent.ACTION_DOWN:
                Logger.logDebug("SCROLL ACTION_DOWN");
                return false;
            case MotionEvent.ACTION_CANCEL:
                // fall-through
            case MotionEvent.ACTION_UP:
                Logger.logDebug("SCROLL ACTION_UP_OR_CANCEL");
                // When the finger lifts or the gesture is cancelled, a zero-velocity fling and
                // fullScroll(FOCUS_UP) send the fields back to the top. The list therefore does
                // not stay scrolled after release.
                holder.fieldsScroll.fling(0);
                holder.fieldsScroll.fullScroll(View.FOCUS_UP);
                return false;
        }
        return false;
    }

    // --- Image / card actions -------------------------------------------------------------------------------------

    private void onCardClick(View view) {
        // position here is the field, since this method has no parameter of that name.
        int currentPage = pageIndexProvider.getCurrentIndex();
        if (position == currentPage) {
            AppState appState = AppState.getSharedInstance();
            appState.setConnected(true);
            // The card key comes from cards at this.position, while the fragment below is opened
            // for cardData with an empty Bundle.
            appState.setMessage(cards.get(position).getCardKey());

            CreateCardAddSignatureFieldFragment fragment = new CreateCardAddSignatureFieldFragment();

            Bundle bundle = new Bundle();
            AppUtils.showCardFragment(
                    fragment,
                    fragmentActivity,
                    DashboardNativeActivity.class.getName(),
                    bundle,
                    0,
                    null,
                    cardData,
                    cardData.getCardId(),
                    false,
                    false
            );

        } else {
            // Example: position 0 with current page 3 gives target 2.
            int target = (position > currentPage) ? (currentPage + 1) : (currentPage - 1);
            pagerController.showError(target);
        }
    }

    private void onImageClick(CardViewHolder holder, View view) {
        // Set before any check, so it becomes true even when the method returns early.
        flipRequested = true;

        String cardKey = cards.get(this.position).getCardKey();
        // Without a stored signature for this card key and owner the tap does nothing at all, not
        // even the page step below.
        boolean hasCachedSig = imageCache.hasSignatureFor(context, cardKey, cardData.getOwnerId());
        if (!hasCachedSig) return;

        // Writable, flippable cards hand the signature image's current bitmap and this.position to
        // cardLauncher instead of moving the pager.
        if (!isReadOnly && allowFlip) {
            Bitmap bmp = AppUtils.getImageViewBitmap(holder.signatureImage);
            cardLauncher.onCardImageLoaded(pageCallback, bmp, position, false, cards);
            return;
        }

        // Otherwise a tap on another page steps one page toward it.
        int currentPosition = pageIndexProvider.getCurrentIndex();
        if (position != currentPosition) {
            int target = (position > currentPosition) ? (currentPosition + 1) : (currentPosition - 1);
            pagerController.showError(target);
        }
    }

    // --- Long-press copy for primary text -------------------------------------------------------------------------

    private boolean onLongPressPrimary(CardViewHolder holder, View v) {
        // Copies the name's current text; the paired touch handler is onTouchPrimary.
        longPressActive = true;
        showCopyMenu(v, activity, holder.primaryName.getText().toString());
        return false;
    }

    /**
     * Same lift-swallowing logic as onTouchHeader, attached to primaryName.
     */
    private boolean onTouchPrimary(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the first label's current text; the paired touch handler is onTouchHeader.
     */
    private boolean onLongPressLabelFirst(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFirst.getText().toString());
        return false;
    }

    // --- Binding (per item) -----------------------------------------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    private void bindCard(CardViewHolder holder, int position) {
        // The row comes from the pager position, while cards and cardData describe the card fixed
        // at construction. Because getCount returns 1, the pager passes 0 here.
        final FieldRow item = cardItems.get(position);

        // Default placeholders
        if (!AppUtils.isNullOrEmpty(item.thumbUrl)) {
            // With a thumbnail URL the placeholder shows until a load replaces it. Without one,
            // the image is stretched with FIT_XY at a height of 165 dp converted to pixels.
            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
        } else {
            holder.profileImage.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = holder.profileImage.getLayoutParams();
            params.height = AppUtils.dpToPx(165, context);
            holder.profileImage.setLayoutParams(params);
        }

        AppUtils2 appUtils2 = AppUtils2.INSTANCE;
        appUtils2.setAccessibilityText(
                holder.profileImage,
                context.getString(R.string.recipient_photo),
                context.getString(R.string.button)
        );
        appUtils2.setAccessibilityText(
                holder.signatureImage,
                context.getString(R.string.id123_double_tap_to_id_card_signature),
                context.getString(R.string.button_image)
        );

        // Photo state / signature gating
        try {
            // bindPhotoState runs only when the token stored for this card's iid is not in the set
            // of all SSO tokens. Cards whose token is present keep their earlier hasNoPhoto and
            // undimmed views.
            if (!cacheStore.getAllSsoTokens().contains(cacheStore.getTokenByIid(cards.get(this.position).getIid()))) {
                bindPhotoState(
                        holder.labelFirst,
                        holder.valueFirst,
                        holder.labelSecond,
                        holder.valueSecond,
                        holder.labelThird,
                        holder.valueThird,
                        holder.labelFourth,
                        holder.valueFourth,
                        holder.primaryName,
                        holder.profileImage,
                        holder.signatureImage,
                        holder.missingSignature,
                        cards.get(this.position)
                );
            }

            // The missing-signature text is localized with the card status's locale rather than
            // the app's. An exception here or in bindPhotoState is logged and binding goes on.
            holder.missingSignature.setText(
                    AppUtils.createLocaleResources(
                            context,
                            cards.get(this.position).getStatus().getLocale()
                    ).getString(R.string.missing_signature)
            );
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Badge height adjustment and container min-height
        try {
            // getDimension returns pixels as a float, and each term below is truncated to int on
            // its own, so fractions are dropped per term.
            if (!AppUtils.isNullOrEmpty(badgeText)) {
                extraHeight = (int) (context.getResources().getDimension(R.dimen.sp_10)
                        + context.getResources().getDimension(R.dimen.dp_4));
            }

            int minHeight = extraHeight
                    + (int) context.getResources().getDimension(R.dimen.dp_165)
                    + (int) context.getResources().getDimension(R.dimen.dp_4)
                    + (int) context.getResources().getDimension(R.dimen.dp_2)
                    + (int) context.getResources().getDimension(R.dimen.dp_4)
                    + (int) context.getResources().getDimension(R.dimen.sp_14);

            holder.fieldsParent.setMinimumHeight(minHeight);

            // When fieldsHidden is true, the stored signature for cardId and owner is decoded and
            // shown. The missing-signature text appears instead when no signature exists or
            // decoding yields null. When fieldsHidden is false, both views are hidden.
            if (fieldsHidden) {
                Bitmap bitmap = null;
                if (imageCache.hasSignatureFor(context, cardId, cardData.getOwnerId())) {

                    if (imageCache.getExistingSignatureFile(context, cardId, cardData.getOwnerId()) != null) {
                        bitmap = imageCache.decodeBitmap(imageCache.getExistingSignatureFile(context, cardId, cardData.getOwnerId()));
                    }

                    if ((bitmap != null)) {
                        holder.signatureImage.setVisibility(View.VISIBLE);
                        holder.missingSignature.setVisibility(View.GONE);

                        holder.signatureImage.setImageBitmap(bitmap);
                    } else {
                        holder.signatureImage.setVisibility(View.GONE);
                        holder.missingSignature.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.signatureImage.setVisibility(View.GONE);
                    holder.missingSignature.setVisibility(View.VISIBLE);
                }
            } else {
                holder.signatureImage.setVisibility(View.GONE);
                holder.missingSignature.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Expiration coloring/label
        if (!AppUtils.isNullOrEmpty(textColor)) {
            // With a textColor, every text view gets that color and the expiration labels get
            // localized text; each call parses the string again.
            holder.expirationLabelLeft.setTextColor(Color.parseColor(textColor));
            holder.expirationLabelRight.setTextColor(Color.parseColor(textColor));

            // Label text is set only inside this branch. Without a textColor, bindExpiration reads
            // the layout's own label text for accessibility.
            holder.expirationLabelLeft.setText(AppUtils.createLocaleResources(context, cards.get(this.position).getStatus().getLocale()).getString(R.string.expiration_text));
            holder.expirationLabelRight.setText(AppUtils.createLocaleResources(context, cards.get(this.position).getStatus().getLocale()).getString(R.string.expiration_text));

            holder.expirationDateLeft.setTextColor(Color.parseColor(textColor));
            holder.expirationDateRight.setTextColor(Color.parseColor(textColor));

            holder.primaryName.setTextColor(Color.parseColor(textColor));

            holder.labelFirst.setTextColor(Color.parseColor(textColor));
            holder.valueFirst.setTextColor(Color.parseColor(textColor));

            holder.labelSecond.setTextColor(Color.parseColor(textColor));
            holder.valueSecond.setTextColor(Color.parseColor(textColor));

            holder.labelThird.setTextColor(Color.parseColor(textColor));
            holder.valueThird.setTextColor(Color.parseColor(textColor));

            holder.labelFourth.setTextColor(Color.parseColor(textColor));
            holder.valueFourth.setTextColor(Color.parseColor(textColor));

        }

        // Runs after the textColor block, so a non-empty override replaces textColor on the name,
        // labels and values; the expiration texts keep textColor.
        applyTextColor(holder);

        // Background colors
        if (!AppUtils.isNullOrEmpty(backgroundColor)) {
            // Both expiration blocks share this background, with white as the fallback.
            holder.expirationLeft.setBackgroundColor(Color.parseColor(backgroundColor));
            holder.expirationRight.setBackgroundColor(Color.parseColor(backgroundColor));
        } else {
            holder.expirationLeft.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.expirationRight.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // Overlay background
        if (!AppUtils.isNullOrEmpty(overlayColor)) {
            // A custom overlay is forced fully opaque. Otherwise darkMode picks black or white and
            // the alpha stays as laid out.
            holder.bgView.setBackgroundColor(Color.parseColor(overlayColor));
            holder.bgView.setAlpha(1f);
        } else {
            if (darkMode) {
                holder.bgView.setBackgroundColor(ContextCompat.getColor(context, R.color.black_color));
            } else {
                holder.bgView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }

        // Caption
        if (!AppUtils.isNullOrEmpty(caption)) {
            // The caption is greyed only when flipping and hidden fields are both off.
            if (!allowFlip && !hideFields) {
                holder.cardName.setTextColor(ContextCompat.getColor(context, R.color.light_gray_final));
            }
            holder.cardName.setVisibility(View.VISIBLE);
            holder.cardName.setText(caption);
            holder.cardName.setContentDescription(caption);
        } else {
            holder.cardName.setVisibility(View.GONE);
        }

        // Moderation badge
        if (!AppUtils.isNullOrEmpty(badgeText)) {
            // Default badge colors are the platform's holo orange dark background and black text.
            // The badge is never set VISIBLE here, so it shows as laid out.
            holder.moderationText.setText(badgeText);

            if (!AppUtils.isNullOrEmpty(badgeBackground)) {
                holder.moderationText.setBackgroundColor(Color.parseColor(badgeBackground));
            } else {
                holder.moderationText.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark));
            }

            if (!AppUtils.isNullOrEmpty(badgeTextColor)) {
                holder.moderationText.setTextColor(Color.parseColor(badgeTextColor));
            } else {
                holder.moderationText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }
        } else {
            holder.moderationText.setVisibility(View.GONE);
        }

        // Profile image / signature-only behavior
        if (!AppUtils.isNullOrEmpty(item.thumbUrl) && !isReadOnly && cardData.getStatus().isActive()) {
            // The photo loads only for a row with a thumbnail URL on a writable card whose
            // cardData status is active. Otherwise the else branch adjusts placeholders and
            // visibility.
            try {
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);

                // The URL stored in the database for cardId decides where the photo comes from.
                String photoUrl = cacheStore.getCardPhotoUrl(cardId);

                ImageCallback<String> onDoneCallback = url -> loadImage(holder, url);

                // A stored URL that differs from thumbUrl loads thumbUrl through loadImage, except
                // when hasNoPhoto hides the badge and keeps the placeholder. A stored URL equal to
                // thumbUrl, ignoring case, shows directly with no caching task. No stored URL
                // loads thumbUrl. Example: stored "a", thumb "b" loads and caches "b".
                if ((photoUrl != null) && !photoUrl.isEmpty() && !photoUrl.equalsIgnoreCase(item.thumbUrl)) {
                    if (hasNoPhoto) {
                        holder.moderationText.setVisibility(View.GONE);
                    } else {
                        onDoneCallback.accept(item.thumbUrl);
                    }

                } else if ((photoUrl != null) && !photoUrl.isEmpty()) {
                    AppUtils2.INSTANCE.loadImageNoCache(holder.profileImage, photoUrl);
                } else {
                    onDoneCallback.accept(item.thumbUrl);
                }
            } catch (Exception e) {
                Logger.logWarning(e, "Exception occurred while loading profile image");
            }
        } else {
            // Activity here is checked on cards.get(this.position), while the outer test used
            // cardData.
            if (cards.get(this.position).getStatus().isActive()) {
                // At pager position 0, a read-only active card shows the placeholder with photo
                // and caption dimmed. Other positions hide the profile and signature layers.
                if (position == 0) {
                    if (isReadOnly) {
                        holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                        holder.profileImage.setAlpha(dimAlpha);
                        holder.cardName.setAlpha(dimAlpha);
                    }
                }
                if (position != 0) {
                    holder.profileLinear.setVisibility(View.GONE);
                    holder.signatureLayer.setVisibility(View.GONE);
                }
                if (showSideBack) {
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }
            } else {
                // Inactive cards dim the photo and caption at position 0, with the placeholder
                // only when showSideBack is set. Other positions hide only the profile layer.
                if (position == 0) {
                    if (showSideBack) {
                        holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                    }
                    holder.profileImage.setAlpha(dimAlpha);
                    holder.cardName.setAlpha(dimAlpha);
                } else {
                    holder.profileLinear.setVisibility(View.GONE);
                }
            }
        }

        // The name shows only when non-empty, dimmed, and its accessibility text uses the
        // name_capital string as its role.
        if (!AppUtils.isNullOrEmpty(item.primaryValue)) {
            holder.primaryName.setVisibility(View.VISIBLE);
            holder.primaryName.setAlpha(dimAlpha);
            holder.primaryName.setText(item.primaryValue);
            appUtils2.setAccessibilityText(
                    holder.primaryName,
                    item.primaryValue,
                    context.getString(R.string.name_capital)
            );
        } else {
            holder.primaryName.setVisibility(View.GONE);
        }

        // --- Click/Touch handlers ---
        final FieldRow itemRef = item;

        // Page transitions / Item/fields
        holder.profileImage.setOnClickListener(v -> onPagerClick(itemRef, holder, position, v));
        // fieldsParent and bgView only step the pager on a page that is not current. The profile
        // image, missing-signature text and signature image also act on the current page.
        holder.fieldsParent.setOnClickListener(v -> movePageToward(v));
        holder.bgView.setOnClickListener(v -> movePageTowardFromClick(v));
        holder.fieldsScroll.setOnTouchListener((v, event) -> onScrollTouch(holder, v, event));
        holder.missingSignature.setOnClickListener(v -> onCardClick(v));
        holder.signatureImage.setOnClickListener(v -> onImageClick(holder, v));

        // Dismiss any existing popup
        if (copyPopupMenu != null) {
            // Closes a copy menu left open by an earlier bind before the long-press listeners are
            // attached again.
            copyPopupMenu.dismiss();
        }

        // --- Long-press listeners ---
        holder.primaryName.setOnLongClickListener(v -> onLongPressPrimary(holder, v));
        // Each text view pairs a long-press handler that opens the copy menu with a touch handler
        // that swallows the lift ending that press, so the two must stay attached together.
        holder.primaryName.setOnTouchListener((v, event) -> onTouchPrimary(v, event));

        holder.labelFirst.setOnLongClickListener(v -> onLongPressLabelFirst(holder, v));
        holder.labelFirst.setOnTouchListener((v, event) -> onTouchHeader(v, event));

        holder.valueFirst.setOnLongClickListener(v -> onLongPressValueFirst(holder, v));
        holder.valueFirst.setOnTouchListener((v, event) -> onTouchSecondary(v, event));

        holder.labelSecond.setOnLongClickListener(v -> onLongPressLabelSecond(holder, v));
        holder.labelSecond.setOnTouchListener((v, event) -> onTouchThird(v, event));

        holder.valueSecond.setOnLongClickListener(v -> onLongPressValueSecond(holder, v));
        holder.valueSecond.setOnTouchListener((v, event) -> onTouchFourth(v, event));

        holder.labelThird.setOnLongClickListener(v -> onLongPressLabelThird(holder, v));
        holder.labelThird.setOnTouchListener((v, event) -> onTouchFifth(v, event));

        holder.valueThird.setOnLongClickListener(v -> onLongPressValueThird(holder, v));
        holder.valueThird.setOnTouchListener((v, event) -> onTouchSixth(v, event));

        holder.labelFourth.setOnLongClickListener(v -> onLongPressLabelFourth(holder, v));
        holder.labelFourth.setOnTouchListener((v, event) -> onTouchSeventh(v, event));

        holder.valueFourth.setOnLongClickListener(v -> onLongPressValueFourth(holder, v));
        holder.valueFourth.setOnTouchListener((v, event) -> onTouchEighth(v, event));

        // Field groups + expiration
        bindFieldGroups(holder, itemRef, Color.parseColor(textColor), cardData.getStatus().isActive());
        // The line above parses textColor with no guard and passes the card's active status as the
        // editable flag. A null or unparseable textColor throws before this call, leaving the
        // expiration blocks unbound, and bindCardSafely logs it.
        bindExpiration(holder, position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindCardSafely(CardViewHolder holder, int position) {
        try {
            // Any exception from bindCard is logged and swallowed, so instantiateItem still adds
            // the page, partly bound.
            bindCard(holder, position);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // --- PagerAdapter contract ------------------------------------------------------------------------------------

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        // The object is the root returned by instantiateItem. This cast, like the one in
        // isViewFromObject, needs the item_card_field layout's root to be a RelativeLayout.
        container.removeView((RelativeLayout) o);
    }

    @Override
    public int getCount() {
        // The pager always holds exactly one page, so instantiateItem receives position 0.
        return 1;
    }

    @Override
    public int getItemPosition(Object o) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-create the page, which is how
        // updateCards gets a fresh bind.
        return POSITION_NONE;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view and holder are made on each call with no recycling, so no view state from an
        // earlier bind carries over.
        View root = inflater.inflate(R.layout.item_card_field, container, false);
        CardViewHolder holder = new CardViewHolder(root);
        bindCardSafely(holder, position);
        // The view is added only after binding, so its listeners, texts and sizes are set before
        // it is attached.
        container.addView(root);
        return root;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == (RelativeLayout) o;
    }

    // --- Data API ------------------------------------------------------------------------------------------------

    public void updateCards(ArrayList<FieldRow> newCardItems) {
        // The incoming list is copied, so later changes to the caller's list do not reach the
        // adapter; a null list throws here.
        cardItems = new ArrayList<>(newCardItems);
        notifyDataSetChanged();
    }
}
