/*
 * Builds one dashboard page per Card for a ViewPager. instantiateItem inflates a page, wraps it in
 * a CardViewHolder and hands it to initCardHolder, which fills the invitation text and menu rows
 * and then, for nearly every page, calls bindCard to apply colors, status labels, the barcode, QR
 * or footer image, detail rows, a nested CardPagerAdapter and all click handlers. Binding writes
 * shared adapter fields (thumbUrl, thumbnailFlag, currentDetails, auxDetails, popupState) that
 * later steps of the same binding read, so the call order inside initCardHolder and bindCard
 * matters. The map holderByCardId and the list liveHolders record each built page; when
 * destroyItem drops a page from liveHolders, the repeating QR, TOTP and overlay clock loops for
 * that page stop. Tapping a code on the selected page opens a full-size overlay with a 30-second
 * countdown, brightness of at least 0.5 and a live clock, and resetCardState closes it and clears
 * the shared handler and timer.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.MediaScreenActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.utilities.FirstPageHeightViewPager;

import io.id123.professionalid.R;

import app.dashboard2.CardsLoadListener;
import app.dashboard2.ConfirmationCheck;
import app.dashboard2.DashboardView;
import app.dashboard2.MediaSelectListener;
import app.dashboard2.ToggleListener;

import app.account.IdpType;
import app.account.WebUrls;

import app.card.ActionLink;
import app.card.ActionText;
import app.card.Card;
import app.card.CardActionInfo;
import app.card.CardInfo;
import app.card.FieldDisplayInfo;
import app.card.FormField;
import app.card.InvalidSSOTemplate;
import app.card.MediaGroup;
import app.card.MediaItem;
import app.card.MenuLink;
import app.card.OfflineCardTemplate;
import app.card.SsoSettings;
import app.card.TotpConfig;

import app.animation.GlowAnimator;
import app.api.FieldRow;
import app.cache.CardView2;
import app.card2.CreateCardAddSignatureFieldFragment;
import app.barcode.BarcodeRenderer;
import app.image.ImageLoader;
import logging.Logger;
import app.prefs.SecurePreferences;
import app.dashboard.db.DashboardDatabase;
import app.settings.MyDevicesFragment;
import app.signature.SignatureFileManager;
import app.state.BooleanHolder;
import app.transform.CircleTransformation;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.CardImage;
import app.util.DateUtils;
import app.util.TotpGenerator;

import auth.JwtUtils;
import com.squareup.picasso.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DashboardCardAdapter extends PagerAdapter implements WebUrls,
        CardsLoadListener, MediaSelectListener, FileListAdapter.FileSelectListener {

    /* ============================================================
     * ENUMS / INNER TYPES
     * ============================================================ */

    private enum CodeType { BARCODE, QR }

    /* ============================================================
     * FIELDS
     * ============================================================ */

    /* ---- Constructor-injected ---- */
    private final Context context;
    /**
     * The list the pager pages over: getCount returns its size, instantiateItem binds from it, and
     * applyCardDesign, startCardAnimations and showMoreMenu read it directly, while most other
     * methods receive it again as cardArrayList.
     */
    private final ArrayList<Card> cards;
    /**
     * Receives showError with a neighbouring index when a tap lands on a page that is not
     * selected, and setBadgeCount with the position when a card tied to a Google or Microsoft
     * identity provider is tapped for activation.
     */
    private final DashboardView carousel;
    /**
     * Target of every menu row, floating button and fallback text-item click; each call passes the
     * Card at the tapped position.
     */
    private final CardView2 cardActions;
    /**
     * When false, initCardHolder hides the scroll bar and may swap in the no-card layout, and
     * updateCardBackground also rearranges the expiration and pager panels.
     */
    private final boolean compact;
    private final boolean singleTab;
    private final FragmentActivity activity;
    /**
     * Queried by bindCard with the card id and signature id to decide whether the signature prompt
     * appears in the activation banner.
     */
    private final SignatureFileManager signatureStore = new SignatureFileManager();

    /* ---- Barcode state ---- */
    private boolean barcodeValueShown;
    /**
     * True while a page shows the overlay or the profile view; selectPage uses it to decide
     * whether switching pages must rebuild every page and notify the listeners.
     */
    private boolean barcodeOpen = false;
    /**
     * Set with barcodeOpen when a code is enlarged; while true onCardsLoaded does not open the
     * profile popup.
     */
    private boolean barcodeExpanded = false;
    /**
     * A single countdown for the whole adapter; startCountdown cancels the previous one before
     * starting, so only the latest overlay can time out.
     */
    private CountDownTimer countdownTimer;
    /**
     * Shared handler: onHologramClick creates it lazily and posts a RefreshTask on it,
     * destroyItem, cancelTimers and showBarcodeImage clear its queue, and resetCardState clears it
     * and sets it to null so the next hologram click builds a new one.
     */
    public Handler handler;
    /**
     * Called with false whenever the overlay or the detail view closes; every call site checks for
     * null first.
     */
    private ToggleListener pageListener;
    /**
     * Called with shouldProceed(false) when the overlay closes, when the detail toggle or dialog
     * photo is tapped, and from selectPage; calls are null-checked.
     */
    private ConfirmationCheck swipeListener;

    /* ---- Card pager state ---- */
    private boolean profileEnabled = false;
    /**
     * Value of the selected card's "thumb" field, or null when it has none; onCardsLoaded skips
     * the popup when this is null or empty.
     */
    private String primaryValue;
    /**
     * Written by buildDetailRows for whichever page was bound last; bindCard copies it at once for
     * the profile image load, and updateCardLayout reads it later, so it reflects the most recent
     * binding rather than a particular page.
     */
    private String thumbUrl;
    /**
     * Flag of the last "thumb" field seen by buildDetailRows, passed into the nested
     * CardPagerAdapter of the page being bound.
     */
    private boolean thumbnailFlag = false;
    /**
     * Index of the page in front; code taps on any other page only step the carousel one page
     * toward the tapped one.
     */
    private int selectedPage = 0;
    /**
     * Reset to 0 by selectPage and bindCard; onCardsLoaded shows the profile popup only at 0.
     */
    private int popupState = 0;
    /**
     * Overwritten in initCardHolder from the stored invitation count before the invitation
     * sentence is built.
     */
    private String invitationCount = "";
    private final boolean readOnly;
    /**
     * Brightness saved in the constructor and again by showBarcodeImage before raising it;
     * resetCardState compares it with 0.5 when closing the overlay.
     */
    private float screenBrightness;

    /* ---- Form fields ---- */
    private ArrayList<FormField> currentDetails;
    /**
     * Fields of the current page whose key contains "aux" or "back" and that have a label or
     * value; decides whether the details section shows and whether the page counts as single-tab.
     */
    private ArrayList<FormField> auxDetails;

    /* ---- Services ---- */
    private final SecurePreferences preferenceStore;
    /**
     * Source of stored access tokens by card iid and of the full token set; bindCard,
     * isActivatableCard and the status styling all rely on these lookups.
     */
    final DashboardDatabase cardRepository;

    /* ============================================================
     * PUBLIC METHODS
     * ============================================================ */

    public DashboardCardAdapter(Context context, ArrayList<Card> cards, DashboardView carousel,
                                CardView2 cardActions, boolean compact, boolean singleTab,
                                String invitationCount) {
        // The barcode text toggle starts hidden, so the first overlay shows the image.
        this.readOnly = false;
        this.barcodeValueShown = false;
        this.context       = context;
        this.cards         = cards;
        this.carousel      = carousel;
        this.cardActions   = cardActions;
        this.compact       = compact;
        this.singleTab     = singleTab;
        this.invitationCount = invitationCount;
        // The cast means the context must be a FragmentActivity; any other context throws here and
        // no adapter is built.
        this.activity      = (FragmentActivity) context;
        this.preferenceStore = new SecurePreferences();

        // Primes profileEnabled and primaryValue from the first card; an empty list leaves them at
        // their defaults.
        loadCardHeader(this.selectedPage, this.cards);

        // The application context keeps the database instance independent of this activity.
        this.cardRepository = DashboardDatabase.getInstance(this.context.getApplicationContext());

        // The current brightness is saved before it is reset so resetCardState has a level to
        // compare against.
        this.screenBrightness = AppUtils2.INSTANCE.getScreenBrightness(this.activity);
        AppUtils2.INSTANCE.resetScreenBrightness(this.activity);
    }

    @Override
    public int getCount() {
        // One page per card, so an empty list gives an empty pager.
        return cards.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so that addView below adds the page exactly once; returning
        // the root view pairs with the identity check in isViewFromObject.
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.item_dashboard_card, container, false);
        // initCardHolder registers the holder in the live maps before binding, so loops started
        // during binding already see their holder as live.
        initCardHolder(new CardViewHolder(rootView), position, cards);
        container.addView(rootView);
        return rootView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, so the view and key are the same object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The cast requires the page root to be a RelativeLayout.
        collection.removeView((RelativeLayout) view);
        // The handler is shared, so destroying any page also drops RefreshTask callbacks queued
        // for other pages.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        View page = (View) view;
        // Iterates over a copy so holders can be removed during the loop; a holder matches when
        // its card view is the card_view found in the destroyed page. Leaving liveHolders is what
        // ends that page's QR, TOTP and clock loops. holderByCardId and animationPending keep
        // their entries.
        for (CardViewHolder live : new ArrayList<>(liveHolders)) {
            if (live.cardView == page.findViewById(R.id.card_view)) {
                liveHolders.remove(live);
            }
        }
        collection.removeView(page);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on each
        // notifyDataSetChanged, which is how selectPage and applyCardDesign repaint all cards.
        return POSITION_NONE;
    }

    /**
     * Ignores the call and logs when the index is outside the list, e.g. index 3 with three cards.
     * A valid change resets popupState, reloads the header values and, if an overlay or profile
     * view was open, closes it by rebuilding every page and telling both listeners false.
     */
    public void selectPage(int selectedPageIndex, ArrayList<Card> cardArrayList) {
        if (cardArrayList != null && selectedPageIndex >= 0 && selectedPageIndex < cardArrayList.size()) {
            this.selectedPage = selectedPageIndex;
            this.popupState = 0;
            loadCardHeader(selectedPageIndex, cardArrayList);
            if (this.barcodeOpen) {
                this.barcodeOpen = false;
                this.barcodeExpanded = false;
                notifyDataSetChanged();
                if (pageListener != null) {
                    pageListener.onToggled(false);
                }
                if (swipeListener != null) {
                    swipeListener.shouldProceed(false);
                }
            }
            return;
        }
        Logger.warn("Invalid selectedPageIndex: %d or cardArrayList is null.", selectedPageIndex);
    }

    /**
     * Stops only the shared handler queue and the countdown; the fields keep their objects, so a
     * later startCountdown still cancels the old timer first.
     */
    public void cancelTimers() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Copies offline template values onto the card's CardInfo and then rebuilds all pages.
     */
    public void applyCardDesign(int pagePosition) {
        if (cards == null || pagePosition < 0 || pagePosition >= cards.size()) {
            return;
        }

        // Any exception while copying is logged and the notifyDataSetChanged after the block still
        // runs; it goes through runOnUiThread so this method may be called from a background
        // thread, which requires the context to be an Activity.
        try {
            Card card = cards.get(pagePosition);
            CardInfo cardDesign = card.getCardInfo();
            OfflineCardTemplate cardTemplate = null;

            if (cardDesign != null) {
                cardTemplate = cardDesign.getOfflineCardSettings().getDesign().getTemplate();
            }

            if (cardTemplate != null) {
                cardDesign.setBannerText(cardTemplate.getBannerText());
                cardDesign.setCardActive(cardTemplate.getCardActive());
                cardDesign.setCardAnimation(cardTemplate.getCardAnimation());

                cardDesign.setCardTint(cardTemplate.getCardTint());
                cardDesign.setCardBodyViewBgColor(cardTemplate.getCardBodyviewBgColor());

                cardDesign.setCardBgColor(cardTemplate.getCardBgColor());

                cardDesign.setCardBodyViewLabelColor(cardTemplate.getCardBodyviewLabelColor());

                cardDesign.setBannerLabelColor(cardTemplate.getBannerLabelColor());
                cardDesign.setBannerBgColor(cardTemplate.getBannerBgColor());
                cardDesign.setSignature(cardTemplate.getSignature());
                cardDesign.setUnderModeration(cardTemplate.getUnderModeration());
                cardDesign.setCardLabelColor(cardTemplate.getCardLabelColor());

                // With offline links present the card switches to link actions: text items,
                // invitation info and moderation text are cleared, tint drops to 0.3 and the card
                // is marked as not design-ready.
                if (cardDesign.getOfflineCardSettings().getLinks() != null) {
                    cardDesign.getActionInfo().setLinks(cardDesign.getOfflineCardSettings().getLinks());
                    cardDesign.getActionInfo().setTextItems(null);
                    card.setInvitationInfo(null);
                    cardDesign.setModerationText(null);
                    cardDesign.setCardTint(0.3f);
                    card.setDesignReady(Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        ((Activity) context).runOnUiThread(this::notifyDataSetChanged);
    }

    public void refreshCards() {
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Replays the glow only for cards whose holder is registered and whose animationPending entry
     * is TRUE; entries start FALSE in initCardHolder and become TRUE only in
     * scheduleCardAnimation, so only cards that already ran a glow are restarted.
     */
    public void startCardAnimations() {
        try {
            if (cards == null || cards.isEmpty()) {
                Logger.tag("DashboardCardAdapter").info("Card list is empty, no animations to start");
                return;
            }
            for (Card card : cards) {
                if (card == null) continue;

                String cardId = card.getCardId();
                if (holderByCardId.containsKey(cardId) && Boolean.TRUE.equals(animationPending.get(cardId))) {
                    CardViewHolder holder = holderByCardId.get(cardId);
                    if (holder != null) {
                        // indexOf finds the first equal card, so with duplicate cards the glow
                        // uses the first matching position.
                        int position = cards.indexOf(card);
                        if (position >= 0) {
                            showCardAnimation(holder, position, cards, false);
                        } else {
                            Logger.tag("DashboardCardAdapter").info("Card position not found for card ID: %s", cardId);
                        }
                    } else {
                        Logger.tag("DashboardCardAdapter").info("ViewHolder is null for card ID: %s", cardId);
                    }
                } else {
                    Logger.tag("DashboardCardAdapter").info("Animation not required or ViewHolder missing for card ID: %s", cardId);
                }
            }
        } catch (Exception e) {
            Logger.logError(e, "Exception in startCardAnimation");
        }
    }

    @Override
    public void onCardsLoaded(CardViewHolder holder, boolean moveToSettings, int position,
                              ArrayList<Card> cardArrayList, boolean isSpecialAction,
                              String positionType) {
        // All five conditions must hold: no popup state, no enlarged code, an active selected
        // card, a non-empty thumb value and not a special action.
        if (this.popupState == 0 && !this.barcodeExpanded && profileEnabled
                && !AppUtils.isNullOrEmpty(this.primaryValue) && !isSpecialAction) {
            try {
                showProfilePopup(holder, moveToSettings, position, cardArrayList, positionType);
            } catch (Exception e) {
                Logger.logError(e, "Error setting profile popup click");
            }
        }
    }

    @Override
    public void onCardImageLoaded(CardViewHolder holder, Bitmap bitmap, int position, boolean isDefault,
                                        ArrayList<Card> cardArrayList) {
        // A non-default bitmap goes to the signature slot through showBarcodeBitmap; the default
        // case restores the card background and layout instead.
        if (!isDefault) {
            showBarcodeBitmap(holder, bitmap);
        } else {
            updateCardBackground(holder, position, cardArrayList);
        }
    }

    @Override
    public void onFileSelected(int dataPosition, List<? extends MediaItem> items) {
        try {
            // An empty list opens nothing; a list that is not Serializable fails the cast, and
            // that exception is logged.
            if (items.isEmpty()) {
                Logger.warn("File list is empty");
                return;
            }
            Intent intent = new Intent(context, MediaScreenActivity.class);
            intent.putExtra("MEDIA_LIST", (Serializable) items);
            intent.putExtra("SELECT_DATA_POSITION", dataPosition);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.logFailure(e);
        }
    }

    /**
     * On API 26 and above the platform method is used; older versions work only with TextViews
     * that implement AutoSizeableTextView, and any other type is logged and left unchanged.
     */
    public static void setAutoSizeText(TextView textView, int minSize, int maxSize, int stepGranularity, int unit) {
        if (textView == null) {
            Logger.warn("TextView cannot be null.");
            return;
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                textView.setAutoSizeTextTypeUniformWithConfiguration(
                        minSize,
                        maxSize,
                        stepGranularity,
                        unit
                );
            } else if (textView instanceof AutoSizeableTextView) {
                ((AutoSizeableTextView) textView)
                        .setAutoSizeTextTypeUniformWithConfiguration(
                                minSize,
                                maxSize,
                                stepGranularity,
                                unit
                        );
            } else {
                Logger.error("TextView of type %s does not support auto-size.",
                        textView.getClass().getSimpleName());
            }
        } catch (Exception e) {
            Logger.logError(e, "Unexpected error occurred while setting auto-size on TextView.");
        }
    }

    /* ============================================================
     * PRIVATE METHODS
     * ============================================================ */

    private void navigateToCard(int targetPosition, View view) {
        // Moves the carousel one step toward the tapped card rather than jumping: with page 2
        // selected, a tap on page 5 calls showError(3) and a tap on page 0 calls showError(1);
        // tapping the selected card does nothing.
        int current = selectedPage;
        if (current != targetPosition) {
            if (current < targetPosition) {
                carousel.showError(current + 1);
            } else {
                carousel.showError(current - 1);
            }
        }
    }

    private void loadCardHeader(int index, ArrayList<Card> cardArrayList) {
        if (cardArrayList == null || cardArrayList.isEmpty()) {
            return;
        }
        try {
            // The index is not range-checked here; an out-of-range index throws inside the try and
            // is only logged, leaving the previous header values.
            Card card = cardArrayList.get(index);
            if (card == null || card.getCardInfo() == null) return;

            this.profileEnabled = card.getCardInfo().getCardActive();
            this.primaryValue = null;

            // primaryValue is cleared first, so a card without a "thumb" field leaves it null; the
            // first "thumb" field wins.
            for (FormField field : card.getFormFields()) {
                if ("thumb".equals(field.getKey())) {
                    this.primaryValue = field.getValue();
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Styles the popup from the selected page's card, not the card at position. The position
     * argument is passed on as the close button rotation (90, 270 or anything else) to
     * applyProfileStyle and rotateDetailsLabel.
     */
    private void showProfilePopup(CardViewHolder holder, boolean moveToSettings, int position,
                                  ArrayList<Card> cardArrayList, String positionType) {
        if (cardArrayList == null || cardArrayList.isEmpty() || this.selectedPage >= cardArrayList.size()) {
            return;
        }

        CardInfo cardDesign = cardArrayList.get(this.selectedPage).getCardInfo();
        if (cardDesign == null) return;

        String signatureColor = cardDesign.getCardBodyViewBgColor();
        // Falls back on the card background: a "#ffffff" background (any case) gives a "#000000"
        // panel, any other background gives "#FFFFFF".
        if (signatureColor == null || signatureColor.isEmpty()) {
            signatureColor = cardDesign.getCardBgColor().equalsIgnoreCase("#ffffff") ? "#000000" : "#FFFFFF";
        }
        int profileBgColor = Color.parseColor(signatureColor);
        holder.expirationLayout.setBackgroundColor(profileBgColor);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        String labelColor = cardDesign.getCardLabelColor();

        // moveToSettings collapses back to the pager; otherwise the profile view opens, the close
        // button is positioned and the dialog photo loads from positionType.
        if (moveToSettings) {
            collapseDetails(holder, drawable, labelColor);
        } else {
            applyProfileStyle(holder, drawable, position, params, labelColor);
            rotateDetailsLabel(holder, position, params);
            AppUtils2.INSTANCE.loadImage(holder.dialogPhoto, positionType);
        }
    }

    /**
     * Runs only for cards with SSO settings whose stored token is not in the token set. With an
     * invalid template that defines showDetails, a false showAnimation hides the glow and both
     * animated icons; a false showDetails fades the title and code to the template opacity, hides
     * the tabs, locks pager swiping and returns.
     */
    private void applyCardStatusStyle(TextView cardTitle, TextView cardCode, TabLayout tabLayout,
                                      FirstPageHeightViewPager viewPager, ImageView imgShowProfile,
                                      ImageView expiryOrDeactivatedIcon1,
                                      ImageView expiryOrDeactivatedIcon2, Card cardInfo) {
        try {
            if (cardInfo.getSsoSettings() != null && cardInfo.getSsoSettings().getSsoCardDesign() != null
                    && cardInfo.getSsoSettings().getSsoCardDesign().getInvalidTemplate() != null
                    && cardInfo.getSsoSettings().getSsoCardDesign().getInvalidTemplate().getShowDetails() != null) {

                InvalidSSOTemplate invalidSsoTemplate = cardInfo.getSsoSettings().getSsoCardDesign().getInvalidTemplate();
                boolean showDetails = invalidSsoTemplate.getShowDetails();

                if (!invalidSsoTemplate.getShowAnimation()) {
                    imgShowProfile.setAlpha(0f);
                    expiryOrDeactivatedIcon1.setVisibility(View.GONE);
                    expiryOrDeactivatedIcon2.setVisibility(View.GONE);
                }

                if (!showDetails) {
                    float cardOpacity = (float) invalidSsoTemplate.getOpacity().doubleValue();
                    cardCode.setAlpha(cardOpacity);
                    cardTitle.setAlpha(cardOpacity);
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setPagingLocked(true);
                    return;
                }
                AppUtils.isTalkBackEnabled(context);
                tabLayout.setVisibility(View.GONE);
            } else {
                AppUtils.isTalkBackEnabled(context);
                tabLayout.setVisibility(View.GONE);
            }
            viewPager.setPagingLocked(false);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Places the close button for the given rotation. With a density of 2, dp14 is 28 px, so a 90
     * rotation sits the button at the bottom end with margins (0, 0, -28, 28), and 270 sits it at
     * the start with margins (-28, 28, 0, 0). The negative margins pull it partly past the edge;
     * any other value pins it to the top end with a 2 px top margin and no rotation.
     */
    private void rotateDetailsLabel(CardViewHolder holder, int rotation, RelativeLayout.LayoutParams params) {
        int dp14 = AppUtils.dpToPxRounded(context, 14);

        if (rotation == 90) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            params.setMargins(0, 0, -dp14, dp14);
            holder.closeButton.setRotation(90f);
        } else if (rotation == 270) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            params.setMargins(-dp14, dp14, 0, 0);
            holder.closeButton.setRotation(270f);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            params.setMargins(0, 2, 0, 0);
            holder.closeButton.setRotation(0);
        }
        holder.closeButton.setLayoutParams(params);
    }

    /**
     * Acts only when the system animator scale is 0. It hides the play and enlarge controls, runs
     * the glow and logo animations once, starts the 500 ms QR refresh in scanned mode, and after
     * 15 s on a separate HandlerThread quits that thread and calls playHologramDelayed. That
     * callback runs on the background thread; the animation helpers it calls move their work to
     * the main thread themselves.
     */
    private void startHologramPlay(CardViewHolder holder, ArrayList<Card> cardArrayList, int position) {
        try {
            if (!isAnimationEnabled()) {
                holder.playHologramLayout.setVisibility(View.GONE);
                holder.enlargeHologramLayout.setVisibility(View.GONE);
                WeakReference<CardViewHolder> weakHolderRef = new WeakReference<>(holder);

                showCardAnimation(holder, position, cardArrayList, false);
                playCardLogoAnimation(holder, position, cardArrayList, false);

                HandlerThread handlerThread = new HandlerThread("HologramPlayThread");
                handlerThread.start();
                Handler thumbnailHandler = new Handler(handlerThread.getLooper());
                thumbnailHandler.postDelayed(() -> {
                    handlerThread.quitSafely();
                    playHologramDelayed(weakHolderRef, position, cardArrayList);
                }, 15000L);
                startQrRefresh(cardArrayList, position, holder, true);
            }
        } catch (Exception e) {
            Logger.logError(e, "Error in imgHologramPlay click handler");
        }
    }

    /**
     * Callers run this off the main thread and catch WriterException themselves.
     */
    private Bitmap generateQrBitmap(String content, ErrorCorrectionLevel decodeData) throws WriterException {
        return BarcodeRenderer.INSTANCE.encode(content, BarcodeFormat.QR_CODE, decodeData);
    }

    /**
     * Writes the same bitmap to the small QR image and to the overlay image so both show the
     * current code; a collected holder is skipped.
     */
    private static void setBitmapOnHolder(WeakReference<CardViewHolder> weakHolderRef, Bitmap bitmap) {
        CardViewHolder hologramHolder = weakHolderRef.get();
        if (hologramHolder != null) {
            hologramHolder.barcodeFullImage.setImageBitmap(bitmap);
            hologramHolder.qrcodeImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on an executor thread; the bitmap is posted back through the handler, which the caller
     * builds on the main looper, before any view is touched.
     */
    private void generateQrCodeAsync(String content, Handler handler, WeakReference<CardViewHolder> weakHolderRef) {
        try {
            Bitmap bitmap = generateQrBitmap(content, ErrorCorrectionLevel.L);
            handler.post(() -> setBitmapOnHolder(weakHolderRef, bitmap));
        } catch (WriterException e) {
            Logger.logError(e, "Error generating QR code");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void bindCard(CardViewHolder holder, int position, ArrayList<Card> cardArrayList) {
        // Stays empty when there is no expiry date, so the expiration value is then blank.
        String dateText = "";
        cardArrayList.get(position).getCodeType();
        if (position >= 0 && position < cardArrayList.size()) {
            bindPrimaryText(holder, cardArrayList, position, (FragmentActivity) context);
        }

        AppUtils2.INSTANCE.setAccessibilityText(holder.cardView, cardArrayList.get(position).getCardDescription(), context.getString(R.string.card));

        // Only SSO cards with a source IdP and a stored token get an access token; every other
        // case, including a failed lookup, becomes the empty string.
        String accessToken;
        try {
            if (cardArrayList.get(position).getSsoSettings() != null && cardArrayList.get(position).getSsoSettings().getSourceIdp() != null && cardRepository.getTokenByIid(cardArrayList.get(position).getIid()) != null) {
                accessToken = cardRepository.getTokenByIid(cardArrayList.get(position).getIid());
            } else {
                accessToken = "";
            }
        } catch (Exception e) {
            Logger.logException(e);
            accessToken = "";
        }
        Card cardInfo = cardArrayList.get(position);
        CardInfo cardDesign2 = cardInfo.getCardInfo();
        CardActionInfo actionInfo = cardDesign2.getActionInfo();
        // parseBoolean is case-insensitive and treats null or any other text as false, so only
        // "true" marks the card as archived here.
        boolean isArchived = Boolean.parseBoolean(cardInfo.getStatusFlag());
        // Later steps in this method hide this layout again and decide its final visibility.
        holder.detailsLayout.setVisibility(!isArchived && cardDesign2.getCardActive() ? View.VISIBLE : View.GONE);

        // Banner order: the first text item wins; without text items and without links the
        // signature prompt shows only for a signature card with no stored signature and an active
        // card; otherwise, with links, the first link is shown; no action info hides the banner.
        if (actionInfo != null) {
            if (actionInfo.getTextItems() != null && !actionInfo.getTextItems().isEmpty()) {
                ActionText actionText = actionInfo.getTextItems().get(0);
                holder.activateMessage.setText(actionText.getTitle());
                holder.activateText.setText(actionText.getSubtitle());
                holder.activateLayout.setVisibility(View.VISIBLE);
            } else if (actionInfo.getLinks() == null || actionInfo.getLinks().isEmpty()) {
                if (AppUtils.isNullOrEmpty(accessToken) && actionInfo.getLinks() != null && !actionInfo.getLinks().isEmpty()) {
                    holder.activateLayout.setVisibility(View.VISIBLE);
                } else if (cardDesign2.getSignature() && !signatureStore.hasSignatureFor(context, cardInfo.getCardId(), cardInfo.getSignatureId())) {
                    holder.activateMessage.setText(context.getResources().getString(R.string.this_card_requires__signature));
                    if (!signatureStore.hasSignatureFor(context, cardInfo.getCardId(), cardInfo.getSignatureId())) {
                        holder.activateText.setText(context.getResources().getString(R.string.add_signature));
                        holder.activateLayout.setVisibility(cardDesign2.getCardActive() ? View.VISIBLE : View.GONE);
                    } else {
                        holder.activateLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.activateLayout.setVisibility(View.GONE);
                }
            } else {
                ActionLink actionLink = actionInfo.getLinks().get(0);
                holder.activateMessage.setText(actionLink.getTitle());
                holder.activateText.setText(actionLink.getSubtitle());
                holder.activateLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.activateLayout.setVisibility(View.GONE);
        }
        // Attached whether or not the banner is visible; onCardDetailsClick decides the action
        // from the banner's current message text.
        holder.activateLayout.setOnClickListener((View view) -> onCardDetailsClick(holder, cardInfo, position, view));
        // A white card background, compared case-insensitively with "#ffffff", selects black
        // fallback body colors; any other background selects white.
        boolean cardBodyViewBgColorFlag = cardArrayList.get(position).getCardInfo().getCardBgColor().equalsIgnoreCase("#ffffff");
        try {
            // Public cards show a long date in timeStandard and "EEEE, MMMM dd, yyyy" in the
            // value; private cards show the time plus the time zone offset and a full date.
            // Formatting errors are logged and leave whatever was set before.
            if (!Boolean.parseBoolean(cardArrayList.get(position).getPrivateFlag())) {
                if (cardArrayList.get(position).getExpiryDate() != null && !cardArrayList.get(position).getExpiryDate().isEmpty()) {
                    String timeText = new DateUtils().formatIsoLongDate(cardArrayList.get(position).getExpiryDate());
                    holder.timeStandard.setText(timeText.toUpperCase());
                    dateText = new DateUtils().formatDateWithPattern(cardArrayList.get(position).getExpiryDate(), "EEEE, MMMM dd, yyyy");
                } else {
                    holder.timeStandard.setText("");
                }
            } else if (cardArrayList.get(position).getExpiryDate() != null && !cardArrayList.get(position).getExpiryDate().isEmpty()) {
                String timeText = new DateUtils().formatIsoTime(cardArrayList.get(position).getExpiryDate()) + " " + AppUtils.getTimeZoneOffset();
                holder.timeStandard.setText(timeText.toUpperCase());
                dateText = new DateUtils().formatIsoFullDate(cardArrayList.get(position).getExpiryDate());
            } else {
                holder.timeStandard.setText("");
            }
            holder.expirationDateValue.setText(dateText);
        } catch (Exception e) {
            Logger.logException(e);
        }

        // An explicit body color is parsed and forced fully opaque; otherwise the black or white
        // fallback from above is used and the alpha is left as it was.
        if (!AppUtils.isNullOrEmpty(cardArrayList.get(position).getCardInfo().getCardBodyViewBgColor())) {
            holder.additionalLayout.setBackgroundColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardBodyViewBgColor()));
            holder.additionalLayout.setAlpha(1);
        } else {
            holder.additionalLayout.setBackgroundColor(cardBodyViewBgColorFlag ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white));
        }
        if (!AppUtils.isNullOrEmpty(cardArrayList.get(position).getCardInfo().getCardBodyViewBgColor())) {
            holder.viewBackground.setBackgroundColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardBodyViewBgColor()));
            holder.viewBackground.setAlpha(1);
        } else {
            holder.viewBackground.setBackgroundColor(cardBodyViewBgColorFlag ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white));
        }

        // These parses are outside any try, so an unparseable background color throws out of
        // bindCard and initCardHolder's catch logs it, leaving the rest of the page unbound.
        holder.cardView.setCardBackgroundColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardBgColor()));
        holder.relativeParentViewPager.setBackgroundColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardBgColor()));
        String cardLabelColor = cardDesign2.getCardLabelColor();
        // Without a label color everything below is skipped: label colors, animations, status
        // label, code images, detail rows, nested pager and every remaining click handler.
        if (AppUtils.isNullOrEmpty(cardLabelColor)) {
            return;
        }
        int color = Color.parseColor(cardLabelColor);
        holder.cardTitle.setTextColor(color);
        holder.title.setTextColor(color);
        holder.currentTimer.setTextColor(color);
        holder.currentDate.setTextColor(color);
        holder.timerForBarcode.setTextColor(color);
        holder.dateForBarcode.setTextColor(color);
        holder.timeStandard.setTextColor(color);
        holder.expirationDateValue.setTextColor(color);
        holder.expirationLabel.setTextColor(color);
        holder.profileNameText.setTextColor(color);
        holder.detailsText.setTextColor(color);
        holder.arrowImage.setColorFilter(color);
        // The expiration label uses resources for the card's own language rather than the device
        // locale.
        String text = AppUtils.createLocaleResources(context, cardDesign2.getLanguage())
                .getString(R.string.expiration_text);
        holder.expirationLabel.setText(text);
        holder.tabLayout.setSelectedTabIndicatorColor(color);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        drawable.setStroke(1, color);
        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(color);

        boolean isCardAnimation = cardDesign2.getCardAnimation();
        boolean isAnimationEnabled =  isAnimationEnabled();
        holder.playHologramLayout.setVisibility(View.GONE);
        // Card and system animations on: glow plus running logo. Card animation off: logo hidden.
        // Card animation on but system animations off: logo in toggle mode, which stops it and
        // shows the play and enlarge controls instead.
        if (isCardAnimation && isAnimationEnabled) {
            showCardAnimation(holder, position, cardArrayList, false);
            playCardLogoAnimation(holder, position, cardArrayList, false);
        } else if (!isCardAnimation) {
            holder.imageAnimation.setVisibility(View.GONE);
        } else {
            playCardLogoAnimation(holder, position, cardArrayList, true);
        }

        holder.playHologramLayout.setOnClickListener((View view) -> onHologramPlayClick(holder, cardArrayList, position, view));
        holder.enlargeHologramLayout.setOnClickListener((View view) -> onHologramEnlargeClick(holder, cardArrayList, position, view));
        holder.imageAnimation.setOnClickListener((View view) -> onLogoClick(cardArrayList, position, holder, view));
        holder.hologramImage.setOnClickListener((View view) -> onHologramClick(cardArrayList, position, holder, view));

        bindDetailsToggle(holder, cardArrayList, position);
        bindCardLogo(holder, cardArrayList, position);
        // Posted so the line count is read after layout; autoSizeCardTitle and autoSizeTitle act
        // only from four lines up.
        holder.cardTitle.post(() -> autoSizeCardTitle(holder));
        holder.title.post(() -> autoSizeTitle(holder));
        // A disabled status object means the legacy status fields on CardInfo style the label; an
        // enabled one means the status object's own colors and text do.
        if (!cardArrayList.get(position).getCardInfo().getStatusObject().isEnabled()) {
            if (!AppUtils.isNullOrEmpty(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusBgColor()))) {
                holder.expiredCardLabel.setBackgroundColor(Color.parseColor(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusBgColor())));
            } else {
                holder.expiredCardLabel.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isNullOrEmpty(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusTextColor()))) {
                holder.expiredCardLabel.setTextColor(Color.parseColor(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusTextColor())));
            } else {
                holder.expiredCardLabel.setTextColor(context.getResources().getColor(android.R.color.black));
            }
            if (AppUtils.isNullOrEmpty(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText()))) {
                holder.expiredCardLabel.setVisibility(View.GONE);
            } else {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredCardLabel.setText(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText()));
                String statusText = String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText());

                // Matching status texts are enlarged by 7 sp: a 14 sp label becomes 21 sp after
                // pxToSp converts its current pixel size back to sp.
                if (statusText.equalsIgnoreCase(context.getString(R.string.deactivated)) ||
                        statusText.equalsIgnoreCase("SELF-ISSUED") ||
                        statusText.equalsIgnoreCase("NEW TEST")
                        || statusText.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {
                    TextView label = holder.expiredCardLabel;
                    label.setTextSize(AppUtils.pxToSp(label.getTextSize(), context) + 7f);
                }
            }
        } else {
            if (!AppUtils.isNullOrEmpty(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusObject().getBgColor()))) {
                holder.expiredCardLabel.setBackgroundColor(Color.parseColor(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusObject().getBgColor())));
            } else {
                holder.expiredCardLabel.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isNullOrEmpty(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusObject().getTextColor()))) {
                holder.expiredCardLabel.setTextColor(Color.parseColor(String.valueOf(cardArrayList.get(position).getCardInfo().getStatusObject().getTextColor())));
            } else {
                holder.expiredCardLabel.setTextColor(context.getResources().getColor(android.R.color.black));
            }
            if (AppUtils.isNullOrEmpty(cardArrayList.get(position).getCardInfo().getStatusObject().getText())) {
                holder.expiredCardLabel.setVisibility(View.GONE);
            } else {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredCardLabel.setText(cardArrayList.get(position).getCardInfo().getStatusObject().getText());
                String statusText = cardArrayList.get(position).getCardInfo().getStatusObject().getText();
                if (statusText.equalsIgnoreCase(context.getString(R.string.deactivated)) ||
                        statusText.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {
                    TextView label = holder.expiredCardLabel;
                    label.setTextSize(AppUtils.pxToSp(label.getTextSize(), context) + 7f);
                }
            }
        }
        // Activatable cards are SSO-forced cards without a valid stored token. The invalid
        // template drives the label, the first activation link fills the banner, the deactivated
        // icon replaces the clock, and both bars take the card tint.
        if (isActivatableCard(cardArrayList.get(position))) {
            SsoSettings requestRevocationInfo = cardInfo.getSsoSettings();
            InvalidSSOTemplate revocationSubtitle = requestRevocationInfo.getSsoCardDesign().getInvalidTemplate();
            // Reads index 0 of the activation list, so an activatable card needs at least one
            // activation link.
            ActionLink activationLink = requestRevocationInfo.getCardActivationInfo().get(0);
            cardDesign2.setModerationText(null);

            if (revocationSubtitle.getLabelText() != null && !revocationSubtitle.getLabelText().isEmpty()) {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredCardLabel.setText(revocationSubtitle.getLabelText());
                holder.expiredCardLabel.setTextColor(Color.parseColor(revocationSubtitle.getLabelTextColor()));
                holder.expiredCardLabel.setBackgroundColor(Color.parseColor(revocationSubtitle.getLabelBgColor()));
            } else {
                holder.expiredCardLabel.setVisibility(View.GONE);
            }
            holder.activateMessage.setText(activationLink.getTitle());
            holder.activateText.setText(activationLink.getSubtitle());
            holder.activateLayout.setVisibility(View.VISIBLE);
            holder.expiredIcon.setVisibility(View.VISIBLE);

            if (cardDesign2.getStatusObject().isEnabled()) {
                holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_deactivated);
            } else {
                holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_deactivated_disabled);
            }
            holder.expiredIcon.setContentDescription("Barcode Deactivated");

            holder.noExpiredCard.setVisibility(View.GONE);
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
            float cardTint = cardDesign2.getCardTint();
            holder.topBar.setAlpha(cardTint);
            holder.bottomBar.setAlpha(cardTint);
        } else if (!cardArrayList.get(position).getCardInfo().getCardActive()) {
            if (Boolean.parseBoolean(cardArrayList.get(position).getStatusFlag())) {
                holder.expiredIcon.setVisibility(View.VISIBLE);
                if (!cardArrayList.get(position).getCardInfo().getStatusObject().isEnabled() && !cardArrayList.get(position).getCardInfo().getStatusObject().getText().equalsIgnoreCase("Deactivated")) {
                    holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_expired);
                    holder.expiredIcon.setContentDescription("Barcode Expired");
                } else {
                    holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_deactivated);
                    holder.expiredIcon.setContentDescription("Barcode Deactivated");
                }
            } else {
                holder.expiredIcon.setVisibility(View.VISIBLE);
                if (cardArrayList.get(position).getCardInfo().getStatusObject().isEnabled()) {
                    holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_deactivated);
                } else {
                    holder.expiredIcon.setBackgroundResource(R.drawable.ic_barcode_deactivated_disabled);
                }
                holder.expiredIcon.setContentDescription("Barcode Deactivated");
            }
            holder.noExpiredCard.setVisibility(View.GONE);
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
            holder.topBar.setAlpha(cardArrayList.get(position).getCardInfo().getCardTint());
            holder.bottomBar.setAlpha(cardArrayList.get(position).getCardInfo().getCardTint());
        } else if (!cardArrayList.get(position).getCodeType().equalsIgnoreCase("qrcode") &&
                !cardArrayList.get(position).getCodeType().equalsIgnoreCase("aztec")
                || AppUtils.isNullOrEmpty(getBarcodeId(position, cardArrayList))) {
            holder.barcodeImage.setVisibility(View.VISIBLE);
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
            holder.currentTimer.setVisibility(View.VISIBLE);
            holder.currentDate.setVisibility(View.VISIBLE);
            new DateUtils().startClock(context, holder.currentTimer);
            holder.currentDate.setText(new DateUtils().currentShortDate());
            String barcodeId = getBarcodeId(position, cardArrayList);
            if (!AppUtils.isNullOrEmpty(barcodeId)) {
                try {
                    String codeType = cardArrayList.get(position).getCodeType();
                    BarcodeRenderer renderer = BarcodeRenderer.INSTANCE;
                    // Encoded synchronously on the main thread at level M; any failure falls back
                    // to the card image with a placeholder and is logged.
                    Bitmap bitmap = renderer.encode(barcodeId, renderer.parseFormat(codeType), ErrorCorrectionLevel.M);
                    holder.barcodeImage.setImageBitmap(bitmap);
                    holder.barcodeFullImage.setImageBitmap(bitmap);
                    if ("pdf417".equalsIgnoreCase(codeType)) {
                        holder.barcodeImage.setPadding(0, 0, 0, 0);
                    }
                } catch (Exception e) {
                    AppUtils2.INSTANCE.loadImageWithPlaceholder(holder.barcodeImage, cardArrayList.get(position).getCardImageUrl(), R.drawable.ic_card_placeholder);
                    Logger.tag("DashboardCardAdapter").warn(e);
                }
                // The barcode shows only when no footer image applies; with a footer image,
                // bindFooterLogo below hides the code and shows the footer instead.
                setBarcodeVisibility(holder, !isBarcodeDisplayable(cardArrayList.get(position)));
            } else {
                setBarcodeVisibility(holder, false);
            }
            bindFooterLogo(holder, cardArrayList.get(position), position);
        } else {
            if (!cardArrayList.get(position).getCardInfo().getCardActive()) {
                holder.timerForBarcode.setVisibility(View.GONE);
                holder.dateForBarcode.setVisibility(View.GONE);
            }
            holder.qrcodeImage.setVisibility(View.VISIBLE);
            holder.currentTimer.setVisibility(View.GONE);
            holder.currentDate.setVisibility(View.GONE);
            new DateUtils().startClock(context, holder.timerForBarcode);
            holder.activateText.setVisibility(View.VISIBLE);
            holder.dateForBarcode.setText(new DateUtils().currentShortDate());
            if (!isBarcodeDisplayable(cardArrayList.get(position))) {
                holder.qrcodeImage.setVisibility(View.VISIBLE);
                holder.barcodeImage.setVisibility(View.GONE);
                holder.barcodePlaceholder.setVisibility(View.GONE);
            } else {
                bindFooterLogo(holder, cardArrayList.get(position), position);
            }
            startQrRefresh(cardArrayList, position, holder, false);
        }

        // Besides the rows, this sets thumbUrl, thumbnailFlag and the holder's barcode text as
        // side effects; the two flag holders are discarded.
        ArrayList<FieldRow> factoryEntries = buildDetailRows(holder, position, new BooleanHolder(), new BooleanHolder(), cardArrayList);
        // Copied now because the next page's binding overwrites thumbUrl before the posted load
        // runs.
        final String thumbCode = this.thumbUrl;
        final String cardIdentifier = cardArrayList.get(position).getCardId();
        holder.profileImage.post(() -> loadCardImage(thumbCode, holder, cardIdentifier));
        // Equals active || !activatable: active cards pass, and inactive cards pass only when they
        // are not waiting for SSO activation.
        boolean flag = cardArrayList.get(position).getCardInfo().getCardActive() ?
                cardArrayList.get(position).getCardInfo().getCardActive() :
                !isActivatableCard(cardArrayList.get(position));
        try {
            holder.additionalInfoList.setHasFixedSize(false);
            // Rebuilt for every page from currentDetails, which updateCurrentDetails must have set
            // for this page first.
            this.auxDetails = new ArrayList<>();
            for (FormField formFieldsModel : this.currentDetails) {
                if (formFieldsModel.getKey() != null && (formFieldsModel.getKey().contains("aux") || formFieldsModel.getKey().contains("back"))
                        && (formFieldsModel.getLabel() != null || formFieldsModel.getValue() != null)) {
                    this.auxDetails.add(formFieldsModel);
                }
            }

            boolean isActive = cardArrayList.get(position).getCardInfo().getCardActive();
            boolean hasMedia = cardInfo.getMediaGroup() != null;
            holder.tabLayout.setVisibility(View.GONE);
            holder.additionalLayout.setVisibility(View.GONE);
            holder.detailsLayout.setVisibility(View.GONE);
            // The details section shows only for non-archived active cards with aux or back fields
            // or media.
            if (!isArchived && isActive && (!this.auxDetails.isEmpty() || hasMedia)) {
                holder.additionalLayout.setVisibility(View.VISIBLE);
                holder.detailsLayout.setVisibility(View.VISIBLE);
                AppUtils2.INSTANCE.setAccessibilityText(holder.detailsLayout, context.getString(R.string.additional_card_details), context.getString(R.string.button));
            }

            if (!this.auxDetails.isEmpty()) {
                CardFieldAdapter cardFieldAdapter = new CardFieldAdapter(context, this.auxDetails, cardInfo, cardDesign2.getCardBodyViewLabelColor());
                holder.additionalInfoList.setAdapter(cardFieldAdapter);
                holder.additionalInfoList.setLayoutManager(new LinearLayoutManager(context));
            }
            if (hasMedia) {
                bindMediaGrid(holder, cardInfo.getMediaGroup());
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }

        final ArrayList<FieldRow> rowList = factoryEntries;
        final Card fullInfo = cardArrayList.get(position);
        final boolean isExpired = Boolean.parseBoolean(fullInfo.getStatusFlag());
        final CardInfo cardDesign3 = fullInfo.getCardInfo();
        final String cardId3 = fullInfo.getCardId();
        final String cardType = fullInfo.getCardType();
        final boolean isPrivate = Boolean.parseBoolean(fullInfo.getPrivateFlag());
        final String expiryDate = fullInfo.getExpiryDate();
        final String expiryLabel = fullInfo.getExpiryLabel();
        final String expiryTime = fullInfo.getExpiryTime();
        final String moderationText = cardDesign3.getModerationText();
        final String labelColor = cardDesign3.getCardLabelColor();
        final String moderationBgColor = String.valueOf(cardDesign3.getModerationBgColor());
        final String moderationTextColor = String.valueOf(cardDesign3.getModerationLabelColor());
        final String cardBgColor = cardDesign3.getCardBgColor();
        // The adapter passes itself twice as listener, so loaded cards and selected media come
        // back to onCardsLoaded and onFileSelected.
        final CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(
                context, cards, rowList,
                fullInfo, cardId3, cardType, isExpired, fullInfo.getShowExpiration(),
                expiryDate, expiryLabel, expiryTime,
                cardBodyViewBgColorFlag,
                flag, isPrivate, thumbnailFlag,
                moderationText,
                labelColor, moderationBgColor, moderationTextColor, cardBgColor,
                holder, position,
                cardDesign3.getSignature(), carousel, this, this,
                cardDesign3.getStatusObject().isEnabled(),
                cardDesign3.getCardTint(),
                cardDesign3.getCardBodyViewBgColor(),
                cardDesign3.getCardBodyViewLabelColor(), cardActions);

        // A copy is handed in so the nested adapter does not share the list held by rowList.
        cardPagerAdapter.updateCards(new ArrayList<>(rowList));

        holder.viewPager.setAdapter(cardPagerAdapter);

        // On API 29 and above a dark theme turns the floating button icons black.
        if (Build.VERSION.SDK_INT >= 29) {
            if (AppUtils.isDarkTheme(context)) {
                holder.fabHelp.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.fabCardInfo.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.fabSendData.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.fabEdit.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            }
        }

        this.popupState = 0;
        // Details always start collapsed; detailsLayout keeps the visibility chosen above so the
        // toggle can open them.
        holder.additionalLayout.setVisibility(View.GONE);
        holder.detailsLayout.setOnClickListener((View view) -> toggleCardDetails(holder, cardArrayList, position, view));
        holder.cardView.setOnClickListener((View view) -> navigateToCard(position, view));

        // && binds tighter than ||: archived or inactive cards are single-tab, and so is an active
        // card with one row and no aux fields. The flag hides the details toggle when the code
        // overlay opens and closes.
        final boolean isSingleTab = Boolean.parseBoolean(cardArrayList.get(position).getStatusFlag())
                || !cardArrayList.get(position).getCardInfo().getCardActive()
                || rowList.size() == 1 && this.auxDetails.isEmpty();

        holder.qrcodeImage.setOnClickListener((View view) -> onQrImageClick(position, holder, cardArrayList, isSingleTab, view));
        holder.bottomBar.setOnClickListener((View view) -> onBarcodeClick(cardArrayList, position, holder, isSingleTab, view));
        AppUtils2.INSTANCE.setAccessibilityText(holder.barcodeImage, context.getString(R.string.barcode), context.getString(R.string.button_image));
        AppUtils2.INSTANCE.setAccessibilityText(holder.qrcodeImage, context.getString(R.string.qr_code), context.getString(R.string.button_image));
        holder.barcodeImage.setOnClickListener((View view) -> onBarcodeImageClick(position, holder, cardArrayList, isSingleTab, view));
        holder.digitalSignatureImage.setOnClickListener((View view) -> onSignatureImageClick(holder, view));
        holder.dialogPhoto.setOnClickListener((View view) -> onDialogPhotoClick(holder, view));
        // The help row shows when the invitation has any non-empty title, subtitle or footer.
        if (cardArrayList.get(position).getInvitationInfo() != null && (!AppUtils.isNullOrEmpty(cardArrayList.get(position).getInvitationInfo().getTitle()) ||
                !AppUtils.isNullOrEmpty(cardArrayList.get(position).getInvitationInfo().getSubtitle()) ||
                !AppUtils.isNullOrEmpty(cardArrayList.get(position).getInvitationInfo().getFooter()))) {
            holder.tableGetHelp.setVisibility(View.VISIBLE);
        } else {
            holder.tableGetHelp.setVisibility(View.GONE);
        }
        holder.helpLayout.setVisibility(View.GONE);
        holder.tableCardInfo.setOnClickListener((View view) -> onCardInfoClick(cardArrayList, position, view));
        holder.tableEditCard.setOnClickListener((View view) -> onEditCardClick(cardArrayList, position, view));
        holder.tableGetHelp.setOnClickListener((View view) -> onGetHelpClick(cardArrayList, position, view));
        holder.tableGiveFeedback.setOnClickListener((View view) -> onGiveFeedbackClick(cardArrayList, position, view));
        holder.tableTermsOfUse.setOnClickListener((View view) -> onTermsClick(cardArrayList, position, view));
        holder.tableDeleteCard.setOnClickListener((View view) -> onDeleteCardClick(cardArrayList, position, view));
        holder.tableSendData.setOnClickListener((View view) -> onSendDataClick(cardArrayList, position, view));
        holder.fabCardInfo.setOnClickListener((View view) -> onCardInfoMenuClick(cardArrayList, position, view));
        AppUtils2.INSTANCE.setAccessibilityText(holder.fabMore, this.context.getResources().getString(R.string.more_menu), this.context.getResources().getString(R.string.button));
        holder.fabMore.setOnClickListener((View view) -> onMoreMenuClick(position, cardArrayList, holder, view));
        holder.fabEdit.setOnClickListener((View view) -> onEditMenuClick(cardArrayList, position, view));
        holder.fabHelp.setOnClickListener((View view) -> onHelpMenuClick(cardArrayList, position, view));
        holder.fabSendData.setOnClickListener((View view) -> onSendDataMenuClick(cardArrayList, position, view));

        try {
            // Status styling applies only to SSO cards whose stored token is not among all stored
            // SSO tokens; lookup failures are logged.
            if (cardArrayList.get(position).getSsoSettings() != null && !cardRepository.getAllSsoTokens().contains(cardRepository.getTokenByIid(cardArrayList.get(position).getIid()))) {
                applyCardStatusStyle(holder.cardTitle, holder.title, holder.tabLayout, holder.viewPager,
                        holder.viewObject,
                        holder.imageAnimation,
                        holder.hologramImage,
                        cardArrayList.get(position));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private ArrayList<FieldRow> buildDetailRows(CardViewHolder holder, int position, BooleanHolder hasPrimaryRow,
                                                BooleanHolder hasAuxRow, ArrayList<Card> cardArrayList) {
        String[] primaryTexts = new String[8];
        String[] auxTexts = new String[8];
        String[] backTexts = new String[8];
        FieldDisplayInfo[] primaryInfos = new FieldDisplayInfo[8];
        FieldDisplayInfo[] auxInfos = new FieldDisplayInfo[8];
        FieldDisplayInfo[] backInfos = new FieldDisplayInfo[8];
        ArrayList<FieldRow> rows = new ArrayList<>();
        new ArrayList<>().clear();
        rows.clear();
        boolean hasPrimary = false;
        boolean hasAux = false;
        boolean hasBack = false;
        // Primary slots: 0 holds the thumb URL, 1 the primary-1 value, and sec-1 to sec-3 take
        // labels at 2, 4, 6 with values at 3, 5, 7. Aux and back keys 1 to 4 use label slots 0, 2,
        // 4, 6. A repeated key overwrites the earlier field's slots.
        Card card = cardArrayList.get(position);

        // Each field key owns fixed slots: labels in even slots, values in the following odd slot.
        for (int i = 0; i < card.getFormFields().size(); i++) {
            FormField field = card.getFormFields().get(i);
            String key = field.getKey();
            if (key == null) {
                continue;
            }
            switch (key) {
                case "primary-1":
                    fillValueSlot(field, primaryTexts, primaryInfos, 1, true);
                    hasPrimary = true;
                    break;
                case "back-1":
                    // Aux and back rows are produced only for non-archived active cards, but their
                    // slots are filled either way.
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasBack = true;
                    }
                    fillLabeledSlot(field, backTexts, backInfos, 0, true);
                    break;
                case "back-2":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasBack = true;
                    }
                    fillLabeledSlot(field, backTexts, backInfos, 2, true);
                    break;
                case "back-3":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasBack = true;
                    }
                    fillLabeledSlot(field, backTexts, backInfos, 4, true);
                    break;
                case "back-4":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasBack = true;
                    }
                    fillLabeledSlot(field, backTexts, backInfos, 6, true);
                    break;
                case "aux-1":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasAux = true;
                    }
                    fillLabeledSlot(field, auxTexts, auxInfos, 0, false);
                    break;
                case "aux-2":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasAux = true;
                    }
                    fillLabeledSlot(field, auxTexts, auxInfos, 2, false);
                    break;
                case "aux-3":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasAux = true;
                    }
                    fillLabeledSlot(field, auxTexts, auxInfos, 4, false);
                    break;
                case "aux-4":
                    if (!Boolean.parseBoolean(card.getStatusFlag()) && card.getCardInfo().getCardActive()) {
                        hasAux = true;
                    }
                    fillLabeledSlot(field, auxTexts, auxInfos, 6, false);
                    break;
                case "sec-1":
                    fillLabeledSlot(field, primaryTexts, primaryInfos, 2, true);
                    hasPrimary = true;
                    break;
                case "sec-2":
                    fillLabeledSlot(field, primaryTexts, primaryInfos, 4, true);
                    hasPrimary = true;
                    break;
                case "sec-3":
                    // sec-3 and every aux key format dates without logging failures; the raw value
                    // still replaces the text.
                    fillLabeledSlot(field, primaryTexts, primaryInfos, 6, false);
                    hasPrimary = true;
                    break;
                case "thumb":
                    primaryTexts[0] = field.getValue();
                    this.thumbUrl = field.getValue();
                    thumbnailFlag = field.getFlag();
                    primaryInfos[0] = field.getDisplayInfo();
                    hasPrimary = true;
                    break;
                case "barcode-id":
                    // The holder's text is replaced, not appended, so the last barcode-id field
                    // wins; the overlay shows this text as the barcode value.
                    holder.barcodeValueBuilder.setLength(0);
                    holder.barcodeValueBuilder.append(field.getValue());
                    break;
                default:
                    break;
            }
        }
        // Row order is primary, aux, back, media, and the nested pager shows pages in this order.
        if (hasPrimary) {
            FieldRow row = new FieldRow();
            row.thumbUrl = primaryTexts[0];
            row.primaryValue = primaryTexts[1];
            row.firstLabel = primaryTexts[2];
            row.firstDisplay = primaryInfos[2];
            row.firstValue = primaryTexts[3];
            row.secondLabel = primaryTexts[4];
            row.secondDisplay = primaryInfos[4];
            row.secondValue = primaryTexts[5];
            row.thirdLabel = primaryTexts[6];
            row.thirdDisplay = primaryInfos[6];
            row.thirdValue = primaryTexts[7];
            rows.add(row);
        }
        if (hasAux) {
            rows.add(buildLabeledRow(auxTexts, auxInfos));
        }
        if (hasBack) {
            rows.add(buildLabeledRow(backTexts, backInfos));
        }
        // Media becomes its own row only for non-archived active cards with at least one item.
        if (!Boolean.valueOf(card.getStatusFlag()) && card.getCardInfo().getCardActive() && card.getMediaGroup() != null
                && card.getMediaGroup().getItems().size() != 0) {
            FieldRow row = new FieldRow();
            row.mediaItems = card.getMediaGroup().getItems();
            rows.add(row);
        }
        // Results go out through the caller's holders.
        hasAuxRow.set(hasAux);
        hasPrimaryRow.set(hasPrimary);
        return rows;
    }

    /**
     * Maps four label/value pairs in order: slots 0/1, 2/3, 4/5 and 6/7 become first to fourth
     * label and value, with display info taken from each label slot.
     */
    private FieldRow buildLabeledRow(String[] texts, FieldDisplayInfo[] infos) {
        FieldRow row = new FieldRow();
        row.firstLabel = texts[0];
        row.firstDisplay = infos[0];
        row.firstValue = texts[1];
        row.secondLabel = texts[2];
        row.secondDisplay = infos[2];
        row.secondValue = texts[3];
        row.thirdLabel = texts[4];
        row.thirdDisplay = infos[4];
        row.thirdValue = texts[5];
        row.fourthLabel = texts[6];
        row.fourthDisplay = infos[6];
        row.fourthValue = texts[7];
        return row;
    }

    /**
     * The label goes in labelSlot and the value in the next slot: back-3 with labelSlot 4 fills
     * slots 4 and 5, which buildLabeledRow turns into thirdLabel and thirdValue.
     */
    private void fillLabeledSlot(FormField field, String[] texts, FieldDisplayInfo[] infos, int labelSlot,
                                 boolean logErrors) {
        texts[labelSlot] = field.getLabel();
        infos[labelSlot] = field.getDisplayInfo();
        fillValueSlot(field, texts, infos, labelSlot + 1, logErrors);
    }

    // Date fields are formatted; on a formatting error the raw value is kept.
    private void fillValueSlot(FormField field, String[] texts, FieldDisplayInfo[] infos, int slot,
                               boolean logErrors) {
        // The type is compared case-insensitively; display info is set before formatting, so it
        // survives a formatting failure.
        if (field.getType().equalsIgnoreCase("date")) {
            try {
                infos[slot] = field.getDisplayInfo();
                texts[slot] = new DateUtils().formatUtcTimestamp(field.getValue(), field.getFormat());
            } catch (Exception e) {
                texts[slot] = field.getValue();
                if (logErrors) {
                    Logger.logException(e);
                }
            }
            return;
        }
        texts[slot] = field.getValue();
        infos[slot] = field.getDisplayInfo();
    }

    /**
     * Reads the animator duration scale; 0 means animations are off. A missing setting is logged
     * and counts as enabled. Several hologram paths act only when this returns false.
     */
    private boolean isAnimationEnabled() {
        boolean animationEnabled = true;
        try {
            float animationScale = Settings.System.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
            if (animationScale == 0.0f) {
                animationEnabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.logException(e);
        }
        return animationEnabled;
    }

    /**
     * Synchronized so two instantiations cannot interleave their updates to the three tracking
     * collections.
     */
    @SuppressLint("ClickableViewAccessibility")
    private synchronized void initCardHolder(CardViewHolder holder, int position, ArrayList<Card> cardArrayList) {
        // Registered before binding so loops started by bindCard pass their liveHolders check on
        // the first tick; a re-created page replaces the older holder for the same card id.
        holderByCardId.put(cardArrayList.get(position).getCardId(), holder);
        liveHolders.add(holder);
        animationPending.put(cardArrayList.get(position).getCardId(), Boolean.FALSE);

        holder.imageAnimation.setContentDescription(context.getString(R.string.card_hologram));
        // Errors here are swallowed without logging, so the date visibility keeps its layout
        // default.
        try {
            if (isBarcodeDisplayable(cardArrayList.get(position))) {
                holder.dateForBarcode.setVisibility(View.GONE);
            } else {
                holder.dateForBarcode.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        // The count comes from preferences each time: "0" and "1" pick their own sentences, and
        // any other value such as 3 builds "you_have 3 card_invitations_count." from the two
        // strings.
        invitationCount = "" + preferenceStore.getInt2(context, "NEW_CARD_INVITATION_COUNT");
        if (invitationCount.equalsIgnoreCase("0")) {
            holder.lanleRiaCount.setText(context.getResources().getString(R.string.you_have_no_pending_card_invitations));
        } else if (invitationCount.equalsIgnoreCase("1")) {
            holder.lanleRiaCount.setText(context.getResources().getString(R.string.you_have_pending_card_invitation));
        } else {
            holder.lanleRiaCount.setText(context.getResources().getString(R.string.you_have)
                    + " " + invitationCount + " " + context.getResources().getString(R.string.card_invitations_count) + ".");
        }
        try {
            if (!compact) {
                holder.cardScrollView.setVerticalScrollBarEnabled(false);
            }
            if (!compact) {
                // Only a position of at least 1 equal to the list size swaps the scroll view for
                // the no-card layout, which is 480 dp tall on large and extra-large screens.
                if (position >= 1 && position == cardArrayList.size()) {
                    holder.cardScrollView.setVisibility(View.GONE);
                    holder.noAddedCardLayout.setVisibility(View.VISIBLE);
                    int screenSizeNumber = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                    if (screenSizeNumber == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSizeNumber == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        holder.noAddedCardLayout.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.dp_480);
                    }
                } else {
                    holder.cardScrollView.setVisibility(View.VISIBLE);
                    holder.noAddedCardLayout.setVisibility(View.GONE);
                }
            }
            holder.cardDetailMenu.setVisibility(View.VISIBLE);
            // Cards without a card code, and cards whose status flag is "true" in any case, lose
            // the delete, terms and feedback rows.
            if (AppUtils.isNullOrEmpty(cardArrayList.get(position).getCardCode()) && !Boolean.getBoolean(cardArrayList.get(position).getStatusFlag())) {
                holder.tableDeleteCard.setVisibility(View.GONE);
                holder.tableTermsOfUse.setVisibility(View.GONE);
                holder.tableGiveFeedback.setVisibility(View.GONE);
            } else if (cardArrayList.get(position).getStatusFlag().equalsIgnoreCase("true")) {
                holder.tableDeleteCard.setVisibility(View.GONE);
                holder.tableTermsOfUse.setVisibility(View.GONE);
                holder.tableGiveFeedback.setVisibility(View.GONE);
            }
            // Binding is skipped only for a card with no invitation info at position 1 or later
            // equal to the list size; every other page is fully bound.
            if (!hasNoInvitationInfo(cardArrayList.get(position)) || position < 1 || position != cardArrayList.size()) {
                updateCurrentDetails(position, cardArrayList);
                bindCard(holder, position, cardArrayList);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Posted so the pager has been measured before its height is copied.
        holder.viewPager.post(() -> syncPagerHeight(holder));
    }

    /**
     * True for a non-archived active card whose footer image is non-empty; in that case the footer
     * replaces the code on the page. A footer value that is not a String fails the cast.
     */
    private boolean isBarcodeDisplayable(Card card) {
        return !Boolean.parseBoolean(card.getStatusFlag())
                && card.getCardInfo().getCardActive()
                && !AppUtils.isNullOrEmpty((String) card.getCardInfo().getCardFooterImage());
    }

    /**
     * Must run before bindCard, which filters these fields into auxDetails.
     */
    private void updateCurrentDetails(int position, ArrayList<Card> cardArrayList) {
        this.currentDetails = cardArrayList.get(position).getFormFields();
    }

    private void updateCardBackground(CardViewHolder holder, int position, ArrayList<Card> cardArrayList) {
        holder.expirationLayout.setBackgroundColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardBgColor()));
        if (!compact) {
            updateCardLayout(holder, cardArrayList, position);
        }
    }

    /**
     * True when the card is null, has no invitation info, or has a null title, footer and
     * subtitle; any single non-null text makes it false.
     */
    private boolean hasNoInvitationInfo(Card card) {
        return !(card != null && card.getInvitationInfo() != null && (card.getInvitationInfo().getTitle() != null && card.getInvitationInfo().getFooter() != null && card.getInvitationInfo().getSubtitle() != null || card.getInvitationInfo().getTitle() != null || card.getInvitationInfo().getFooter() != null || card.getInvitationInfo().getSubtitle() != null));
    }

    /**
     * Shows the bitmap in the signature slot: the panel takes the pager's current height, the
     * signature label replaces the expiration label, the pager is hidden, and the close button
     * turns black on white at the top end.
     */
    private void showBarcodeBitmap(CardViewHolder holder, Bitmap bitmap) {
        ViewGroup.LayoutParams params = holder.profileSignatureLayout.getLayoutParams();
        params.height = holder.viewPager.getHeight();
        holder.profileSignatureLayout.setLayoutParams(params);
        holder.expirationLabelLayout.setVisibility(View.GONE);
        holder.dialogPhoto.setVisibility(View.GONE);
        holder.signatureLabelLayout.setVisibility(View.VISIBLE);
        holder.digitalSignatureImage.setImageBitmap(bitmap);
        holder.expirationLayout.setVisibility(View.VISIBLE);
        holder.viewBackground.setVisibility(View.VISIBLE);
        holder.viewPagerLayout.setVisibility(View.GONE);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(0f);
        drawable.setStroke(1, context.getColor(R.color.non_invertible_black_color));
        drawable.setColor(context.getColor(R.color.white_non_invert));
        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(context.getColor(R.color.non_invertible_black_color));

        RelativeLayout.LayoutParams closeParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeParams.setMargins(0, 2, 0, 0);
        holder.closeButton.setLayoutParams(closeParams);
        holder.closeButton.setRotation(0);
    }

    /**
     * Called on the default image path. A page counts as empty when thumbUrl, which belongs to the
     * last bound page, is empty, the card has no expiry and is not archived; an empty page shows
     * the pager, any other shows the expiration panel.
     */
    private void updateCardLayout(CardViewHolder holder, ArrayList<Card> cardArrayList, int position) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(View.GONE);
        holder.dialogPhoto.setVisibility(View.GONE);
        Card fullCardInfo = cardArrayList.get(position);
        boolean isArchived = Boolean.parseBoolean(fullCardInfo.getStatusFlag());
        boolean hasNoExpiry = AppUtils.isNullOrEmpty(fullCardInfo.getExpiryDate());
        boolean hasNoThumbnail = AppUtils.isNullOrEmpty(this.thumbUrl);
        boolean isEffectivelyEmpty = hasNoThumbnail && hasNoExpiry && !isArchived;
        holder.expirationLayout.setVisibility(isEffectivelyEmpty ? View.GONE : View.VISIBLE);
        holder.viewBackground.setVisibility(isEffectivelyEmpty ? View.GONE : View.VISIBLE);
        holder.viewPagerLayout.setVisibility(isEffectivelyEmpty ? View.VISIBLE : View.GONE);
    }

    private void onCardDetailsClick(CardViewHolder holder, Card card, int position, View view) {
        // Checks run in this order and the first match wins. The literals are fixed English text,
        // and only the signature check uses a string resource. Only text equal to the signature
        // prompt takes the signature branch.
        String actionType = holder.activateMessage.getText().toString();
        try {
            // The "Sync My Cards" text check runs before any card state is looked at, so that text
            // always refreshes the dashboard.
            if ("Sync My Cards".equalsIgnoreCase(actionType)) {
                refreshDashboard();
            } else if (isActivatableCard(card)) {
                activateCard(card, position);
            } else if (isDevicesCard(card)) {
                openMyDevices();
            } else if (context.getString(R.string.this_card_requires__signature).equals(actionType)) {
                openSignatureRequest(card);
            } else if ("Activate your card".equalsIgnoreCase(actionType) || "Card is deactivated".equalsIgnoreCase(actionType)) {
                openFirstLink(card);
            } else {
                openCardLink(card);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * True only for a card with forceSso TRUE whose token is missing, absent from the stored set
     * or expired; a card without forced SSO, and any lookup error, gives false.
     */
    private boolean isActivatableCard(Card card) {
        try {
            SsoSettings ssoSettings = card.getSsoSettings();
            if (ssoSettings != null && Boolean.TRUE.equals(ssoSettings.getForceSso())) {
                String token = cardRepository.getTokenByIid(card.getIid());
                if (token != null && cardRepository.getAllSsoTokens().contains(token)
                        && !new JwtUtils().isTokenExpired(token)) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.tag("DashboardCardAdapter").error(e);
            return false;
        }
    }

    /**
     * True for an inactive card whose first action link URL contains "devices"; missing design,
     * action info or links give false.
     */
    private boolean isDevicesCard(Card card) {
        if (card == null || card.getCardInfo() == null) {
            return false;
        }

        CardInfo cardDesign = card.getCardInfo();
        CardActionInfo actionInfo = cardDesign.getActionInfo();

        if (actionInfo == null || actionInfo.getLinks() == null) {
            return false;
        }

        List<ActionLink> links = actionInfo.getLinks();

        return !cardDesign.getCardActive()
                && !links.isEmpty()
                && links.get(0).getUrl() != null
                && links.get(0).getUrl().contains("devices");
    }

    private void openMyDevices() {
        try {
            AppUtils.replaceFragment(new MyDevicesFragment(), (FragmentActivity) context, "MyDevices");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The card id is placed in the shared AppState, with connected set to true, before the
     * signature fragment opens with an empty Bundle.
     */
    private void openSignatureRequest(Card card) {
        AppState appState = AppState.getSharedInstance();
        appState.setConnected(true);
        appState.setMessage(card.getCardId());
        Bundle args = new Bundle();
        AppUtils.showCardFragment(new CreateCardAddSignatureFieldFragment(),
                (FragmentActivity) context, DashboardNativeActivity.class.getName(), args,
                0, null, card, card.getCardName(), false, false);
    }

    private void openFirstLink(Card card) {
        // The first link's URL is opened exactly as stored, with no scheme added, unlike
        // openCardLink.
        List<ActionLink> links = card.getCardInfo().getActionInfo().getLinks();
        if (links == null || links.isEmpty()) {
            return;
        }

        String url = links.get(0).getUrl();
        AppUtils.openUrlOrStore(context, url);
    }

    private void openCardLink(Card card) {
        try {
            CardActionInfo actionInfo = card.getCardInfo().getActionInfo();
            if (actionInfo == null) return;

            List<ActionLink> links = actionInfo.getLinks();
            if (links != null && !links.isEmpty()) {
                String url = links.get(0).getUrl();
                if (url != null && !url.isEmpty()) {
                    String fullUrl = !url.startsWith("http://") && !url.startsWith("https://")
                            ? "http://" + url
                            : url;
                    AppUtils.openUrlOrStore(activity, fullUrl);
                    return;
                }
            }

            List<ActionText> textItems = actionInfo.getTextItems();
            if (textItems != null && !textItems.isEmpty()) {
                String textUrl = textItems.get(0).getUrl();

                if (textUrl != null && textUrl.contains("upload-photo")) {
                    String decodedUrl;
                    try {
                        decodedUrl = URLDecoder.decode(textUrl, "UTF-8");
                    } catch (Exception e) {
                        Logger.logException(e);
                        decodedUrl = textUrl;
                    }

                    String appScheme = context.getResources()
                            .getString(R.string.app_type_for_deep_link) + "://";

                    if (!textUrl.toLowerCase().startsWith(appScheme.toLowerCase())) {
                        decodedUrl = decodedUrl.replace("walletid://", appScheme);
                    }

                    AppUtils.openUrlOrStore(activity, decodedUrl);
                } else {
                    cardActions.showCard(card);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Both backgrounds must be AnimationDrawables, which the holder constructor sets from
     * animation_list; bad input or missing drawables log and return. The state change runs on the
     * UI thread of the view's own activity.
     */
    private void playCardLogoAnimation(CardViewHolder holder, int position,
                                       ArrayList<Card> cardArrayList, boolean toggle) {
        try {
            if (holder == null || cardArrayList == null || cardArrayList.isEmpty()
                    || position < 0 || position >= cardArrayList.size()) {
                Logger.tag("DashboardCardAdapter").info("Invalid ViewHolder or cardArrayList");
                return;
            }

            Card cardInfo = cardArrayList.get(position);
            CardInfo cardDesign = cardInfo.getCardInfo();
            if (cardDesign == null) {
                Logger.tag("DashboardCardAdapter").info("Card design is null for card at position %d", position);
                return;
            }

            AnimationDrawable animation = (AnimationDrawable) holder.imageAnimation.getBackground();
            AnimationDrawable hologramAnimation = (AnimationDrawable) holder.hologramImage.getBackground();

            if (animation == null || hologramAnimation == null) {
                Logger.tag("DashboardCardAdapter").info("AnimationDrawable is null for card at position %d", position);
                return;
            }

            Context context = holder.imageAnimation.getContext();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        applyAnimationState(toggle, holder, animation, hologramAnimation, cardDesign, cardInfo));
            } else {
                Logger.error("Context is not an instance of Activity");
            }
        } catch (Exception e) {
            Logger.logError(e, "Exception in callCardLogoFrameAnimation");
        }
    }

    private void applyAnimationState(boolean toggle, CardViewHolder holder,
                                     AnimationDrawable animation, AnimationDrawable hologramAnimation,
                                     CardInfo cardDesign, Card cardInfo) {
        // Toggle mode always stops both animations and shows the play and enlarge controls when
        // the card has animation enabled.
        if (toggle) {
            stopLogoAnimations(holder, animation, hologramAnimation);
            updateStatusVisibility(holder, cardDesign);
        } else {
            // isInactiveCard is true for archived or inactive cards; only active, non-archived,
            // non-activatable cards run the animations.
            boolean isInactiveCard = !(!Boolean.parseBoolean(cardInfo.getStatusFlag()) && cardDesign.getCardActive());
            if (!isInactiveCard && !isActivatableCard(cardInfo)) {
                startLogoAnimations(holder, animation, hologramAnimation);
            } else {
                stopLogoAnimations(holder, animation, hologramAnimation);
            }
        }
    }

    private void startLogoAnimations(CardViewHolder holder, AnimationDrawable animation,
                                     AnimationDrawable hologramAnimation) {
        holder.imageAnimation.setVisibility(View.VISIBLE);
        animation.start();
        holder.hologramImage.setVisibility(View.VISIBLE);
        hologramAnimation.start();
    }

    private void stopLogoAnimations(CardViewHolder holder, AnimationDrawable animation,
                                    AnimationDrawable hologramAnimation) {
        holder.imageAnimation.setVisibility(View.GONE);
        animation.stop();
        holder.hologramImage.setVisibility(View.GONE);
        hologramAnimation.stop();
        // The play and enlarge controls are hidden too, so stopping fully leaves no way to replay
        // from this page until toggle mode shows them again.
        holder.playHologramLayout.setVisibility(View.GONE);
        holder.enlargeHologramLayout.setVisibility(View.GONE);
    }

    private void updateStatusVisibility(CardViewHolder holder, CardInfo cardDesign) {
        int visibility = cardDesign.getCardAnimation() ? View.VISIBLE : View.GONE;
        holder.playHologramLayout.setVisibility(visibility);
        holder.enlargeHologramLayout.setVisibility(visibility);
    }

    private void showCardAnimation(CardViewHolder holder, int position,
                                   ArrayList<Card> cardArrayList, boolean scanned) {
        // Calls from other threads repost themselves onto the view's queue, so the view work below
        // always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            holder.viewObject.post(() -> showCardAnimation(holder, position, cardArrayList, scanned));
            return;
        }

        try {
            if (cardArrayList == null || cardArrayList.isEmpty() || position >= cardArrayList.size()) {
                Logger.tag("DashboardCardAdapter").info("Card list is empty or mPosition is out of bounds");
                return;
            }

            Card card = cardArrayList.get(position);
            if (card == null || card.getCardInfo() == null) {
                Logger.tag("DashboardCardAdapter").info("Card or CardDesign is null");
                return;
            }

            Boolean enableAnimation = card.getCardInfo().getCardAnimation();
            // A null animation flag or a scanned request hides the glow and stops its animator.
            if (enableAnimation == null || scanned) {
                holder.viewObject.setVisibility(View.GONE);
                holder.viewObject.post(() -> stopGlowAnimation(holder));
                return;
            }

            if (enableAnimation && !isActivatableCard(card)) {
                // The glow bitmap is rendered on another thread, but this thread waits for it, so
                // binding pauses until the render ends.
                Bitmap glowBitmap = generateGlowBitmap(Color.parseColor(String.valueOf(card.getCardInfo().getCardAnimationColor())));
                if (glowBitmap != null) {
                    holder.viewObject.setImageBitmap(glowBitmap);
                    holder.viewObject.setAlpha(0.5f);
                    holder.viewObject.setVisibility(View.VISIBLE);
                }

                // Visibility is checked again because a failed render leaves the view as it was;
                // the animation starts only on a visible view.
                if (holder.viewObject.getVisibility() == View.VISIBLE) {
                    holder.viewObject.post(() -> scheduleCardAnimation(card, holder));
                } else {
                    Logger.tag("DashboardCardAdapter").info("View is not visible, skipping animation");
                }
            } else {
                holder.viewObject.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.logError(e, "Exception in showCardAnimation");
        }
    }

    /**
     * Latest holder per card id; startCardAnimations looks holders up here.
     */
    private final Map<String, CardViewHolder> holderByCardId = new HashMap<>();
    /**
     * FALSE when a page is built, TRUE once its glow is scheduled; startCardAnimations replays
     * only TRUE entries.
     */
    private final Map<String, Boolean> animationPending = new HashMap<>();
    /**
     * Holders of pages that are currently instantiated. The QR, TOTP and overlay clock loops stop
     * once their holder is no longer here.
     */
    private final ArrayList<CardViewHolder> liveHolders = new ArrayList<>();

    /**
     * Marks the card first so startCardAnimations can replay it, then runs the glow for 7000 ms
     * over the QR card view.
     */
    private void scheduleCardAnimation(Card card, CardViewHolder holder) {
        animationPending.put(card.getCardId(), Boolean.TRUE);
        new GlowAnimator().animate(holder.viewObject, holder.cardViewQr, 7000L, false);
    }

    /**
     * Creates a new pool for each call and blocks on future.get until the render returns;
     * interruption or a render error returns null, and the pool is shut down either way.
     */
    private Bitmap generateGlowBitmap(int closeColor) {

        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Bitmap> future = executor.submit(() -> renderBlurredGlow(closeColor));

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.logError(e, "Error generating bitmap");
            return null;
        } finally {
            executor.shutdown();
        }
    }

    private Bitmap renderBlurredGlow(int closeColor) throws Exception {
        // A 700 px square ARGB_8888 bitmap takes 700 * 700 * 4 = 1,960,000 bytes; the gradient
        // centre and radius are both 350 px, fading from the given color to transparent at the
        // edge.
        int size = 700;
        int radius = size / 2;
        RenderScript rs = null;
        Bitmap resultBitmap = null;

        try {
            RadialGradient gradient = new RadialGradient(
                    radius, radius, radius, closeColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setShader(gradient);
            resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawCircle(radius, radius, radius, paint);

            rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, resultBitmap);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            // The blur radius is 5, within ScriptIntrinsicBlur's accepted range of up to 25.
            script.setRadius(5f);
            script.forEach(output);
            output.copyTo(resultBitmap);

            input.destroy();
            output.destroy();
            script.destroy();
        } catch (Exception e) {
            Logger.logError(e, "Error generating bitmap");
        } finally {
            // The RenderScript context is destroyed on every path; the allocations and script are
            // destroyed only when the blur completes.
            if (rs != null) {
                rs.destroy();
            }
        }
        return resultBitmap;
    }

    /**
     * A zero duration with the stop flag ends the glow on the QR card view.
     */
    private static void stopGlowAnimation(CardViewHolder holder) {
        new GlowAnimator().animate(holder.viewObject, holder.cardViewQr, 0L, true);
    }

    private void bindMediaGrid(final CardViewHolder holder, MediaGroup mediaGroup) {
        try {
            if (mediaGroup != null && mediaGroup.getItems() != null && !mediaGroup.getItems().isEmpty()) {
                holder.mediaFileList.setVisibility(View.VISIBLE);
                // Three columns; the adapter passes itself as listener, so a tapped item reaches
                // onFileSelected.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                holder.mediaFileList.setLayoutManager(gridLayoutManager);
                final FileListAdapter fileListAdapter = new FileListAdapter(context, mediaGroup.getItems(), this);
                holder.mediaFileList.setAdapter(fileListAdapter);
            } else {
                holder.mediaFileList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.logError(e, "Error setting media card");
            holder.mediaFileList.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the profile name from primary-1 and loads the profile image from a non-empty thumb
     * value; keys are lowercased, and later fields with the same key overwrite earlier ones.
     */
    private void bindPrimaryText(CardViewHolder holder, List<Card> cards, int position, FragmentActivity activity) {
        if (cards != null && position >= 0 && position < cards.size()) {
            Card card = cards.get(position);
            if (card != null && card.getFormFields() != null) {
                for (FormField field : card.getFormFields()) {
                    String key = field.getKey();
                    String value = field.getValue();
                    switch (key.toLowerCase()) {
                        case "primary-1":
                            holder.profileNameText.setText(value);
                            break;
                        case "thumb":
                            if (value != null && !value.isEmpty()) {
                                AppUtils2.INSTANCE.loadImage(holder.profileImageView, value);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * A logo needs both a type and a URL. RECTANGLE shows the wide logo and hides the text title;
     * any other type shows a circular small logo with the display name beside it. Both try the
     * offline cache first and fall back to a network load with a placeholder. Without a logo the
     * text title shows the display name.
     */
    private void bindCardLogo(CardViewHolder holder, List<Card> cards, int position) {
        CardInfo info = cards.get(position).getCardInfo();
        String logoType = info.getCardLogoType();
        String logoUrl = info.getCardLogoUrl();
        String instLogo = cards.get(position).getIssuer() + " " + context.getString(R.string.institution_logo);

        if (logoType != null && logoUrl != null) {

            AppUtils2.INSTANCE.setAccessibilityDescription(holder.cardImageView, instLogo);
            AppUtils2.INSTANCE.setAccessibilityDescription(holder.smallLogoLayout, instLogo);
            AppUtils2.INSTANCE.setAccessibilityDescription(holder.smallLogo, instLogo);

            if ("RECTANGLE".equalsIgnoreCase(logoType)) {
                holder.cardImageView.setVisibility(View.VISIBLE);
                holder.smallLogoWithTitle.setVisibility(View.GONE);
                holder.cardTitle.setVisibility(View.GONE);
                Picasso.get()
                        .load(logoUrl)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.cardImageView, new Callback() {
                            @Override
                            public void onError(Exception e) {
                                Picasso.get()
                                        .load(logoUrl)
                                        .placeholder(R.drawable.ic_ph_media)
                                        .error(R.drawable.ic_ph_media)
                                        .into(holder.cardImageView);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                return;
            }
            holder.smallLogoWithTitle.setVisibility(View.VISIBLE);
            holder.cardTitle.setVisibility(View.GONE);
            Picasso.get()
                    .load(logoUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(new CircleTransformation())
                    .into(holder.smallLogo, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            Picasso.get()
                                    .load(logoUrl)
                                    .transform(new CircleTransformation())
                                    .placeholder(R.drawable.ic_ph_media)
                                    .error(R.drawable.ic_ph_media)
                                    .into(holder.smallLogo);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
            holder.title.setText(cards.get(position).getCardDisplayName());
        } else {
            holder.cardImageView.setVisibility(View.GONE);
            holder.smallLogoWithTitle.setVisibility(View.GONE);
            holder.cardTitle.setVisibility(View.VISIBLE);
            holder.cardTitle.setText(cards.get(position).getCardDisplayName());
        }
    }

    /**
     * Reads the image view's measured height and width now, which is why bindCard posts this call
     * until after layout.
     */
    private void loadCardImage(String imageUrl, CardViewHolder holder, final String cardId) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageView profileImage = holder.profileImage;
        imageLoader.load(imageUrl, profileImage, profileImage.getHeight(),
                holder.profileImage.getWidth(),
                R.drawable.ic_card_photo_placeholder, new LoadImageCallback(this, cardId, holder));
    }

    /**
     * Toggles the extra details: open rotates the arrow to 180 and shows "less" text, closed
     * rotates it to 360 and restores the default text; accessibility text is updated each way.
     */
    private void toggleCardDetails(CardViewHolder holder, ArrayList<Card> cardArrayList, int position, View view) {
        if (holder.additionalLayout.getVisibility() == View.VISIBLE) {
            holder.additionalLayout.setVisibility(View.GONE);
            holder.detailsText.setText(R.string.additional_card_details);
            AppUtils2.INSTANCE.setAccessibilityText(holder.detailsLayout, context.getString(R.string.additional_card_details), context.getString(R.string.button));
            holder.arrowImage.setRotation(360f);
        } else {
            holder.additionalLayout.setVisibility(View.VISIBLE);
            holder.arrowImage.setRotation(180f);
            holder.detailsText.setText(R.string.less_card_details);
            AppUtils2.INSTANCE.setAccessibilityText(holder.detailsLayout, cardArrayList.get(position).getCardDisplayName(), context.getString(R.string.less_card_details) + context.getString(R.string.button));
        }
    }

    private void onHologramEnlargeClick(CardViewHolder holder, ArrayList<Card> cardArrayList,
                                        int position, View view) {
        // Like the play control, the enlarge control acts only when the system animator scale is
        // 0.
        if (!isAnimationEnabled()) {
            startHologramPlay(holder, cardArrayList, position);
        }
    }

    /**
     * Table rows and floating buttons share targets: card info calls showCardError, edit calls
     * showCard, get help calls showCardAdded, send data calls showCardList, feedback calls
     * showCardDetail, terms call showCardUpdated and delete calls showCardRemoved, each with the
     * card at position.
     */
    private void onCardInfoClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardError(cardArrayList.get(position));
    }

    private void onEditCardClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCard(cardArrayList.get(position));
    }

    private void onGetHelpClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardAdded(cardArrayList.get(position));
    }

    private void onGiveFeedbackClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardDetail(cardArrayList.get(position));
    }

    private void onTermsClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardUpdated(cardArrayList.get(position));
    }

    private void onDeleteCardClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardRemoved(cardArrayList.get(position));
    }

    private void onSendDataClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardList(cardArrayList.get(position));
    }

    private void onCardInfoMenuClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardError(cardArrayList.get(position));
    }

    private void onEditMenuClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCard(cardArrayList.get(position));
    }

    private void onHelpMenuClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardAdded(cardArrayList.get(position));
    }

    private void onSendDataMenuClick(ArrayList<Card> cardArrayList, int position, View view) {
        cardActions.showCardList(cardArrayList.get(position));
    }

    /**
     * Closes the overlay and returns the page to its normal state; isSingleTab hides the details
     * toggle for single-tab cards.
     */
    private void resetCardState(CardViewHolder holder, boolean isSingleTab) {
        holder.detailsLayout.setVisibility(isSingleTab ? View.GONE : View.VISIBLE);
        holder.barcodeFullImage.setVisibility(View.VISIBLE);
        holder.barcodeValueNew.setVisibility(View.GONE);
        holder.additionalLayout.setVisibility(View.GONE);
        holder.arrowImage.setRotation(360f);
        holder.detailsText.setText(R.string.additional_card_details);
        float brightness = this.screenBrightness;
        // A saved level below 0.5 is applied again before resetScreenBrightness runs; for example
        // 0.3 is set back to 0.3 after showBarcodeImage raised it to 0.5.
        if (brightness < 0.5) {
            AppUtils2.INSTANCE.setScreenBrightness(this.activity, brightness);
        }
        AppUtils2.INSTANCE.resetScreenBrightness(this.activity);
        holder.closeBarcodeButton.setOnClickListener(null);
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        // The shared handler is cleared and dropped, so the next hologram click builds a fresh
        // one.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        holder.barcodeFullLayout.setVisibility(View.GONE);
        this.barcodeOpen = false;
        this.barcodeExpanded = false;
        if (this.pageListener != null) {
            this.pageListener.onToggled(false);
        }
        if (this.swipeListener != null) {
            this.swipeListener.shouldProceed(false);
        }

        // With system animations off, the logo, hologram and glow views are stopped and hidden as
        // the overlay closes.
        if (!isAnimationEnabled()) {
            AnimationDrawable animation = (AnimationDrawable) holder.imageAnimation.getBackground();
            AnimationDrawable hologramAnimation = (AnimationDrawable) holder.hologramImage.getBackground();
            if (animation != null) {
                holder.imageAnimation.setVisibility(View.GONE);
                animation.stop();
            }
            if (hologramAnimation != null) {
                holder.hologramImage.setVisibility(View.GONE);
                hologramAnimation.stop();
            }
            holder.viewObject.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the enlarged image also closes the overlay, and the page's header and profile image
     * return.
     */
    private void onBarcodeViewClick(CardViewHolder holder, boolean flag, View view) {
        resetCardState(holder, flag);
        holder.constraintLayer.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    private void onBarcodeValueClick(CardViewHolder holder, View view) {
        // The text view takes the image's height so swapping image and text does not shrink the
        // overlay.
        holder.barcodeValueNew.setMinHeight(holder.barcodeFullImage.getHeight());
        toggleBarcodeValue(holder);
    }

    private SpannableString underlinedString(int resId) {
        SpannableString spannableString = new SpannableString(context.getString(resId));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Swaps image and raw text and relabels the link; the flag is shared by all pages and is not
     * reset when the overlay closes.
     */
    private void toggleBarcodeValue(CardViewHolder holder) {
        if (barcodeValueShown) {
            holder.barcodeFullImage.setVisibility(View.VISIBLE);
            holder.barcodeValueNew.setVisibility(View.GONE);
            holder.barcodeValueText.setText(underlinedString(R.string.show_barcode_value));
        } else {
            holder.barcodeFullImage.setVisibility(View.GONE);
            holder.barcodeValueNew.setVisibility(View.VISIBLE);
            holder.barcodeValueText.setText(underlinedString(R.string.hide_barcode_value));
        }
        barcodeValueShown = !barcodeValueShown;
    }

    private void onBarcodeCloseClick(CardViewHolder holder, boolean flag, View view) {
        resetCardState(holder, flag);
        holder.constraintLayer.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
        holder.barcodeFullImage.setVisibility(View.VISIBLE);
        holder.barcodeValueNew.setVisibility(View.GONE);
    }

    /**
     * Returns the first "barcode-id" value, or the empty string for an out-of-range position, an
     * empty list or no such field.
     */
    private String getBarcodeId(int position, ArrayList<Card> cardArrayList) {
        if (position >= 0 && position < cardArrayList.size() && !cardArrayList.isEmpty()) {
            Card card = cardArrayList.get(position);
            if (card != null && card.getFormFields() != null) {
                for (FormField field : card.getFormFields()) {
                    if ("barcode-id".equals(field.getKey())) {
                        return field.getValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * The QR image and placeholder are always hidden; hiding the barcode also hides the timer and
     * date beside it.
     */
    private void setBarcodeVisibility(CardViewHolder holder, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        holder.qrcodeImage.setVisibility(View.GONE);
        holder.barcodeImage.setVisibility(visibility);
        holder.barcodePlaceholder.setVisibility(View.GONE);

        if (!visible) {
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 30 s with 1 s ticks, and on finishing closes the overlay through resetCardLayout; only
     * one countdown exists at a time.
     */
    private void startCountdown(CardViewHolder holder, boolean flag) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onFinish() {
                resetCardLayout(holder, flag);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                updateCountdown(holder, millisUntilFinished);
            }
        }.start();
    }

    private void updateCountdown(CardViewHolder holder, long millisUntilFinished) {
        // Whole seconds left, rounded down: 29,500 ms gives 29, so the bar shows 30 - 29 = 1 and
        // the text "29".
        int seconds = (int) (millisUntilFinished / 1000);
        holder.timerProgress.setProgress(30 - seconds);
        holder.percentageText.setText(String.format("%02d", seconds));
    }

    private void resetCardLayout(CardViewHolder holder, boolean isSingleTab) {
        resetCardState(holder, isSingleTab);
        holder.constraintLayer.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * For cards with a footer image, every code view is hidden and the footer shown, with the
     * clock started for QR and aztec types. Other cards only hide the footer and the extra image.
     */
    private void bindFooterLogo(CardViewHolder holder, Card card, int pageNumber) {
        try {
            if (isBarcodeDisplayable(card)) {
                holder.expiredIcon.setVisibility(View.GONE);
                holder.timerForBarcode.setVisibility(View.GONE);
                holder.dateForBarcode.setVisibility(View.GONE);
                holder.qrcodeImage.setVisibility(View.GONE);
                holder.barcodeImage.setVisibility(View.GONE);
                holder.barcodePlaceholder.setVisibility(View.GONE);
                holder.footerImage.setVisibility(View.VISIBLE);
                holder.currentDate.setVisibility(View.VISIBLE);
                holder.currentTimer.setVisibility(View.VISIBLE);
                if (AppUtils.isNullOrEmpty(card.getCardImageUrl())) {
                    holder.qrCodeImage.setVisibility(View.GONE);
                } else {
                    holder.qrCodeImage.setVisibility(View.VISIBLE);
                }
                if ("qrcode".equalsIgnoreCase(card.getCodeType()) ||
                        "aztec".equalsIgnoreCase(card.getCodeType())) {
                    new DateUtils().startClock(context, holder.currentTimer);
                    holder.currentDate.setText(new DateUtils().currentShortDate());
                }

                // The cache name joins the stored region, the page position and the footer file
                // name, so the cached footer is tied to a page slot rather than a card id.
                String fileName = preferenceStore.getString2(context, "DEFAULT_REGION") + "_" + pageNumber + "_" +
                        CardImage.CARD_FOOTER.getFileName();

                // On success the loaded footer is saved as PNG in private storage; on error the
                // cached file for this name is shown if present. Failures in either path are only
                // logged.
                Picasso.get()
                        .load(card.getCardInfo().getCardFooterImage().toString())
                        .into(holder.footerImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    Bitmap bitmap =
                                            ((BitmapDrawable) holder.footerImage.getDrawable())
                                                    .getBitmap();

                                    try (FileOutputStream out =
                                                 context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    }
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                try {
                                    File file =
                                            new File(context.getFilesDir(), fileName);

                                    if (file.exists()) {
                                        try (FileInputStream fis =
                                                     context.openFileInput(file.getName())) {

                                            Bitmap bitmap =
                                                    BitmapFactory.decodeStream(fis);

                                            holder.footerImage.setImageBitmap(bitmap);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }
                        });
            } else {
                holder.qrCodeImage.setVisibility(View.GONE);
                holder.footerImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.tag("DashboardCardAdapter").error(e);
        }
    }

    private void onQrImageClick(int position, CardViewHolder holder,
                                ArrayList<Card> cardArrayList, boolean flag, View view) {
        // Only the selected page opens the overlay with the current QR bitmap and barcode text; a
        // tap on another page steps one page toward it, e.g. selected 1 and tapped 0 calls
        // showError(0).
        if (this.selectedPage == position) {
            this.barcodeOpen = true;
            this.barcodeExpanded = true;
            showBarcodeImage(holder, AppUtils.getImageViewBitmap(holder.qrcodeImage),
                    holder.barcodeValueBuilder.toString(),
                    CodeType.QR,
                    String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText()),
                    flag);
        } else {
            carousel.showError(selectedPage < position ? selectedPage + 1 : selectedPage - 1);
        }
    }

    private void onBarcodeImageClick(int position, CardViewHolder holder,
                                     ArrayList<Card> cardArrayList, boolean flag, View view) {
        // Same as the QR tap but with the linear barcode bitmap and BARCODE sizing.
        if (this.selectedPage == position) {
            this.barcodeOpen = true;
            this.barcodeExpanded = true;
            showBarcodeImage(holder, AppUtils.getImageViewBitmap(holder.barcodeImage),
                    holder.barcodeValueBuilder.toString(),
                    CodeType.BARCODE,
                    String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText()),
                    flag);
        } else {
            carousel.showError(selectedPage < position ? selectedPage + 1 : selectedPage - 1);
        }
    }

    private void onBarcodeClick(ArrayList<Card> cardArrayList, int position,
                                CardViewHolder holder, boolean isInActiveCard, View view) {
        // Bottom-bar taps act only for cards with a footer image, a barcode id and no pending SSO
        // activation; the code type then picks which image and sizing the overlay uses.
        if (!isBarcodeDisplayable(cardArrayList.get(position)) || AppUtils.isNullOrEmpty(getBarcodeId(position, cardArrayList)) || isActivatableCard(cardArrayList.get(position)))
            return;
        if (this.selectedPage == position) {
            this.barcodeOpen = true;
            this.barcodeExpanded = true;
            Bitmap bitmap;
            String barcodeId;
            CodeType codeType;
            if (!cardArrayList.get(position).getCodeType().equalsIgnoreCase("qrcode") &&
                    !cardArrayList.get(position).getCodeType().equalsIgnoreCase("aztec")) {
                bitmap = AppUtils.getImageViewBitmap(holder.barcodeImage);
                barcodeId = holder.barcodeValueBuilder.toString();
                codeType = CodeType.BARCODE;
            } else {
                bitmap = AppUtils.getImageViewBitmap(holder.qrcodeImage);
                barcodeId = holder.barcodeValueBuilder.toString();
                codeType = CodeType.QR;
            }
            showBarcodeImage(holder, bitmap, barcodeId, codeType,
                    String.valueOf(cardArrayList.get(position).getCardInfo().getStatusText()),
                    isInActiveCard);
        } else {
            int targetPosition = this.selectedPage < position ? this.selectedPage + 1 : this.selectedPage - 1;
            carousel.showError(targetPosition);
        }
    }


    private void bindDetailsToggle(CardViewHolder holder, List<Card> cardList, int position) {
        // A copy of the list is captured so later edits to the caller's list do not reach the
        // close handler.
        ArrayList<Card> cardArrayList = new ArrayList<>(cardList);
        holder.closeButton.setOnClickListener((View view) -> onDetailsToggleClick(holder, cardArrayList, position, view));
    }

    /**
     * Returns from the expiration view to the pager, restyles the close button in the card label
     * color at the top end, tells both listeners false and clears barcodeOpen.
     */
    private void onDetailsToggleClick(CardViewHolder holder, ArrayList<Card> cardArrayList, int position, View view) {
        holder.expirationLayout.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(0f);
        drawable.setStroke(1, Color.parseColor(cardArrayList.get(position).getCardInfo().getCardLabelColor()));
        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(Color.parseColor(cardArrayList.get(position).getCardInfo().getCardLabelColor()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        layoutParams.setMargins(0, 2, 0, 0);
        holder.closeButton.setRotation(0f);
        holder.closeButton.setLayoutParams(layoutParams);
        if (pageListener != null) {
            pageListener.onToggled(false);
        }
        if (swipeListener != null) {
            swipeListener.shouldProceed(false);
        }
        barcodeOpen = false;
    }

    private void onHologramPlayClick(CardViewHolder holder, ArrayList<Card> cardArrayList, int position,
                                     View view) {
        try {
            // Acts only when the system animator scale is 0.
            if (!isAnimationEnabled()) {
                startHologramPlay(holder, cardArrayList, position);
            }
        } catch (Exception e) {
            Logger.logError(e, "Error in imgHologramPlay click handler");
        }
    }

    private void onHologramClick(ArrayList<Card> cardArrayList, int position, CardViewHolder holder,
                                 View view) {
        // Acts when system animations are off or the card has animation disabled: the logo
        // switches to toggle mode, the glow stops, and a new RefreshTask for this holder replaces
        // anything queued on the shared handler.
        if (!isAnimationEnabled() || !cardArrayList.get(position).getCardInfo().getCardAnimation()) {
            playCardLogoAnimation(holder, position, cardArrayList, true);
            showCardAnimation(holder, position, cardArrayList, true);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (handler == null) {
                // Created on the current thread's looper, which is the main one for a click.
                handler = new Handler();
            }
            RefreshTask refreshTask = new RefreshTask(this, holder);
            handler.post(refreshTask);
        }
    }

    private void onMoreMenuClick(int position, ArrayList<Card> cardArrayList, CardViewHolder holder, View view) {
        // The more button hides while its dialog is open; restoreFab shows it again on dismiss.
        AppUtils.hideKeyboard(view);
        showMoreMenu(position, cardArrayList, holder.fabMore);
        holder.fabMore.setVisibility(View.GONE);
    }

    private void refreshDashboard() {
        // Only a DashboardNativeActivity context can refresh; any other context ignores the sync
        // action.
        if (this.context instanceof DashboardNativeActivity) {
            ((DashboardNativeActivity) this.context).refreshDashboardIfNeeded();
        }
    }

    /**
     * Cards without SSO settings do nothing. A Google or Microsoft source IdP calls
     * carousel.setBadgeCount with the position; any other IdP stores the card id under
     * "CARD_ID_FOR_ACTIVATE_CARD" and opens the activation URL built from the SSO URL.
     */
    private void activateCard(Card card, int position) {
        if (card.getSsoSettings() != null) {
            String sourceIdp = card.getSsoSettings().getSourceIdp();
            boolean isSocialIdp = IdpType.GOOGLE.getValue().equals(sourceIdp) || IdpType.MICROSOFT.getValue().equals(sourceIdp);

            if (!isSocialIdp) {
                preferenceStore.putString2(this.context, "CARD_ID_FOR_ACTIVATE_CARD", card.getCardId());
                String activateCardUrl = AppUtils.buildActivateCardUrl(this.context, card.getSsoSettings().getSsoUrl(), preferenceStore);
                AppUtils.openUrlOrStore(this.context, activateCardUrl);
            } else {
                carousel.setBadgeCount(position);
            }
        }
    }

    /**
     * Runs after the 15 s hologram play: logo in toggle mode, glow stopped, and a new refresh with
     * scanned false, which with system animations off falls through to TOTP or a single encode.
     */
    private void playHologramDelayed(WeakReference<CardViewHolder> weakHolderRef, int position,
                                     ArrayList<Card> cardArrayList) {
        CardViewHolder hologramHolder = weakHolderRef.get();
        if (hologramHolder != null) {
            playCardLogoAnimation(hologramHolder, position, cardArrayList, true);
            showCardAnimation(hologramHolder, position, cardArrayList, true);
            startQrRefresh(cardArrayList, position, hologramHolder, false);
        }
    }

    /**
     * Starts one of three QR refresh modes for a page. If card animation is on and either system
     * animations are on or scanned is set, qrRefresher re-encodes every 500 ms; with scanned it
     * stops after 15 s, otherwise it runs until its page is destroyed. Otherwise, an enabled
     * TOTP config with settings re-encodes a fresh code each period, and any other card gets one
     * encode. Each call makes its own executor and main-looper handler, which cancelTimers and
     * resetCardState do not reach.
     */
    private void startQrRefresh(ArrayList<Card> cardArrayList, int position, CardViewHolder holder,
                                boolean scanned) {
        Boolean enableAnimation = cardArrayList.get(position).getCardInfo().getCardAnimation();
        String barcodeId = getBarcodeId(position, cardArrayList);
        // Each call owns this executor and handler; the loops shut the executor down when they
        // end.
        ExecutorService executor = Executors.newCachedThreadPool();
        Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<CardViewHolder> weakHolderRef = new WeakReference<>(holder);

        Runnable qrRefresher = new Runnable() {
            private final boolean[] toggle = {true};

            @Override
            public void run() {
                CardViewHolder currentHolder = weakHolderRef.get();
                // Returning here also skips the postDelayed below, so a collected or destroyed
                // holder ends the loop.
                if (currentHolder == null || !liveHolders.contains(currentHolder)) {
                    executor.shutdown();
                    return;
                }

                // Alternates the error correction level on each tick.
                ErrorCorrectionLevel correctionLevel = toggle[0] ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.L;
                toggle[0] = !toggle[0];

                // Encoding runs on the executor and only the bitmap update returns to the main
                // looper; a tick every 500 ms means two encodes per second, about 30 in a 15 s
                // scanned run.
                executor.submit(() -> generateAndPost(barcodeId, correctionLevel, handler, weakHolderRef));
                handler.postDelayed(this, 500);
            }

            private void generateAndPost(String id, ErrorCorrectionLevel level, Handler handler,
                                         WeakReference<CardViewHolder> weakHolderRef) {
                try {
                    Bitmap bitmap = generateQrBitmap(id, level);
                    handler.post(() -> setBitmapOnHolder(weakHolderRef, bitmap));
                } catch (WriterException e) {
                    Logger.logError(e, "Error generating QR code");
                }
            }

            private void setBitmapOnHolder(WeakReference<CardViewHolder> weakHolderRef, Bitmap bitmap) {
                CardViewHolder finalHolder = weakHolderRef.get();
                if (finalHolder != null) {
                    finalHolder.barcodeFullImage.setImageBitmap(bitmap);
                    finalHolder.qrcodeImage.setImageBitmap(bitmap);
                }
            }
        };

        // The 500 ms loop runs only when the card has animation set TRUE and either system
        // animations are on or scanned is set; otherwise the card gets TOTP refresh or one encode.
        if (Boolean.TRUE.equals(enableAnimation) && (isAnimationEnabled() || scanned)) {
            handler.post(qrRefresher);
            if (scanned) {
                handler.postDelayed(() -> {
                    cancelRefresh(handler, qrRefresher);
                    executor.shutdown();
                }, 15000L);
            }
        } else {
            TotpConfig totpConfig = cardArrayList.get(position).getTotpConfig();
            if (totpConfig != null && totpConfig.isEnabled() && totpConfig.getSettings() != null) {
                // The TOTP period is in seconds: a period of 30 gives a 30,000 ms refresh
                // interval.
                handler.post(createTotpRefresher(totpConfig, weakHolderRef, executor, handler,
                        totpConfig.getSettings().getPeriod() * 1000L));
            } else {
                executor.submit(() -> generateQrCodeAsync(barcodeId, handler, weakHolderRef));
            }
        }
    }

    /**
     * Removes only pending runs of that runnable; other callbacks on the handler stay queued.
     */
    private static void cancelRefresh(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Returns from the signature view to the pager and clears barcodeOpen.
     */
    private void onSignatureImageClick(CardViewHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.dialogPhoto.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(View.GONE);
        holder.expirationLayout.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        barcodeOpen = false;
    }

    /**
     * Same return to the pager as the signature tap, and also tells the swipe listener false.
     */
    private void onDialogPhotoClick(CardViewHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.dialogPhoto.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(View.GONE);
        holder.expirationLayout.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        barcodeOpen = false;
        if (swipeListener != null) {
            swipeListener.shouldProceed(false);
        }
    }

    /**
     * The last parameter carries the caller's single-tab flag: it hides the details toggle now and
     * is passed on to every close path.
     */
    private void showBarcodeImage(CardViewHolder holder, Bitmap bitmap, String barcodeValue,
                                  CodeType codeType, String statusText, boolean CardActive) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Brightness is saved before raising it: 0.2 is raised to 0.5, while 0.7 is left alone.
        screenBrightness = AppUtils2.INSTANCE.getScreenBrightness(activity);
        if (screenBrightness < 0.5f) {
            AppUtils2.INSTANCE.setScreenBrightness(activity, 0.5f);
        }
        try {
            holder.detailsLayout.setVisibility(CardActive ? View.GONE : View.VISIBLE);
            holder.profileImage.setVisibility(View.GONE);
            holder.barcodeFullLayout.setVisibility(View.VISIBLE);
            holder.barcodeValueText.setText(underlinedString(R.string.show_barcode_value));
            holder.barcodeValueNew.setMovementMethod(new ScrollingMovementMethod());
            holder.barcodeValueNew.setText(barcodeValue);
            holder.barcodeValueText.setVisibility(View.VISIBLE);
            holder.constraintLayer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = holder.barcodeFullImage.getLayoutParams();

            params.height = (codeType == CodeType.QR) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.barcodeFullImage.setLayoutParams(params);
            // The countdown closes the overlay on its own after 30 s if no close tap comes first.
            startCountdown(holder, CardActive);
            // This clock handler is local, so resetCardState and cancelTimers do not stop it. It
            // reschedules every 500 ms while the overlay is shown on a live page.
            final Handler timeHandler = new Handler(Looper.getMainLooper());
            timeHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!liveHolders.contains(holder) || holder.barcodeFullLayout.getVisibility() != View.VISIBLE) {
                            return;
                        }
                        holder.currentTimeText.setText(new DateUtils().currentTime());
                        holder.currentDateText.setText(new DateUtils().currentShortDate());
                        timeHandler.postDelayed(this, 500);
                    } catch (Exception ex) {
                        Logger.logError(ex, "Error updating time display");
                    }
                }
            });
            holder.viewObject.setVisibility(View.GONE);
            holder.closeBarcodeButton.setOnClickListener((View view) -> onBarcodeCloseClick(holder, CardActive, view));
            holder.barcodeFullImage.setOnClickListener((View view) -> onBarcodeViewClick(holder, CardActive, view));
            holder.barcodeValueText.setOnClickListener((View view) -> onBarcodeValueClick(holder, view));
        } catch (Exception e) {
            Logger.logError(e, "Error in showBarcodeEnlargeView");
        }
    }

    /**
     * Each run generates a code on the main thread, encodes it on the executor and reschedules
     * itself after refreshInterval. If generateCode throws, the postDelayed is skipped and the
     * refresh stops for good. It also stops, and shuts the executor down, once the holder is
     * collected or its page destroyed.
     */
    private Runnable createTotpRefresher(TotpConfig totpConfig, WeakReference<CardViewHolder> weakHolderRef,
                                         ExecutorService executor, Handler handler, long refreshInterval) {
        return new Runnable() {
            @Override
            public void run() {
                CardViewHolder current = weakHolderRef.get();
                if (current == null || !liveHolders.contains(current)) {
                    executor.shutdown();
                    return;
                }
                try {
                    // The code is generated on the main thread; only QR encoding moves to the
                    // executor.
                    String code = TotpGenerator.INSTANCE.generateCode(totpConfig.getSettings());
                    executor.submit(() -> generateAndPost(code, handler, weakHolderRef));
                    handler.postDelayed(this, refreshInterval);
                } catch (Exception e) {
                    Logger.logError(e, "Error updating TOTP QR code");
                }
            }

            private void generateAndPost(String code, Handler handler, WeakReference<CardViewHolder> weakHolderRef) {
                try {
                    Bitmap bitmap = generateQrBitmap(code, ErrorCorrectionLevel.L);
                    handler.post(() -> applyBitmap(weakHolderRef, bitmap));
                } catch (WriterException e) {
                    Logger.logError(e, "Error generating TOTP QR code");
                }
            }

            private void applyBitmap(WeakReference<CardViewHolder> weakHolderRef, Bitmap bitmap) {
                CardViewHolder holder = weakHolderRef.get();
                if (holder != null) {
                    holder.qrcodeImage.setImageBitmap(bitmap);
                    holder.barcodeFullImage.setImageBitmap(bitmap);
                }
            }
        };
    }

    /**
     * Reuses the close button's current layout params, so rules set earlier stay and
     * ALIGN_PARENT_END is added on top.
     */
    private void collapseDetails(CardViewHolder holder, GradientDrawable drawable, String labelColor) {
        barcodeOpen = false;

        holder.expirationLayout.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        holder.dialogPhoto.setVisibility(View.GONE);
        holder.expirationLabelLayout.setVisibility(View.GONE);
        holder.signatureLabelLayout.setVisibility(View.GONE);

        drawable.setStroke(1, Color.parseColor(labelColor));
        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(Color.parseColor(labelColor));

        RelativeLayout.LayoutParams closeParams =
                (RelativeLayout.LayoutParams) holder.closeButton.getLayoutParams();
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        closeParams.setMargins(0, 2, 0, 0);
        holder.closeButton.setRotation(0f);
        holder.closeButton.setLayoutParams(closeParams);
    }

    private void applyProfileStyle(CardViewHolder holder, GradientDrawable drawable,
                                   int rotation, RelativeLayout.LayoutParams params, String labelColor) {
        // Setting barcodeOpen means the next selectPage rebuilds all pages to close this profile
        // view.
        barcodeOpen = true;

        holder.expirationLayout.setVisibility(View.VISIBLE);
        holder.viewBackground.setVisibility(View.VISIBLE);
        holder.viewPagerLayout.setVisibility(View.GONE);
        holder.dialogPhoto.setVisibility(View.VISIBLE);
        holder.expirationLabelLayout.setVisibility(View.GONE);
        holder.signatureLabelLayout.setVisibility(View.GONE);

        // The profile view always uses a black-on-white close button, whatever the card colors.
        drawable.setStroke(1, Color.parseColor("#000000"));
        drawable.setColor(Color.parseColor("#FFFFFF"));

        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(Color.parseColor("#000000"));
    }

    private void onLogoClick(ArrayList<Card> cardArrayList, int position, CardViewHolder holder, View view) {
        // Like onHologramClick but without posting a RefreshTask; it only clears the shared
        // handler's queue.
        if (!isAnimationEnabled() || !cardArrayList.get(position).getCardInfo().getCardAnimation()) {
            playCardLogoAnimation(holder, position, cardArrayList, true);
            showCardAnimation(holder, position, cardArrayList, true);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void showMoreMenu(int position, ArrayList<Card> cardArrayList, FloatingActionButton fabMore) {
        Card card = cardArrayList.get(position);
        // A full-screen translucent dialog that closes on outside touch; the links list appears
        // only when the card has menu links, read from the cards field at position.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_custom_links);

        FloatingActionButton fabCancel = (FloatingActionButton) dialog.findViewById(R.id.fab_cancel);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycle_view);
        View viewMenu = dialog.findViewById(R.id.view_menu);
        TableRow menuCardInfo = (TableRow) dialog.findViewById(R.id.menu_card_info);
        TableRow menuSendData = (TableRow) dialog.findViewById(R.id.menu_send_data);
        TableRow menuGetHelp = (TableRow) dialog.findViewById(R.id.menu_get_help);
        AppUtils2.INSTANCE.setAccessibilityText(menuCardInfo, context.getString(R.string.card_information), context.getString(R.string.button));
        AppUtils2.INSTANCE.setAccessibilityText(menuSendData, context.getString(R.string.send_data), context.getString(R.string.button));
        AppUtils2.INSTANCE.setAccessibilityText(menuGetHelp, context.getString(R.string.get_help), context.getString(R.string.button));

        List<MenuLink> menuLinks = cards.get(position).getMenuLinks();

        if (menuLinks != null && !menuLinks.isEmpty()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new MenuLinkAdapter(context, menuLinks, dialog));
            viewMenu.setVisibility(View.VISIBLE);
        } else {
            viewMenu.setVisibility(View.GONE);
        }

        fabCancel.setOnClickListener((View view) -> onDialogCloseClick(dialog, fabMore, view));
        menuCardInfo.setOnClickListener((View view) -> onMenuCardInfoClick(cardArrayList, position, dialog, fabMore, view));
        menuSendData.setOnClickListener((View view) -> onMenuSendDataClick(cardArrayList, position, dialog, fabMore, view));
        menuGetHelp.setOnClickListener((View view) -> onMenuGetHelpClick(cardArrayList, position, dialog, fabMore, view));

        dialog.setOnDismissListener(di -> restoreFab(fabMore, di));
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        dialog.show();
    }

    private void onMenuCardInfoClick(ArrayList<Card> cardArrayList, int position,
                                     Dialog dialog, FloatingActionButton fabMore, View view) {
        // Each menu row acts only when cardActions is set, then dismisses the dialog and shows the
        // more button again.
        if (cardActions != null) {
            cardActions.showCardError(cardArrayList.get(position));
            dismissDialogWithAnimation(dialog, fabMore);
        }
    }

    private void onMenuGetHelpClick(ArrayList<Card> cardArrayList, int position,
                                    Dialog dialog, FloatingActionButton fabMore, View view) {
        if (cardActions != null) {
            cardActions.showCardAdded(cardArrayList.get(position));
            dismissDialogWithAnimation(dialog, fabMore);
        }
    }

    private void onMenuSendDataClick(ArrayList<Card> cardArrayList, int position,
                                     Dialog dialog, FloatingActionButton fabMore, View view) {
        if (cardActions != null) {
            cardActions.showCardList(cardArrayList.get(position));
            dismissDialogWithAnimation(dialog, fabMore);
        }
    }

    private void onDialogCloseClick(Dialog dialog, FloatingActionButton fabMore, View view) {
        dismissDialogWithAnimation(dialog, fabMore);
    }

    /**
     * Runs on every dismissal, including outside touches, so the more button always returns.
     */
    private static void restoreFab(FloatingActionButton fabMore, DialogInterface dialogInterface) {
        fabMore.setVisibility(View.VISIBLE);
    }

    private void dismissDialogWithAnimation(Dialog dialog, FloatingActionButton fabMore) {
        // Starts the slide-down on the window and dismisses right away, then shows the more
        // button.
        dialog.getWindow().getDecorView().startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        fabMore.setVisibility(View.VISIBLE);
        dialog.dismiss();
    }

    private static void ellipsizeTitle(CardViewHolder holder) {
        // Ellipsizes only above four lines, after auto-sizing had its chance.
        if (holder.title.getLineCount() > 4) {
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void autoSizeTitle(CardViewHolder holder) {
        // Four or more lines switch on uniform auto-size between 12 and 22, then a posted check
        // ellipsizes if more than four lines remain.
        if (holder.title.getLineCount() >= 4) {
            setAutoSizeText(holder.title, AppUtils.dpToPxTyped(context, 12f), AppUtils.dpToPxTyped(context, 22f),
                    1, TypedValue.COMPLEX_UNIT_DIP);
            holder.title.post(() -> ellipsizeTitle(holder));
        }
    }

    private static void ellipsizeCardTitle(CardViewHolder holder) {
        if (holder.cardTitle.getLineCount() > 4) {
            holder.cardTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void autoSizeCardTitle(CardViewHolder holder) {
        // Same four-line rule as autoSizeTitle, applied to the card title.
        if (holder.cardTitle.getLineCount() >= 4) {
            setAutoSizeText(holder.cardTitle, AppUtils.dpToPxTyped(context, 12f), AppUtils.dpToPxTyped(context, 22f),
                    1, TypedValue.COMPLEX_UNIT_DIP);
            holder.cardTitle.post(() -> ellipsizeCardTitle(holder));
        }
    }

    private static void syncPagerHeight(CardViewHolder holder) {
        // Copies the pager's measured height onto the profile and signature panel without calling
        // setLayoutParams.
        holder.profileSignatureLayout.getLayoutParams().height = holder.viewPager.getHeight();
    }

    /**
     * View references for one page, found once in the constructor; barcodeValueBuilder holds this
     * page's barcode text for the overlay.
     */
    public static class CardViewHolder {
        final TextView cardTitle;
        final ImageView barcodeImage;
        final ImageView qrcodeImage;
        final ImageView barcodePlaceholder;
        final ImageView cardImageView;
        final TabLayout tabLayout;
        final FirstPageHeightViewPager viewPager;
        final TextView barcodeValue;
        final TextView barcodeValueAztec;
        final TextView currentTimer;
        final TextView currentDate;
        final TextView expiredCardLabel;
        final TextView timerForBarcode;
        final TextView dateForBarcode;
        final LinearLayout topBar;
        final ConstraintLayout bottomBar;
        final LinearLayout noExpiredCard;
        final ImageView expiredIcon;
        final AppCompatImageView imageAnimation;
        final ImageView qrCodeImage;
        final RelativeLayout childCardView;
        final LinearLayout detailsLayout;
        final ImageView arrowImage;
        final CardView cardView;
        final CardView cardViewQr;
        final ImageView viewObject;
        final RelativeLayout smallLogoWithTitle;
        final TextView title;
        final ImageView smallLogo;
        final RelativeLayout expirationLayout;
        final TableRow menuCardInfo;
        final TableRow menuSendData;
        final TableRow menuGetHelp;
        final View viewBackground;
        final RelativeLayout viewPagerLayout;
        final RelativeLayout relativeParentViewPager;
        final RelativeLayout additionalLayout;
        final TextView closeButton;
        final TextView timeStandard;
        final TextView expirationDateValue;
        final TextView expirationLabel;
        final LinearLayout expirationLabelLayout;
        final LinearLayout signatureLabelLayout;
        final ImageView digitalSignatureImage;
        final ImageView dialogPhoto;
        final ImageView profileImage;
        final TextView currentDateText;
        final TextView currentTimeText;
        final TextView barcodeValueText;
        final ImageView barcodeFullImage;
        final TextView barcodeValueNew;
        final TextView closeBarcodeButton;
        final LinearLayout barcodeFullLayout;
        final ImageView hologramImage;
        final RelativeLayout playHologramLayout;
        final RelativeLayout enlargeHologramLayout;
        final ConstraintLayout barcodeViewLayout;
        final ConstraintLayout constraintLayer;
        final LinearLayout noAddedCardLayout;
        final ConstraintLayout noCardLayout;
        final View noCardSeparator;
        final NestedScrollView cardScrollView;
        final LinearLayout cardDetailViewMenu;
        final LinearLayout cardDetailMenu;
        final TableRow tableGetHelp;
        final TableRow tableGiveFeedback;
        final TableRow tableTermsOfUse;
        final TableRow tableDeleteCard;
        final LinearLayout barcodeDateTimeLayout;
        final ConstraintLayout profileSignatureLayout;
        final TextView percentageText;
        final ProgressBar timerProgress;
        final ImageView footerImage;
        final StringBuilder barcodeValueBuilder;
        final TableRow tableEditCard;
        final TableRow tableCardInfo;
        final TableRow tableSendData;
        final FloatingActionButton fabCardInfo;
        final FloatingActionButton fabEdit;
        final FloatingActionButton fabHelp;
        final LinearLayout helpLayout;
        final FloatingActionButton fabMore;
        final LinearLayout moreLayout;
        final FloatingActionButton fabSendData;
        final RelativeLayout activateLayout;
        final RelativeLayout smallLogoLayout;
        final TextView activateMessage;
        final TextView activateText;
        final TextView lanleRiaCount;
        final RecyclerView additionalInfoList;
        final RecyclerView mediaFileList;
        final TextView detailsText;
        final TextView profileNameText;
        final ImageView profileImageView;

        CardViewHolder(View itemView) {
            // The add-card layout is hidden for every page.
            itemView.findViewById(R.id.linear_add_card).setVisibility(View.GONE);
            cardTitle = itemView.findViewById(R.id.card_title);
            barcodeImage = itemView.findViewById(R.id.barcode_image);
            qrcodeImage = itemView.findViewById(R.id.qrcode_image);
            barcodePlaceholder = itemView.findViewById(R.id.bar_code_place_holder);
            cardImageView = itemView.findViewById(R.id.title_image);
            tabLayout = itemView.findViewById(R.id.tab_layout_square);
            viewPager = itemView.findViewById(R.id.view_pager);
            // Keeps two pages on each side of the nested pager alive.
            viewPager.setOffscreenPageLimit(2);
            barcodeValue = itemView.findViewById(R.id.barcode_value);
            barcodeValueAztec = itemView.findViewById(R.id.barcode_value_bar_code_aztech);
            currentTimer = itemView.findViewById(R.id.current_timer);
            currentDate = itemView.findViewById(R.id.current_date);
            expiredCardLabel = itemView.findViewById(R.id.expired_card_label);
            timerForBarcode = itemView.findViewById(R.id.timer_for_barcode);
            dateForBarcode = itemView.findViewById(R.id.date_for_barcode);
            topBar = itemView.findViewById(R.id.linear_top_bar);
            bottomBar = itemView.findViewById(R.id.linear_bottom_bar);
            noExpiredCard = itemView.findViewById(R.id.linear_no_expired_card);
            expiredIcon = itemView.findViewById(R.id.expired_icon_place_holder);
            imageAnimation = itemView.findViewById(R.id.image_animation);
            qrCodeImage = itemView.findViewById(R.id.image_qr_code);
            // Both animated views get animation_list backgrounds, which playCardLogoAnimation and
            // resetCardState cast to AnimationDrawable.
            imageAnimation.setBackgroundResource(R.drawable.animation_list);
            childCardView = itemView.findViewById(R.id.relative_child_card_view);
            detailsLayout = itemView.findViewById(R.id.relData);
            arrowImage = itemView.findViewById(R.id.imgArrow);
            cardView = itemView.findViewById(R.id.card_view);
            cardViewQr = itemView.findViewById(R.id.card_view_qr);
            viewObject = itemView.findViewById(R.id.view_object);
            smallLogoWithTitle = itemView.findViewById(R.id.linear_small_logo__with_title);
            title = itemView.findViewById(R.id.title);
            smallLogo = itemView.findViewById(R.id.small_logo);
            expirationLayout = itemView.findViewById(R.id.expiration_relative);
            menuCardInfo = itemView.findViewById(R.id.menu_card_info);
            menuSendData = itemView.findViewById(R.id.menu_send_data);
            menuGetHelp = itemView.findViewById(R.id.menu_get_help);
            viewBackground = itemView.findViewById(R.id.view_bg);
            viewPagerLayout = itemView.findViewById(R.id.relative_view_pager);
            relativeParentViewPager = itemView.findViewById(R.id.relative_parent_view_pager);
            additionalLayout = itemView.findViewById(R.id.relAdditional);
            closeButton = itemView.findViewById(R.id.bt_close);
            timeStandard = itemView.findViewById(R.id.time_standard);
            expirationDateValue = itemView.findViewById(R.id.expiration_date_value);
            expirationLabel = itemView.findViewById(R.id.expiration_label);
            expirationLabelLayout = itemView.findViewById(R.id.expiration_label_layout);
            signatureLabelLayout = itemView.findViewById(R.id.signature_label_layout);
            digitalSignatureImage = itemView.findViewById(R.id.digital_signature_image_view);
            dialogPhoto = itemView.findViewById(R.id.dialog_photo_popup);
            profileImage = itemView.findViewById(R.id.profile_image_with_view_pager);
            currentDateText = itemView.findViewById(R.id.tv_current_date);
            currentTimeText = itemView.findViewById(R.id.tv_current_time);
            barcodeValueText = itemView.findViewById(R.id.tv_barcode_value);
            barcodeFullImage = itemView.findViewById(R.id.img_barcode);
            barcodeValueNew = itemView.findViewById(R.id.tv_barcode_value_new);
            closeBarcodeButton = itemView.findViewById(R.id.bt_close_barcode_view);
            barcodeFullLayout = itemView.findViewById(R.id.layout_barcode_full_view);
            hologramImage = itemView.findViewById(R.id.img_hologram);
            playHologramLayout = itemView.findViewById(R.id.relative_img_play_hologram);
            enlargeHologramLayout = itemView.findViewById(R.id.relative_img_enlarge_hologram);
            barcodeViewLayout = itemView.findViewById(R.id.constraint_layout_barcode_view);
            constraintLayer = itemView.findViewById(R.id.constraint_layer);
            hologramImage.setBackgroundResource(R.drawable.animation_list);
            noAddedCardLayout = itemView.findViewById(R.id.no_added_card_layout);
            noCardLayout = itemView.findViewById(R.id.no_card_layout);
            noCardSeparator = itemView.findViewById(R.id.separator_no_card);
            cardScrollView = itemView.findViewById(R.id.scroll_view_card_parent);
            cardDetailViewMenu = itemView.findViewById(R.id.card_detail_view_menu);
            cardDetailMenu = itemView.findViewById(R.id.card_detail_menu);
            tableGetHelp = itemView.findViewById(R.id.table_get_help);
            tableGiveFeedback = itemView.findViewById(R.id.table_give_feed_back);
            tableTermsOfUse = itemView.findViewById(R.id.table_terms_of_use);
            tableDeleteCard = itemView.findViewById(R.id.table_delete_card);
            barcodeDateTimeLayout = itemView.findViewById(R.id.ll_barcode_date_time);
            profileSignatureLayout = itemView.findViewById(R.id.layout_profile_signature_expiration);
            percentageText = itemView.findViewById(R.id.tv_percentage);
            timerProgress = itemView.findViewById(R.id.pb_timer);
            footerImage = itemView.findViewById(R.id.iv_footer_image);
            barcodeValueBuilder = new StringBuilder();
            tableEditCard = itemView.findViewById(R.id.table_edit_card);
            tableCardInfo = itemView.findViewById(R.id.table_card_info);
            tableSendData = itemView.findViewById(R.id.table_send_data);
            fabCardInfo = itemView.findViewById(R.id.fab_card_info);
            fabEdit = itemView.findViewById(R.id.fab_edit);
            fabHelp = itemView.findViewById(R.id.fab_help);
            helpLayout = itemView.findViewById(R.id.lnrHelp);
            fabMore = itemView.findViewById(R.id.fab_more);
            moreLayout = itemView.findViewById(R.id.lnrMore);
            fabSendData = itemView.findViewById(R.id.fab_send_data);
            activateLayout = itemView.findViewById(R.id.relative_parent_activate);
            smallLogoLayout = itemView.findViewById(R.id.relativeSmallLogoLayout);
            activateMessage = itemView.findViewById(R.id.activate_message);
            activateText = itemView.findViewById(R.id.text_activate);
            lanleRiaCount = itemView.findViewById(R.id.card_invitation_count);
            additionalInfoList = itemView.findViewById(R.id.recycle_additional_info);
            mediaFileList = itemView.findViewById(R.id.recycle_media_file);
            detailsText = itemView.findViewById(R.id.txtDetails);
            additionalInfoList.setNestedScrollingEnabled(false);
            profileNameText = itemView.findViewById(R.id.tv_profile_name);
            profileImageView = itemView.findViewById(R.id.img_profile);
        }
    }
}
