/*
 * Renders card invitations in a BaseAdapter list and routes row taps and long presses to opening,
 * archiving or a host callback. Each getView inflates a fresh row, and bindCard fills it from the
 * invitation's status, dates and email. A long press goes through handleCardAction. When the
 * invitation's region has a local dashboard record, that method may switch the stored default
 * region and then shows a delete dialog; otherwise the ItemActionListener receives the action. The
 * pair selectionActive and selectedPosition tints one row while that dialog is up. The tint is
 * cleared by archiving, by dialog completion or by an error.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.account.ProgressListener;
import app.dashboard.db.DashboardDatabase;
import app.data.InvitationRepository;
import app.invitation.LanleRia;
import logging.Logger;
import model.Organization;
import app.prefs.SecurePreferences;
import app.region.ItemActionListener;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppState;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.ErrorMessages;



import io.id123.professionalid.R;

import java.util.ArrayList;

import notifications.network.CardRepository;

public class InvitationAdapter extends BaseAdapter {

    private final ArrayList<LanleRia> invitations;
    private final InvitationRepository repository;
    private final CardRepository cardRepository;
    private final LayoutInflater inflater;
    private final ProgressListener session;
    private final Context context;
    private ItemActionListener callback;
    private CoordinatorLayout coordinatorLayout;
    private DashboardDatabase userInfoStore;
    private final SecurePreferences prefs;
    /**
     * Set in showDeleteDialog; while it is true, bindCard highlights the row at selectedPosition.
     */
    private boolean selectionActive = false;
    private int selectedPosition;

    public InvitationAdapter(
            Context context,
            ArrayList<LanleRia> invitations,
            ProgressListener session,
            InvitationRepository repository,
            CardRepository cardRepository,
            CoordinatorLayout coordinatorLayout,
            ItemActionListener callback,
            DashboardDatabase userInfoStore) {
        this.context = context;
        this.invitations = invitations;
        this.repository = repository;
        this.cardRepository = cardRepository;
        this.session = session;
        this.callback = callback;
        this.coordinatorLayout = coordinatorLayout;
        this.userInfoStore = userInfoStore;

        prefs = new SecurePreferences();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Status is compared case-insensitively. "new" shows the theme dot, "viewed" the gray dot, and
     * "accepted" hides the dot and fades the text. A null or any other status leaves the dot and
     * arrow as the inflated layout has them. Because getView inflates a new row on every call,
     * faded alpha never carries over to another invitation's row.
     */
    private void bindCard(InvitationHolder cardView, final int position) {

        if ((invitations.get(position).status != null) && invitations.get(position).status.equalsIgnoreCase("new")) {
            // new invitation received
            cardView.dotImage.setImageResource(R.drawable.ic_dot_theme);
            cardView.dotImage.setVisibility(View.VISIBLE);
            cardView.arrowImage.setVisibility(View.VISIBLE);
        } else if ((invitations.get(position).status != null) && invitations.get(position).status.equalsIgnoreCase("viewed")) {
            cardView.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
            cardView.dotImage.setVisibility(View.VISIBLE);
            cardView.arrowImage.setVisibility(View.VISIBLE);
        } else if ((invitations.get(position).status != null) && invitations.get(position).status.equalsIgnoreCase("accepted")) {
            cardView.dotImage.setVisibility(View.INVISIBLE);
            cardView.nameText.setAlpha(0.5f);
            cardView.dateText.setAlpha(0.5f);
            cardView.expiryText.setAlpha(0.5f);
            cardView.emailText.setAlpha(0.5f);
            cardView.arrowImage.setVisibility(View.INVISIBLE);
        }

        cardView.nameText.setText(invitations.get(position).institutionName);
        cardView.emailText.setText(invitations.get(position).invitationEmail);

        // Content description read by TalkBack
        cardView.clickArea.setContentDescription(invitations.get(position).institutionName
                + context.getString(R.string.card_invitation) + context.getString(R.string.button));

        // Date formatting and comparison share one try block. If sentOn or expirationDate can't be
        // handled, the exception is logged, the row keeps whatever text was already set, and the
        // click listeners below are still attached.
        try {
            String invitationSentText = context.getResources().getString(R.string.invited) + " " + new DateUtils().formatRelativeDay(invitations.get(position).sentOn, context);
            cardView.dateText.setText(invitationSentText);

            // An accepted invitation shows the accepted label in place of any expiry text, even
            // when an expiration date exists.
            if ((invitations.get(position).status != null) && invitations.get(position).status.equalsIgnoreCase("accepted")) {
                cardView.expiryText.setVisibility(View.VISIBLE);
                cardView.expiryText.setText(context.getResources().getString(R.string.invitation_accepted));
            } else if (AppUtils.isNullOrEmpty(invitations.get(position).expirationDate)) {
                cardView.expiryText.setVisibility(View.GONE);
            } else {
                // The invitation counts as expired when its expiration timestamp is before the
                // current ISO timestamp. The row is then faded and loses its dot and arrow, as an
                // accepted one does.
                if (new DateUtils().isIsoBefore(invitations.get(position).expirationDate, new DateUtils().currentIsoTimestamp())) {
                    // expired
                    cardView.expiryText.setVisibility(View.VISIBLE);
                    // Colons are removed from the label and "ex" becomes "Ex". openInvitation
                    // builds the same string to recognise an expired row by its text, so both
                    // places must change together.
                    String expired = context.getResources().getString(R.string.invitation_expired).replace(":", "").replace("ex", "Ex");
                    cardView.expiryText.setText(expired);
                    cardView.nameText.setAlpha(0.5f);
                    cardView.dateText.setAlpha(0.5f);
                    cardView.expiryText.setAlpha(0.5f);
                    cardView.emailText.setAlpha(0.5f);
                    cardView.arrowImage.setVisibility(View.INVISIBLE);
                    cardView.dotImage.setVisibility(View.INVISIBLE);
                } else {
                    cardView.expiryText.setVisibility(View.VISIBLE);
                    String expiryText = context.getResources().getString(R.string.invitation_expires).replace("ex", "Ex") + " " +
                            new DateUtils().formatRelativeDay(invitations.get(position).expirationDate, context);
                    cardView.expiryText.setText(expiryText);
                }
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }

        // The listeners capture position, so each gesture acts on the invitation bound into this
        // row.
        cardView.clickArea.setOnClickListener(view -> onCardClick(position, cardView, view));

        cardView.clickArea.setOnLongClickListener(view -> onCardLongClick(position, cardView, view));

        // Only the row at selectedPosition gets the red background and the visible background view
        // while a delete is pending. Every other row is reset to white with the background view
        // gone.
        if (selectionActive && position == selectedPosition) {
            cardView.clickArea.setBackgroundColor(context.getResources().getColor(R.color.red_light));
            cardView.backgroundView.setVisibility(View.VISIBLE);
        } else {
            cardView.clickArea.setBackgroundColor(context.getResources().getColor(R.color.white));
            cardView.backgroundView.setVisibility(View.GONE);
        }
    }

    private void clearSelection() {
        selectionActive = false;
        notifyDataSetChanged();
    }

    /**
     * Clears the highlight, then asks the repository to set the status to "archive". The item is
     * not removed from invitations here.
     */
    private void archiveInvitation(int position) {
        try {
            selectionActive = false;
            notifyDataSetChanged();
            repository.updateStatus(invitations.get(position).invitationId, "archive");
        } catch (Exception exception) {
            Logger.logException(exception, "Error processing OK button press in deleteLanleRia");
        }
    }

    /**
     * A short tap does not go through handleCardAction. It stores the region in
     * AppState.lastMessage and hands the position, invitation id and institution id to the host
     * with false as the action flag.
     */
    private void onCardClick(int position, InvitationHolder cardView, View view) {
        com.dorbedex.dorbedex.AppState.getSharedInstance().setSwitching(true);
        try {
            AppState.lastMessage = invitations.get(position).region;
            callback.onItemClick(position, invitations.get(position).invitationId, invitations.get(position).institutionId, false, cardView);
        } catch (Exception exception) {
        }
    }

    /**
     * Returning true consumes the long press, so Android does not also deliver a click for it.
     */
    private boolean onCardLongClick(int position, InvitationHolder cardView, View view) {
        handleCardAction(position, true, cardView);
        return true;
    }

    /**
     * Called from handleCardAction when shouldDelete is false. A "new" invitation is only marked
     * viewed: through the card repository by its link and position, and through the invitation
     * repository with status "view". Any other status opens the link when the device is online, or
     * shows a network error snackbar when it is offline.
     */
    private void openInvitation(LanleRia card, int position, InvitationHolder holder) {

        if ((card.status != null) && card.status.equalsIgnoreCase("new")) {
            //If invitation status is new, first update status
            if (AppUtils.isNetworkConnected(context) && holder.expiryText.getText().
                    equals(context.getResources().getString(R.string.invitation_expired).replace(":", "").replace("ex", "Ex"))) {
                holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_gray);
            }
            cardRepository.markAsViewed(card.invitationLink, position);
            repository.updateStatus(card.invitationId, "view");
        } else {
            if (AppUtils.isNetworkConnected(context)) {
                com.dorbedex.dorbedex.AppState.getSharedInstance().setShown(true);
                AppState.updateChecked = true;
                // This cast requires the adapter's context to be an Activity. openUrlOrStore is
                // skipped when the link is null or empty.
                Activity activity = (Activity) context;
                if (!AppUtils.isNullOrEmpty(card.invitationLink)) {
                    AppUtils.openUrlOrStore(activity, card.invitationLink);
                }
            } else {
                AppUtils.showSnackbarInLayout(coordinatorLayout,
                        ErrorMessages.getErrorMessage(context, "ENO01", null),
                        true);
            }
        }
    }

    @Override
    public int getCount() {
        return invitations.size();
    }

    @Override
    public Object getItem(int arg0) {
        return invitations.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they shift if the list changes order.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new holder and row are built on every call and convertView is ignored. The tag set
        // below is read straight back to pass the holder to bindCard.
        final InvitationHolder holder = new InvitationHolder();
        convertView = inflater.inflate(R.layout.list_item_card_invitation, parent, false);

        holder.clickArea = convertView.findViewById(R.id.card_invitation_linear_parent);
        holder.backgroundView = (View) convertView.findViewById(R.id.view_bg);
        holder.dotImage = (ImageView) convertView.findViewById(R.id.dot_image);
        holder.arrowImage = (ImageView) convertView.findViewById(R.id.image_view_arrow);
        holder.cardLayout = convertView.findViewById(R.id.linear_card_invitation);
        holder.nameText = (TextView) convertView.findViewById(R.id.institute_name);
        holder.dateText = (TextView) convertView.findViewById(R.id.invited_date);
        holder.emailText = (TextView) convertView.findViewById(R.id.invitation_email);
        holder.expiryText = (TextView) convertView.findViewById(R.id.invitation_expiration_date);

        convertView.setTag(holder);

        bindCard((InvitationHolder) convertView.getTag(), position);

        return convertView;
    }

    public class InvitationHolder {
        LinearLayout clickArea;
        View backgroundView;
        ImageView dotImage;
        ImageView arrowImage;
        LinearLayout cardLayout;
        TextView nameText;
        TextView dateText;
        TextView emailText;
        TextView expiryText;

    }

    /**
     * Marks this position as selected and redraws the list so the row is highlighted, then opens a
     * confirmation dialog. The dialog's onCancel archives the invitation and onDone clears the
     * highlight. If building the dialog throws, the selection is dropped and the list redrawn.
     */
    public void showDeleteDialog(int position) {
        try {
            boolean isConfirmedRequired = true;

            selectionActive = true;
            selectedPosition = position;
            notifyDataSetChanged();

            new AppDialogs(context, context.getResources().getString(R.string.confirmed_required_revoke),
                    context.getResources().getString(R.string.are_you_sure_you_want_to_delete_card_invitation),
                    context.getResources().getString(R.string.id123_delete),
                    context.getResources().getString(android.R.string.cancel),
                    isConfirmedRequired, new ActionCallback() {
                @Override
                public void onResult(int index, String text, String message, Organization org) {
                }

                @Override
                public void onMessage(CharSequence message) {

                }

                @Override
                public void onCancel() {
                    archiveInvitation(position);
                }

                @Override
                public void onDone() {
                    clearSelection();
                }
            });
        } catch (Exception exception) {
            Logger.logException(exception, "Error deleting card invitation");
            selectionActive = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the IS_FROM_DEEP_LINK_FOR_LOCK flag first. If the invitation's region exists in the
     * iDeeDashboardUserInfo table, a different DEFAULT_REGION is replaced and the busy flag raised
     * before the delete dialog or the open step runs. With no local record, the host callback gets
     * the ids and shouldDelete instead.
     */
    public void handleCardAction(int position, boolean shouldDelete,
                                 InvitationAdapter.InvitationHolder holder) {
        prefs.putBoolean(context, "IS_FROM_DEEP_LINK_FOR_LOCK", true);
        if ((userInfoStore.recordExists("iDeeDashboardUserInfo",
                "region", invitations.get(position).region))) {

            if (!prefs.getString2(context, "DEFAULT_REGION").
                    equals(invitations.get(position).region)) {
                com.dorbedex.dorbedex.AppState.getSharedInstance().setBusy(true);
                prefs.putString2(context, "DEFAULT_REGION", invitations.get(position).region);
            }
            if (shouldDelete) {
                showDeleteDialog(position);
            } else {
                openInvitation(invitations.get(position), position, holder);
            }

        } else {
            callback.onItemAction(position, invitations.get(position).invitationId,
                    invitations.get(position).institutionId, shouldDelete);
        }
    }
}
