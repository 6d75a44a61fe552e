/*
 * Lists organisations and decides what a tap on one does, based on stored preferences, the
 * organisation's region and the rows in the dashboard database. In single-selection mode a tap
 * only reports its position to the listener. Otherwise a tap can do one of several things. It can
 * start an SSO sign-in from a dialog, show an error screen, report the position, or open the card
 * template list. It can also hand a region mismatch to the callback, or send the user to the login
 * screen. The screens it opens replace the activity's FragmentContainer and go on the back stack.
 * getView builds each row's place text and verification badge.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import logging.Logger;
import app.prefs.SecurePreferences;
import app.dashboard.db.DashboardDatabase;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.CountryRepository;
import app.analytics.AnalyticsTracker;
import app.card2.CardTemplateListFragment;
import app.card2.InviteOnlyCardFragment;
import model.Organization;
import model.OrganisationError;

public class OrganisationAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    final Context context;
    final ArrayList<Organization> organisations;
    private final String instituteName;
    private final LayoutInflater inflater;
    /**
     * This one Bundle is reused by every openFragment call, with its keys overwritten each time.
     */
    private final Bundle bundle;
    private final OrganisationClickListener listener;
    /**
     * Shared by every analytics event this adapter logs. Each select event puts the institute name
     * and the user_registered flag again before logging.
     */
    private final HashMap <String, Object> extraData = new HashMap<>();   ;
    final SecurePreferences prefs;
    private DashboardDatabase storage;
    /**
     * Set only when the sign-in dialog for an isolated organisation is shown. Until then it is 0.
     */
    private int selectedPosition;
    /**
     * Stays false under the first constructor. When true, a tap skips every region, dialog and
     * analytics step.
     */
    private boolean singleSelection = false;
    OrganisationCallback callback;
    public interface OrganisationClickListener {
        void onItemSelected(int pos);
    }

    /**
     * The first argument is the region short code, and the second is the tapped position.
     * dialogShow is false from the single-item path and true from the multi-item path.
     */
    public interface OrganisationCallback {
        void onRegionMismatch(String regionName, int position, boolean dialogShow);
    }

    /**
     * The context must be a FragmentActivity, because it is cast to open fragments. The database
     * is reached through the application context.
     */
    public OrganisationAdapter(Context context,
                               ArrayList<Organization> organisations,
                               String instituteName,
                               OrganisationClickListener listener , OrganisationCallback callback
                                ) {
        this.context = context;
        this.callback= callback;
        this.storage= DashboardDatabase.getInstance(context.getApplicationContext());
        this.organisations = organisations;
        this.instituteName = instituteName;
        this.inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener= listener;
        this.activity= (FragmentActivity) context;
        this.bundle = new Bundle();
        this.prefs = new SecurePreferences();
    }

    /**
     * Leaves callback unset and takes the selection mode from the caller.
     */
    public OrganisationAdapter(Context context, ArrayList<Organization> organisations,  String instituteName,  OrganisationClickListener listener, boolean singleSelection) {
        this.context = context;
        this.storage= DashboardDatabase.getInstance(context.getApplicationContext());
        this.organisations = organisations;
        this.instituteName = instituteName;
        this.inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener= listener;
        this.activity= (FragmentActivity) context;
        this.bundle = new Bundle();
        this.prefs = new SecurePreferences();
        this.singleSelection=singleSelection;
    }

    /**
     * Any exception thrown along these branches, including the region lookup, database calls and
     * fragment commits, is caught by the outer try and logged. The tap then has no visible effect.
     */
    private void onOrganisationClicked(final int pos, View view) {
        try {
            if(singleSelection) {
                listener.onItemSelected(pos);
            } else {
                // A non-empty SUCCESS_DASHBOARD value takes the region-aware path. An empty value
                // leads to the login flow further down.
                if (!prefs.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    // Maps the organisation's country to its region's short code, the form
                    // DEFAULT_REGION is stored in.
                    String regionName = new CountryRepository().getRegionShortCode(context, organisations.get(pos).getCountry());

                    // The sign-in dialog shows only when three things all hold. getIsolated() must
                    // parse to true, so only the text "true", in any letter case, counts. The
                    // stored default region must match the organisation's region, ignoring case.
                    // And no token may be stored for the organisation's iid. The method then
                    // returns without reporting a selection.
                    if (Boolean.parseBoolean(organisations.get(pos).getIsolated()) &&
                            prefs.getString2(context, "DEFAULT_REGION").equalsIgnoreCase(regionName)
                            && storage.getTokenByIid(organisations.get(pos).getIid()) == null) {

                        //cache pos for post-login
                        selectedPosition = pos;
                        new AppDialogs(context, "",
                                context.getResources().getString(R.string.sso_organization_login_message_same_region),
                                context.getResources().getString(R.string.ok),
                                context.getResources().getString(R.string.cancel),
                                new ActionCallback() {
                                    @Override
                                    public void onResult(int resultCode, String fragmentNameForKey, String createCard, Organization organization) {

                                    }

                                    @Override
                                    public void onMessage(CharSequence charSequence) {

                                    }

                                    // This handler starts the SSO flow. It marks the app busy,
                                    // builds a sign-in URL for this organisation and position, and
                                    // opens it. Failures are logged.
                                    @Override
                                    public void onCancel() {
                                        try {
                                            AppState.getSharedInstance().setBusy(true);
                                            String url = AppUtils.buildSsoSignInUrlForCard(context, pos, organisations.get(pos), prefs);
                                            AppUtils.openUrlOrStore(context,  url);
                                        } catch (Exception e) {
                                            Logger.logException(e);
                                        }
                                    }

                                    @Override
                                    public void onDone() {

                                    }
                                });
                        return;
                    }

                    // An organisation-level error takes priority over its items and is shown only
                    // when it has a message.
                    if (organisations.get(pos).getError() != null && organisations.get(pos).getError().getMessage() != null) {
                        showError(organisations.get(pos).getError());
                        return;
                    }

                    // The single-item path logs the select event as a registered user before any
                    // checks. The event is logged even when the invite-only check below stops the
                    // flow.
                    if (organisations.get(pos).getItems().size() == 1) {
                        //extra data for the analytics event
                        extraData.put("institute-name", organisations.get(pos).getName());
                        extraData.put("user_registered", true);
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_SELECT_INSTITUTE, extraData);

                        // An invite-only item shows its invite-status error instead of being
                        // selected.
                        if (organisations.get(pos).getItems().get(0).getInviteStatus() != null &&
                                organisations.get(pos).getItems().get(0).getInviteStatus().isInviteOnly()) {
                            showError(organisations.get(pos).getItems().get(0).getInviteStatus().getError());
                            return;
                        }
                        try {
                            // A null region short code throws here. The catch below logs it, and
                            // nothing is selected.
                            Objects.requireNonNull(regionName);
                            if (regionName.equalsIgnoreCase(prefs.getString2(context, "DEFAULT_REGION"))) {
                                listener.onItemSelected(pos);
                            } else {

                                AppState.getSharedInstance().setBusy(true);
                                // The region differs from the default. If no iDeeDashboardUserInfo
                                // row exists for it, the callback handles the mismatch. Otherwise
                                // DEFAULT_REGION is switched to this region before the selection
                                // is reported, so later taps in this region take the direct
                                // branch.
                                boolean result = storage.recordExists("iDeeDashboardUserInfo", "region", regionName);
                                if (!result) {
                                    callback.onRegionMismatch(regionName, pos, false);

                                } else {
                                    prefs.putString2(context, "DEFAULT_REGION", regionName);
                                    listener.onItemSelected(pos);

                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        return;
                    }
                    // This path handles any item count other than one. It opens the card template
                    // list with the first item's card name and terms, so an empty item list makes
                    // get(0) throw, and the catch logs it. The region checks match the single-item
                    // path, except that mismatches are reported with dialogShow set to true.
                    boolean result = false;
                    try {
                        Objects.requireNonNull(regionName);
                        if (regionName.equalsIgnoreCase(prefs.getString2(context, "DEFAULT_REGION"))) {
                            openFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, activity, bundle, 0, organisations.get(pos).getItems().get(0).getCardName(), organisations.get(pos).getItems().get(0).getTermsCondition(), organisations.get(pos));
                        } else {
                            try {

                                AppState.getSharedInstance().setBusy(true);
                                result = storage.recordExists("iDeeDashboardUserInfo", "region", regionName);
                                if (!result) {
                                    callback.onRegionMismatch(regionName, pos, true);

                                } else {
                                    prefs.putString2(context, "DEFAULT_REGION", regionName);
                                    openFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, activity, bundle, 0, organisations.get(pos).getItems().get(0).getCardName(), organisations.get(pos).getItems().get(0).getTermsCondition(), organisations.get(pos));

                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                } else {
                    // In this branch SUCCESS_DASHBOARD is already empty, so both emptiness tests
                    // hold. A set multiple-organisations flag reports the selection. Otherwise the
                    // select event is logged as an unregistered user and login starts.
                    if (AppState.getSharedInstance().isMultipleOrganisations()
                            && prefs.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        listener.onItemSelected(pos);
                    } else if (prefs.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        //extra data for the analytics event
                        extraData.put("institute-name", organisations.get(pos).getName());
                        extraData.put("user_registered", false);
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_SELECT_INSTITUTE, extraData);

                        // After the login activity starts, the shared app state is marked locked
                        // and hidden.
                        AppUtils.startActivityWithExtras(activity, LoginEmailPhoneActivity.class, null, true, "Log In");
                        AppState.getSharedInstance().setLocked(true);
                        AppState.getSharedInstance().setHidden(true);
                    }
                }
            }
        }catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The Bundle handed in here is attached as the fragment's arguments. The position is stored as
     * text, so 0 becomes "0". Adding the transaction to the back stack under the tag means Back
     * returns to this list.
     */
    private void openFragment (Fragment fragment, String tag, FragmentActivity activity,
                               Bundle bundle, int position, String cardName, String termsCondition, Organization organization) {

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        bundle.putParcelable("ORGANIZATION_MODEL", organization);
        bundle.putString("CARD_NAME", cardName);
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putString("INSTITUTE_NAME", instituteName);
        bundle.putString("TERMS_CONDITION", termsCondition);
        fragment.setArguments(bundle);
        fragmentTransaction.addToBackStack(tag);
        //set fragment main layout container id
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Uses a fresh Bundle that carries only the message. A null error object throws inside the try
     * and is only logged.
     */
    private void showError(OrganisationError errorMessage) {
        try {
            String error = errorMessage.getMessage();
            Bundle bundle = new Bundle();
            Fragment fragment = new InviteOnlyCardFragment();
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            bundle.putString("ERROR_MESSAGE", error);
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(InviteOnlyCardFragment.TAG);
            //set fragment main layout container id
            fragmentTransaction.replace(R.id.FragmentContainer, fragment);
            fragmentTransaction.commit();
        }catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Gives the caller the position cached for the isolated-organisation sign-in, so the flow can
     * resume after login.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return organisations.size();
    }

    @Override
    public Object getItem(int position) {
        return organisations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        final OrganisationViewHolder holder;
        final View rowView;
        // A recycled row gets its holder back from the view's tag instead of looking up its views
        // again.
        if (convertView == null) {
            holder = new OrganisationViewHolder();
            rowView = inflater.inflate(R.layout.adapter_organisation_result, parent, false);
            //row layout
            holder.organisationParent =  rowView.findViewById(R.id.linear_org_parent);
            holder.verificationParent = rowView.findViewById(R.id.layout_verification_parent);
            //row items
            holder.instituteNameView = rowView.findViewById(R.id.institute_name);
            holder.institutePlaceView = rowView.findViewById(R.id.institute_place_name);
            holder.verificationIcon = rowView.findViewById(R.id.iv_verification);
            holder.verificationStatusView =rowView.findViewById(R.id.tv_verification_status);

            rowView.setTag(holder);
        } else {
            //holder exists, get row items
            holder = (OrganisationViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Builds the place text from the non-empty parts. For example, city Pune, state MH and
        // country India give "Pune, MH, India". With no city, a locality takes its place. The
        // locality and state-less branches test for null with ==, so an empty city or state skips
        // them. For example, city "" with a state and a country falls through to the country
        // alone.
        String placeName;
        holder.instituteNameView.setText(organisations.get(position).getName());
        holder.instituteNameView.setContentDescription(context.getResources().getString(R.string.id123_double_tap_to_create_card) + " " +   organisations.get(position).getName());
        if (!AppUtils.isNullOrEmpty(organisations.get(position).getCity())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getState())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry()) ) {
            placeName =   organisations.get(position).getCity() + ", " +  organisations.get(position).getState() + ", " +  organisations.get(position).getCountry();

        } else if (organisations.get(position).getCity() == null
                && !AppUtils.isNullOrEmpty(organisations.get(position).getLocality())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getState())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())
                ) {
            placeName = organisations.get(position).getLocality() +", " + organisations.get(position).getState() +", " +  organisations.get(position).getCountry();
        } else if (organisations.get(position).getCity() == null
                && !AppUtils.isNullOrEmpty(organisations.get(position).getLocality())
                && organisations.get(position).getState() == null
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())

                ) {
            placeName = organisations.get(position).getLocality() +", " +  organisations.get(position).getCountry();
        } else if (!AppUtils.isNullOrEmpty(organisations.get(position).getCity())
                && organisations.get(position).getState() == null
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())
                ) {
            placeName = organisations.get(position).getCity() +", " +  organisations.get(position).getCountry();
        } else {
            placeName =  organisations.get(position).getCountry();
        }

        holder.institutePlaceView.setText(placeName);
        // The tap listener is set again on each bind so it carries this row's current position.
        holder.organisationParent.setOnClickListener(v ->  onOrganisationClicked(position, v));

        try {

            // Every branch sets the visibility of the verification area, so a recycled row never
            // keeps the previous row's badge. The label and colour come from the status, and the
            // colour string goes through Color.parseColor.
            if (organisations.get(position).getVerification() != null) {
                holder.verificationParent.setVisibility(View.VISIBLE);
                holder.verificationStatusView.setText(organisations.get(position).getVerification().getStatus().getLabel());
                holder.verificationStatusView.setTextColor(Color.parseColor(organisations.get(position).getVerification().getStatus().getColor()));
                // The check icon shows only for the status code SUCCESS. Any other code hides it.
                if (organisations.get(position).getVerification().getStatus().getCode().equals("SUCCESS")) {
                    holder.verificationIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_verified));
                    holder.verificationIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.verificationIcon.setVisibility(View.GONE);
                }
            } else {
                holder.verificationParent.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // invalid verification data hides the verification area of the row
            holder.verificationParent.setVisibility(View.GONE);
        }

        return rowView;
    }

    private class OrganisationViewHolder {
        LinearLayout organisationParent, verificationParent;
        TextView instituteNameView, institutePlaceView,  verificationStatusView ;
        androidx.appcompat.widget.AppCompatImageView verificationIcon;
    }
}
