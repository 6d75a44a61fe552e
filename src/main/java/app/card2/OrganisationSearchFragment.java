/*
 * Shows the organisation search results for the criteria passed in the fragment arguments, and
 * leads a chosen organisation into card issuing. Searches go out through OrganizationSearchService
 * and return as Otto events. Each response is merged into pendingOrganisations, de-duplicated by
 * id and sorted by name into the shown list. More pages are requested when the list is scrolled to
 * its end or pulled to refresh. Choosing a row submits a card request, and its reply opens a card
 * form, an edit screen or an SSO check. When a row's region differs, an email or SSO login chain
 * runs first, with pendingPosition and pendingLoginFlag carrying the chosen row until the card
 * flow resumes.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AuthPresenter;
import app.account.AuthSuccessEvent;
import app.account.AuthenticateEmailErrorEvent;
import app.account.CheckUserSuccess;
import app.account.LoginEmailDataErrorEvent;
import app.account.PlayIntegrityApi;
import app.analytics.AnalyticsTracker;
import com.squareup.otto.Subscribe;
import app.cache.CardDetailErrorEvent;
import app.cache.CardResult;
import app.cache.CardSubmitter;
import app.cache.CardSuccess;
import app.cache.ItemCache;
import app.card.Card;
import app.card.SsoSettings;
import app.dashboard.db.DashboardDatabase;
import model.CardField;
import model.CardResponse;
import logging.Logger;
import app.login.region.RegionLoginFragment;
import model.Organization;
import app.prefs.SecurePreferences;
import app.ui.EmailListAdapter2;
import app.ui.OrganisationAdapter;
import app.util.ActionCallback;
import app.util.AppDialogs;
import app.util.AppUtils;
import app.util.AuthMode;
import app.util.CountryRepository;
import app.util.DeviceIdProvider;
import app.util.EmailActionDialog;
import app.util.ErrorMessages;
import app.util.LoadingDialog;

import auth.JwtUtils;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import org.ralmeno.OrganizationErrorEvent;
import org.ralmeno.OrganizationSearchEvent;
import org.ralmeno.OrganizationSearchService;

public class OrganisationSearchFragment extends BaseProgressFragment  implements View.OnClickListener, OrganisationAdapter.OrganisationClickListener, OrganisationAdapter.OrganisationCallback, PlayIntegrityApi.TokenListener {

    /**
     * Used as the back stack tag for fragments opened from here, and as the class tag handed to
     * the email verification activity.
     */
    public static String TAG = OrganisationSearchFragment.class.getSimpleName();
    /**
     * The list the adapter shows. It is package-private so OrganisationSelectionCallback can read
     * rows by position. Its contents survive view recreation, because only the view is rebuilt.
     */
    final ArrayList<Organization> organisations = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach. Event handlers and OrganisationSelectionCallback
     * read it, so they depend on the fragment still being attached.
     */
    Context context;
    /**
     * Passed with every search request. defaultRadius goes into the service's offset parameter,
     * not the radius parameter.
     */
    private final String distanceUnit = "mi", defaultRadius = "10";
    /**
     * Total count reported by the last search response. Paging runs only while it is at least 5
     * and larger than the number of rows shown.
     */
    private int totalResults = 0;
    /**
     * isLoadingMore makes the progress callbacks use the inline spinner instead of the loading
     * dialog. hasLoadedInitial stops the first search from running again when the view is
     * recreated.
     */
    private boolean isLoadingMore = false, hasLoadedInitial = false;
    private TextView instituteNameView;
    private TextView selectedInstituteView;
    private TextView requestInstituteNameView;
    private LinearLayout mainLayout;
    private LinearLayout noInstituteLayout;
    private ListView organisationListView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout selectInstituteLayout;
    private OrganizationSearchService searchApi;
    private ProgressBar progressView;
    private OrganisationAdapter organisationAdapter;
    private LinearLayout addRequestLayout;
    private TextView searchSimilarView;
    private TextView addNewInstitutionView;
    private SecurePreferences preferenceStore;
    final private String exactSearchType = "exact";
    final private String relativeSearchType = "relative";
    /**
     * Start position for the first page. It is only ever "0"; later pages pass the current list
     * size instead.
     */
    private String startIndex = "0";
    private String searchType;
    /**
     * Set by the similar-institutions button. onOrganisationResponseEvent uses it to tell an empty
     * similar search from an empty exact search.
     */
    private boolean isRelativeSearch = false;
    /**
     * End position of the last scroll that reached the bottom. It keeps repeated scroll callbacks
     * at the same position from sending the same page request twice.
     */
    private int lastScrollEnd;
    public RelativeLayout emailPopupLayout;
    private ListView emailListView;
    private TextView cancelButton;
    /**
     * The pending fields hold the row and mode chosen before a login or region switch. The card
     * flow resumes from them after onActivityResult, onResume or the region login callback.
     */
    private String pendingOrganisationName;
    private int pendingPosition;
    private boolean pendingLoginFlag;
    private boolean isRegisterFlow;
    private CoordinatorLayout coordinatorLayout;
    private AuthPresenter emailLoginApi;
    /**
     * Every organisation received from every page so far, unsorted and possibly repeated. The
     * shown list is rebuilt from it after each response.
     */
    private final ArrayList<Organization> pendingOrganisations = new ArrayList<>();
    /**
     * Reported as the analytics criteria when both a zip code and a name were searched.
     */
    private final String[] criteriaKeys = new String[]{"zip", "name"};
    /**
     * Reused for each analytics event: it is cleared and refilled with latitude and longitude.
     */
    private final ArrayList<String> coordinates = new ArrayList<>();
    private android.app.Dialog progressDialog2;
    private DashboardDatabase instituteRepository;
    /**
     * pendingEmail becomes the saved EMAIL_ID once authentication succeeds. authToken comes from
     * the check-user reply and is cleared on any login failure.
     */
    private String pendingEmail, authToken;
    /**
     * defaultRegionAtStart is the DEFAULT_REGION value when the SSO dialog was shown. onResume
     * resumes the pending card flow only if that preference has changed since.
     */
    private String defaultRegionAtStart;
    private boolean pendingSsoDialog = false;
    /**
     * appId through userPhoneCountry are saved by startSsoLogin so that onResult can send them
     * with the integrity token once it arrives.
     */
    private String appId;
    private String sessionKey;
    private String appType;
    private String requestToken;
    private String flowType;
    private String userCountry;
    private String userPhoneCountry;
    private Toolbar toolbar;
    /**
     * Created in onItemSelected. issueCardRequest uses the same instance, so a card check needs a
     * prior row selection.
     */
    private CardSubmitter cardApi;

    /**
     * Reads the search criteria map under HASH_MAP_KEY from the fragment arguments on every call.
     * Without arguments it returns an empty map, so lookups give null instead of throwing.
     */
    private HashMap<String, String> getInstituteArgs() {
        HashMap<String, String> args =  new HashMap<>();
        Bundle fragmentBundle = getArguments();
        if(fragmentBundle != null && fragmentBundle.getSerializable("HASH_MAP_KEY") != null)
            args = (HashMap<String, String>) fragmentBundle.getSerializable("HASH_MAP_KEY");
        return args;
    }

    /**
     * Packs the criteria into the same keys getInstituteArgs reads, so FilterFragment receives the
     * current search in the form this fragment expects back.
     */
    private HashMap<String, String> buildFilterArgs(String instituteKey, String instituteName, String organisationName, String countryShortName, String latitude, String longitude, String zipCode, String radius, String userCountry, String phoneShortName, String phoneFullName) {
        HashMap<String, String> filterArgs =  new HashMap<>();
        filterArgs.put("INSTITUTE_VALUE", instituteKey);
        filterArgs.put("INSTITUTE_NAME", instituteName);
        filterArgs.put("ORGANISATION_NAME", organisationName);
        filterArgs.put("ORGANISATION_COUNTRY_CODE", countryShortName);
        filterArgs.put("ORGANISATION_LATITUDE", latitude);
        filterArgs.put("ORGANISATION_LONGITUDE", longitude);
        filterArgs.put("ORGANISATION_ZIP_CODE", zipCode);
        filterArgs.put("ORGANISATION_RADIUS", radius);
        filterArgs.put("USER_COUNTRY_SHORT_NAME", userCountry);
        filterArgs.put("PHONE_COUNTRY_SHORT_NAME", phoneShortName);
        filterArgs.put("PHONE_COUNTRY_FULL_NAME", phoneFullName);
        return filterArgs;
    }

    /**
     * The next page's start position is the number of rows already shown. For example, 20 rows
     * give "20".
     */
    private String getResultCountString(ArrayList<Organization> organisations){
        return String.valueOf(organisations.size());
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state comes from
     * arguments and fields rather than constructor parameters.
     */
    public OrganisationSearchFragment(){}

    /**
     * Handles a card whose first operation is check-card-exists. With forced SSO, a stored and
     * unexpired JWT for the card's iid leads to an existence check; otherwise the user is asked to
     * sign in. Without forced SSO, the card form opens for the pending row.
     */
    private void handleCardExists(CardSuccess cardResponse) {
        String jwtToken = DashboardDatabase.getInstance(context).getTokenByIid(cardResponse.getCard().getIid());
        SsoSettings ssoSettings = cardResponse.getCard().getCardDetails().getSsoSettings();
        if (ssoSettings != null && ssoSettings.getForceSso()) {
            if (!AppUtils.isNullOrEmpty(jwtToken) && !new JwtUtils().isTokenExpired(jwtToken)) {
                checkCardExists(cardResponse.getCard().getCardDetails().getProviderId(), cardResponse.getCard());
            } else {
                showForceLoginDialog(cardResponse);
            }
        } else {
            CardFormFragment2 cardFormInputFragment = new CardFormFragment2();
            // Uses the first card's name of the row saved in pendingPosition, so it relies on
            // onItemSelected having stored that position.
            AppUtils.showFullCardFragment(cardFormInputFragment, requireActivity(), TAG, new Bundle(), 0, organisations.get(pendingPosition), null, cardResponse.getCard().getCardDetails(), cardResponse.getCard().getCardDetails().getProviderId(), true, organisations.get(pendingPosition).getCards().get(0).getCardName(), true, true, "", "");
        }
    }

    // Pops the back stack only when there is an entry to return to.
    private void popBackStackSafely() {
        try {
            FragmentActivity activity = getActivity();

            // If the fragment is already detached, getActivity returns null and the resulting
            // exception is logged by the catch below.
            FragmentManager fm = activity.getSupportFragmentManager();

            int backStackCount = fm.getBackStackEntryCount();
            if (backStackCount >= 2) {
                getFragmentManager().popBackStack();
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Case-sensitive ordering by name, applied before de-duplication and again to the result.
     */
    private static int compareByName(Organization o1, Organization o2){
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * Orders by id ignoring case, so it returns 0 only when the ids match ignoring case. TreeSet
     * drops any element that compares 0 to one already present.
     */
    private static int isSameOrganisationName(Object o1, Object o2) {
        Organization doc1 = (Organization) o1, doc2 = (Organization) o2;
        return doc1.getId().compareToIgnoreCase(doc2.getId());
    }

    /**
     * Called when a request starts. A paging request shows the inline spinner under the list; any
     * other request opens a new loading dialog.
     */
    @Override
    public void onStart2() {
        if (isLoadingMore) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressDialog2 = LoadingDialog.show(getActivity());
        }
    }

    @Override
    public void onPrepare() {
        try{
            // isLoadingMore is reset here, so only the request that set it uses the inline
            // spinner. Any exception in this callback is ignored.
            if (isLoadingMore) {
                isLoadingMore = false;
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressDialog2.show();
            }
        }catch (Exception e){
            //ignore
        }
    }

    @Override
    public void onFinish() {
        // Hides both indicators, because either one may have been shown. A missing dialog only
        // raises an exception, which is ignored.
        try {
            progressView.setVisibility(View.GONE);
            progressDialog2.dismiss();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Receives the integrity token requested in startSsoLogin and authenticates with the values
     * saved there. The reply arrives as AuthSuccessEvent or AuthenticateEmailErrorEvent.
     */
    @Override
    public void onResult(String token) {
        emailLoginApi.authenticateUser(requireContext(), appId, sessionKey, appType, requestToken , flowType, userCountry, "Android", userPhoneCountry, "Android", this, token, preferenceStore.getString2(requireContext(), "CURRENT_REGION"));

    }

    /**
     * Stores the row for the later handlers, then sends an "initialize" submit for that row's
     * first card template. The reply arrives through onIssueCardServerEvent,
     * onIssueCardServerErrorEvent or onCardDetailErrorEvent.
     */
    @Override
    public void onItemSelected(int position) {
        pendingPosition = position;
        cardApi = new CardSubmitter();
        cardApi.submitCard(context, "YOUR_APP_ID", AppUtils.getAppVersion(context, false), context.getResources().getString(R.string.app_type), "search", null, null, organisations.get(position).getCards().get(0).getTemplateId(), preferenceStore.getString2(context, "USER_TOKEN"), preferenceStore.getString2(context, "DEVICE_TOKEN"), null, this, "initialize",0, organisations.get(position).getInstituteId(), null, organisations.get(position).getIid());
    }

    /**
     * A row with exactly one card goes straight to card submission. With more cards, the template
     * list opens so the user can pick one, seeded with the first card's name and terms.
     */
    public void onOrganisationChosen(){
        final int selectedIndex = organisationAdapter.getSelectedPosition();
        if (organisations.get(selectedIndex).getCards().size() == 1){
            onItemSelected(selectedIndex);
        } else {
            openCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) context, new Bundle(), 0, organisations.get(selectedIndex).getCards().get(0).getCardName(), organisations.get(selectedIndex).getCards().get(0).getTermsCondition(), organisations.get(selectedIndex));
        }
    }

    /**
     * Package-private and final so OrganisationSelectionCallback can call it. The organisation,
     * card name, position and terms travel in the bundle. INSTITUTE_NAME carries the institution
     * string resource.
     */
    final void openCardFragment(Fragment cardFragment, String tag, FragmentActivity fragmentActivity, Bundle bundle, int position, String cardName, String termsCondition, Organization organization){
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        bundle.putParcelable("ORGANIZATION_MODEL", organization);
        bundle.putString("CARD_NAME", cardName);
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));

        String instituteName = this.getInstituteArgs().get("INSTITUTE_NAME");
        String newInstitutionText = getResources().getString(R.string.institution);
        bundle.putString("INSTITUTE_NAME", newInstitutionText);
        bundle.putString("TERMS_CONDITION", termsCondition);

        cardFragment.setArguments(bundle);
        // Adding to the back stack lets Back return to these results. popBackStackSafely depends
        // on that count.
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, cardFragment);
        transaction.commit();
    }

    /**
     * Builds the footer below the results, offering to suggest a missing institution. It counts
     * toward the list's totalItemCount, which the scroll check compares against.
     */
    private void addNotFoundFooter() {
        View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.can_not_find_organization, null);
        String instituteName = this.getInstituteArgs().get("INSTITUTE_NAME");
        String newInstitutionText = getResources().getString(R.string.institution);
        if (!AppUtils.isNullOrEmpty(newInstitutionText)) {
            TextView footerRequestView = view1.findViewById(R.id.request_institute_name);

            SpannableString part1 = new SpannableString(getString(R.string.request_to_add_your));
            SpannableString part2 = new SpannableString( newInstitutionText.toLowerCase() + "?");
            SpannableString part3 = new SpannableString(getString(R.string.suggest_it_here));
            // Only the last part is coloured and underlined to look like a link. The click itself
            // is handled by the view's listener, not by a ClickableSpan.
            part3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, part3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            part3.setSpan(new UnderlineSpan(), 0, part3.length(), 0);

            footerRequestView.append(part1);
            footerRequestView.append(" ");
            footerRequestView.append(part2);
            footerRequestView.append("\n");
            footerRequestView.append(part3);

            footerRequestView.setMovementMethod(LinkMovementMethod.getInstance());

            // A tap anywhere on the footer text opens the suggestion page.
            footerRequestView.setOnClickListener(v -> onSuggestClick(v));

            String addRequestDescription = getResources().getString(R.string.request_to_add_your) + " " +
                    newInstitutionText.toLowerCase() + "? " +
                    getResources().getString(R.string.suggest_an_institution);

            // Screen readers get the whole sentence as one description instead of the three
            // separate parts.
            view1.findViewById(R.id.add_request_linear).setContentDescription(addRequestDescription);
        }
        organisationListView.addFooterView(view1);
    }

    /**
     * The first setup of this instance runs the initial search, unless an organisation was
     * passed in, which is then shown alone. On recreation the adapter is rebound to the kept list,
     * and the empty state is shown if nothing was loaded.
     */
    private void setupResultList(){
        // The service and preference store are created on every view creation, so later searches
        // and event handlers use the current instances.
        searchApi = new OrganizationSearchService();
        preferenceStore = new SecurePreferences();
        String instituteName = this.getInstituteArgs().get("INSTITUTE_NAME");
        String newInstitutionText = getResources().getString(R.string.institution);
        // An organisation passed in the arguments replaces the first search, and is shown as the
        // only row.
        Organization organizationExistingData = Organization.fromString(this.getInstituteArgs().get("ORGANISATION_MODEL"));
        showSelectedInstitution(newInstitutionText);
        showNoResultsMessage(newInstitutionText, getResources().getString(R.string.we_couldnt_find_exact), getString(R.string.try_searching));

        if (!this.hasLoadedInitial) {
            this.hasLoadedInitial = true;
            organisations.clear();
            // On the first setup the list is emptied before the adapter binds to it, so rows left
            // from any earlier use do not show.
            this.organisationAdapter = new OrganisationAdapter(getActivity(), organisations, newInstitutionText, this, this);
            organisationListView.setAdapter(this.organisationAdapter);
            startIndex = "0";

            if (organizationExistingData != null) {
                organisations.add(organizationExistingData);
                organisationAdapter.notifyDataSetChanged();
            } else {
                // The first search is exact unless a similar search had already been turned on.
                searchType = isRelativeSearch ? relativeSearchType : exactSearchType;
                searchOrganisations(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), this.getInstituteArgs().get("INSTITUTE_VALUE"), searchType, this.getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"), this.getInstituteArgs().get("ORGANISATION_LATITUDE"), this.getInstituteArgs().get("ORGANISATION_LONGITUDE"), this.getInstituteArgs().get("ORGANISATION_ZIP_CODE"), this.getInstituteArgs().get("ORGANISATION_RADIUS"), distanceUnit, this.getInstituteArgs().get("ORGANISATION_NAME"), defaultRadius, startIndex, this.getInstituteArgs().get("USER_COUNTRY_SHORT_NAME"), this.getInstituteArgs().get("PHONE_COUNTRY_SHORT_NAME"));
            }
        } else {
            this.organisationAdapter = new OrganisationAdapter(getActivity(), organisations, newInstitutionText, this, this);
            organisationListView.setAdapter(this.organisationAdapter);

            // A recreated view has no footer yet, so one is added when rows exist. With no rows,
            // the empty state is restored instead of an empty list.
            if(organisations.size() > 0) {
                addNotFoundFooter();
            }else {
                addRequestLayout.setVisibility(View.VISIBLE);
                organisationListView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.INVISIBLE);
                noInstituteLayout.setVisibility(View.VISIBLE);
            }
        }

        // Pull-to-refresh loads the next page instead of reloading from the start.
        refreshLayout.setOnRefreshListener(() -> onRefreshRequested());
        organisationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list is at its end when the first visible item plus the visible count equals
                // the total. For example, 3 + 7 = 10 of 10 triggers once. Scrolling back and
                // returning to 10 does not trigger again, because lastScrollEnd already holds 10.
                int lastScrollEnd = firstVisibleItem + visibleItemCount;
                if (lastScrollEnd == totalItemCount && OrganisationSearchFragment.this.lastScrollEnd != lastScrollEnd) {
                    OrganisationSearchFragment.this.lastScrollEnd = lastScrollEnd;
                    // A page is requested only when more results exist. For example, 20 shown of
                    // 45 requests from "20"; 45 of 45, or a total below 5, sends nothing.
                    if (organisations.size() > 0 && totalResults >= 5) {
                        if (totalResults > organisations.size()) {
                            isLoadingMore = true;
                            searchType = isRelativeSearch ? relativeSearchType : exactSearchType;
                            searchOrganisations(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getInstituteArgs().get("INSTITUTE_VALUE"), searchType, getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"), getInstituteArgs().get("ORGANISATION_LATITUDE"), getInstituteArgs().get("ORGANISATION_LONGITUDE"), getInstituteArgs().get("ORGANISATION_ZIP_CODE"), getInstituteArgs().get("ORGANISATION_RADIUS"), distanceUnit, getInstituteArgs().get("ORGANISATION_NAME"), defaultRadius, getResultCountString(organisations), getInstituteArgs().get("USER_COUNTRY_SHORT_NAME"), getInstituteArgs().get("PHONE_COUNTRY_SHORT_NAME"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the header with the institution label and a two-line suggestion prompt. Text is
     * appended, so it relies on freshly inflated views that start empty.
     */
    private void showSelectedInstitution(String newInstitutionText) {
        if(!AppUtils.isNullOrEmpty(newInstitutionText)){
            instituteNameView.setText(newInstitutionText);
            SpannableString part1 = new SpannableString(getString(R.string.request_to_add_your));
            SpannableString part2 = new SpannableString( newInstitutionText.toLowerCase() + "?");
            SpannableString part3 = new SpannableString(getString(R.string.suggest_an_institution));
            part3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, part3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            part3.setSpan(new UnderlineSpan(), 0, part3.length(), 0);

            requestInstituteNameView.append(part1);
            requestInstituteNameView.append(" ");
            requestInstituteNameView.append(part2);
            requestInstituteNameView.append("\n");
            requestInstituteNameView.append(part3);

            requestInstituteNameView.setMovementMethod(LinkMovementMethod.getInstance());

            // The whole prompt is clickable, as with the footer, not only the underlined part.
            requestInstituteNameView.setOnClickListener(v -> onAddRequestClick(v));

            String addRequestDescription = getResources().getString(R.string.request_to_add_your) + " " +
                    newInstitutionText.toLowerCase() + "? " +
                    getResources().getString(R.string.suggest_an_institution);
            String selectInstituteDescription = getResources().getString(R.string.select_your) + newInstitutionText;

            addRequestLayout.setContentDescription(addRequestDescription);
            selectInstituteLayout.setContentDescription(selectInstituteDescription);
            AppUtils.setAccessibilityDescription(selectInstituteLayout, selectInstituteDescription);
        }
    }

    /**
     * Builds the no-results text as the message, a line break, the searched name in bold, then the
     * hint. The first argument is only checked for being non-empty. The text is appended, so the
     * caller clears the view first when replacing it.
     */
    private void showNoResultsMessage(String newInstitutionText, String hardCodedText, String alternateHardCodedText) {
        if(!AppUtils.isNullOrEmpty(newInstitutionText)){
            String instituteName = this.getInstituteArgs().get("ORGANISATION_NAME");
            String description = hardCodedText + " " + instituteName + " " + alternateHardCodedText;
            SpannableString part1 = new SpannableString(hardCodedText + "");
            SpannableString part2 = new SpannableString(instituteName + "");
            SpannableString part3 = new SpannableString( alternateHardCodedText);
            part2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            selectedInstituteView.append(part1);
            selectedInstituteView.append(" ");
            selectedInstituteView.append("\n");
            selectedInstituteView.append(part2);
            selectedInstituteView.append(" ");
            selectedInstituteView.append(part3);

            selectedInstituteView.setMovementMethod(LinkMovementMethod.getInstance());
            selectedInstituteView.setContentDescription(description);
        }
    }

    /**
     * Sets the bold title on the support action bar and, when present, on the activity's toolbar,
     * which is also marked as an accessibility heading.
     */
    private void setupToolbar(String toolbarTitle) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if(appCompatActivity != null && appCompatActivity.getSupportActionBar() != null){
            androidx.appcompat.app.ActionBar actionBar = appCompatActivity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            Spannable textSpan = new SpannableString(toolbarTitle);
            textSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(textSpan);
        }

        if (toolbar != null) {
            toolbar.setTitle(toolbarTitle);
            toolbar.setContentDescription(toolbarTitle);
            androidx.core.view.ViewCompat.setAccessibilityHeading(toolbar, true);
        }
    }

    /**
     * Saves the pending row, then lists the user's emails with an add-another entry at the end.
     * Choosing an entry continues in onEmailChosen.
     */
    private void showEmailPopup(final String organizationName, final int position, final boolean shouldOpenCard) {
        pendingOrganisationName = organizationName;
        pendingPosition = position;
        pendingLoginFlag = shouldOpenCard;
        ArrayList<String> emailList = new ArrayList<>();
        ArrayList<String> userEmails = instituteRepository.getAllUserEmails();
        if (userEmails != null && userEmails.size() > 0) {
            for (String email : userEmails) {
                // The same email can appear more than once in the database; only its first
                // occurrence is listed.
                if (!emailList.contains(email)) {
                    emailList.add(email);
                }
            }
        } else {
            // With no stored users, the list falls back to the saved alternate emails plus the
            // saved EMAIL_ID.
            if (preferenceStore.getRegionList("ALTERNATE_EMAILS") != null) {
                emailList.addAll(preferenceStore.getRegionList("ALTERNATE_EMAILS"));
            }
            emailList.add(preferenceStore.getString2(Id123Application.Companion.getContext(), "EMAIL_ID"));
        }

        String addMoreEmail = context.getResources().getString(R.string.add_another_email);
        // The add-another entry is always last. onEmailChosen recognises it by comparing against
        // the same string, ignoring case.
        emailList.add(addMoreEmail);
        EmailListAdapter2 adapter = new EmailListAdapter2(getActivity(), emailList, email ->
                onEmailChosen(organizationName, position, shouldOpenCard, email)
        );
        emailListView.setAdapter(adapter);
        // Tapping the dimmed popup background closes it without choosing.
        emailPopupLayout.setOnClickListener(view -> onEmailPopupCancel(view));
        emailPopupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Add-another opens the region login for the organisation's country, and
     * OrganisationSelectionCallback resumes the card flow for the row after that login. Any other
     * email starts the check-user request with it. Both paths save the name as CURRENT_REGION
     * first.
     */
    private void onEmailChosen(String organizationName, int position, boolean shouldOpenCard, String selectedEmail) {
        String addMoreEmail = context.getResources().getString(R.string.add_another_email);
        if (addMoreEmail.equalsIgnoreCase(selectedEmail)) {
            preferenceStore.putString2(context, "CURRENT_REGION", organizationName);
            Bundle regionBundle = new Bundle();
            CountryRepository countryRepository = new CountryRepository();
            String regionCode = countryRepository.getRegionShortCode(context, organisations.get(position).getCountry());
            regionBundle.putString("REGION", regionCode);
            AppUtils.showCardModelFragment(
                    context,
                    new RegionLoginFragment(new OrganisationSelectionCallback(OrganisationSearchFragment.this, shouldOpenCard, position)),
                    RegionLoginFragment.TAG,
                    regionBundle,
                    false,
                    new Card()
            );
        } else {
            pendingEmail = selectedEmail;
            preferenceStore.putString2(context, "CURRENT_REGION", organizationName);
            startLoginRequest(context, "YOUR_APP_ID", AppUtils.getAppVersion(context, false), context.getResources().getString(R.string.app_type), selectedEmail, new DeviceIdProvider().getDeviceId(context));
        }
        // The popup closes after either choice.
        emailPopupLayout.setVisibility(View.GONE);
    }

    /**
     * Handles the region dialog's buttons. Continue logs in with the saved EMAIL_ID, and change
     * email opens the picker. Cancel clears CURRENT_REGION so no region is left pending.
     */
    private void onRegionDialogAction(String organizationName, int position, boolean shouldOpenCard, View view) {
        switch (view.getId()) {
            case R.id.btn_change_email:
                showEmailPopup(organizationName, position, shouldOpenCard);
                break;
            case R.id.btn_continue:
                pendingEmail = preferenceStore.getString2(getActivity(), "EMAIL_ID");
                preferenceStore.putString2(context, "CURRENT_REGION", organizationName);
                startLoginRequest(context, "YOUR_APP_ID", AppUtils.getAppVersion(context,false), context.getResources().getString(R.string.app_type), preferenceStore.getString2(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(context));
                break;
            case R.id.btn_cancel:
                preferenceStore.putString2(getActivity(),"CURRENT_REGION","");
                break;
        }
    }

    private void onEmailPopupCancel(View view) {
        emailPopupLayout.setVisibility(View.GONE);
    }

    /**
     * Uses the same paging rule as the scroll listener, but without setting isLoadingMore, so the
     * loading dialog shows instead of the inline spinner.
     */
    private void onRefreshRequested(){
        AnalyticsTracker.logEvent(null,null,null);
        if(organisations.size() > 0){
            if(totalResults >= 5){
                if(totalResults > organisations.size()){
                    searchType = isRelativeSearch ? relativeSearchType : exactSearchType;
                    searchOrganisations(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), this.getInstituteArgs().get("INSTITUTE_VALUE"), searchType, this.getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"), this.getInstituteArgs().get("ORGANISATION_LATITUDE"), this.getInstituteArgs().get("ORGANISATION_LONGITUDE"), this.getInstituteArgs().get("ORGANISATION_ZIP_CODE"), this.getInstituteArgs().get("ORGANISATION_RADIUS"), distanceUnit, this.getInstituteArgs().get("ORGANISATION_NAME"), defaultRadius, getResultCountString(organisations), this.getInstituteArgs().get("USER_COUNTRY_SHORT_NAME"), this.getInstituteArgs().get("PHONE_COUNTRY_SHORT_NAME"));
                }
            }
        }
        // The refresh animation stops at once; progress for any request is shown by the progress
        // callbacks.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reached from the footer prompt, the header prompt and the add-institution button.
     */
    private void openSuggestInstitution(){
        AppUtils.openUrlOrStore(getContext(), "https://www.suggest.example/suggest-institution/");
    }

    private void onSuggestClick(View view) {
        openSuggestInstitution();
    }

    private void onAddRequestClick(View view) {
        openSuggestInstitution();
    }

    /**
     * Saves the region code derived from the user's country as CURRENT_REGION, then starts the
     * search with this fragment as listener. The result arrives as OrganizationSearchEvent or
     * OrganizationErrorEvent. The next page position goes in startIndex.
     */
    private void searchOrganisations(Context context, String appId, String apiVersion, String appType, String institute, String searchType, String country, String latitude, String longitude, String zipCode, String radius, String distanceUnit, String organisationName, String offset, String startIndex, String userCountry, String userPhoneCountry) {
        String filterBy = AppUtils.isNullOrEmpty("") ? "0" : null;
        String regionCode = new CountryRepository().getRegionShortCode(context, userCountry);
        // This overwrites any CURRENT_REGION set by a login in progress.
        preferenceStore.putString2(context, "CURRENT_REGION", regionCode);
        searchApi.searchOrganizations(context, appId, apiVersion, appType, filterBy, searchType, country, latitude, longitude, zipCode, radius, distanceUnit, organisationName, offset, startIndex, userCountry, userPhoneCountry, this, regionCode);
    }

    /**
     * Binds the fields to the inflated layout. It has to run before setupResultList and
     * onPostResume, which use these views.
     */
    @Override
    public void onViewCreated2(View view) {
        // The toolbar belongs to the activity layout, so it is looked up on the activity rather
        // than on this view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        requestInstituteNameView = view.findViewById(R.id.request_institute_name);
        addRequestLayout = view.findViewById(R.id.add_request_linear);
        instituteNameView = view.findViewById(R.id.select_institute_name);
        mainLayout = view.findViewById(R.id.linearLayout_main);
        noInstituteLayout = view.findViewById(R.id.no_institute_linear);
        organisationListView = view.findViewById(R.id.organisation_list_view);
        selectInstituteLayout = view.findViewById(R.id.linear_select_institute_name);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressView = view.findViewById(R.id.progress_view);
        searchSimilarView = view.findViewById(R.id.search_similar_institutions);
        addNewInstitutionView = view.findViewById(R.id.add_an_new_institution);
        selectedInstituteView = view.findViewById(R.id.selected_institute);
        emailPopupLayout = view.findViewById(R.id.relative_email_selection_popup);
        emailListView = view.findViewById(R.id.lv_email);
        cancelButton = view.findViewById(R.id.button_cancel);
    }

    /**
     * Handles the add-institution, cancel and similar-search buttons wired in onPostResume.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_an_new_institution) {
            openSuggestInstitution();
        } else if (id == R.id.button_cancel) {
            emailPopupLayout.setVisibility(View.GONE);
        } else if (id == R.id.search_similar_institutions) {
            // The button's text doubles as its state: while it reads search similar, it starts a
            // relative search from the first page. After an empty relative search it reads search
            // again, and a tap returns to the previous screen instead.
            if (searchSimilarView.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.search_similar_institutions))) {
                isRelativeSearch = true;
                searchOrganisations(getActivity(), "YOUR_APP_ID", AppUtils.getAppVersion(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getInstituteArgs().get("INSTITUTE_VALUE"), relativeSearchType, getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"), getInstituteArgs().get("ORGANISATION_LATITUDE"), getInstituteArgs().get("ORGANISATION_LONGITUDE"), getInstituteArgs().get("ORGANISATION_ZIP_CODE"), getInstituteArgs().get("ORGANISATION_RADIUS"), distanceUnit, getInstituteArgs().get("ORGANISATION_NAME"), defaultRadius, startIndex, getInstituteArgs().get("USER_COUNTRY_SHORT_NAME"), getInstituteArgs().get("PHONE_COUNTRY_SHORT_NAME"));
            } else {
                scheduleBackPop();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears items left by other fragments before inflating this screen's filter menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_organization, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the dashboard title, because this fragment changed the action bar title.
        getActivity().setTitle(getActivity().getResources().getString(R.string.dashboard));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, handlers that use context receive null.
        this.context = null;
    }

    /**
     * A failed login-data request shows the message, clears CURRENT_REGION and drops the auth
     * token, so the next attempt starts afresh.
     */
    @Subscribe
    public void onErrorEvent(LoginEmailDataErrorEvent loginErrorEvent) {
        AppUtils.showSnackbar(loginErrorEvent.getMessage(), context, true);
        preferenceStore.putString2(context,"CURRENT_REGION","");
        authToken = null;
    }

    /**
     * A successful initialize reply replaces the cached operations with the card's list. Only the
     * first operation chooses the next screen: check-card-exists goes through handleCardExists,
     * and any other opens the edit form. Replies without operations do nothing.
     */
    @Subscribe
    public void onIssueCardServerEvent(CardSuccess cardResponse) {
        if (cardResponse.getCard().getStatus().equalsIgnoreCase("success")) {
            Logger.withTag("OnIssueCardServerEvent").log("Call CreateCardFormInputFragment()6");
            if (cardResponse.getCard().getOperations() != null && !cardResponse.getCard().getOperations().isEmpty()) {
                ItemCache.INSTANCE.clear();
                ItemCache.INSTANCE.addItems(cardResponse.getCard().getOperations());
                String firstOp = "";
                for(String op : cardResponse.getCard().getOperations()){
                    firstOp = op;
                    break;
                }
                if(firstOp.equalsIgnoreCase("check-card-exists")){
                    handleCardExists(cardResponse);
                } else {
                    // The edit form opens for the row saved in pendingPosition, using its first
                    // card's name.
                    CardEditFragment cardEditInputFragment = new CardEditFragment();
                    AppUtils.showFullCardFragment(cardEditInputFragment, requireActivity(), TAG, new Bundle(), 0, organisations.get(pendingPosition), null, cardResponse.getCard().getCardDetails(), cardResponse.getCard().getCardDetails().getProviderId(), false, organisations.get(pendingPosition).getCards().get(0).getCardName(), false, true, "", "");
                }
            }
        }
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(CardResult cardResult) {
        try {
            // Shows the first item's message. A missing item or detached context throws, and that
            // is ignored.
            Toast.makeText(context, cardResult.getItems().get(0).getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            //Ignore this
        }
    }

    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) throws Exception {
        // Blocked codes go to the shared card error handling only when SUCCESS_DASHBOARD holds a
        // value. Otherwise the mapped message is shown as a toast.
        if (new ErrorMessages().getBlockedCodes().contains(cardDetailErrorEvent.getCode()) && !preferenceStore.getString2(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleCardError(context, preferenceStore, cardDetailErrorEvent.getCode(), cardDetailErrorEvent.getMessage(), coordinatorLayout);
        } else {
            Toast.makeText(context, ErrorMessages.getErrorMessage(context, cardDetailErrorEvent.getCode(), cardDetailErrorEvent.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.filter_menu_item:
                // Opens the filter screen with the current criteria repacked by buildFilterArgs,
                // and reports the item as handled.
                AppUtils.showHashMapFragment(new FilterFragment(), getActivity(), FilterFragment.TAG, new Bundle(), buildFilterArgs(getInstituteArgs().get("INSTITUTE_VALUE"), getInstituteArgs().get("INSTITUTE_NAME"), getInstituteArgs().get("ORGANISATION_NAME"), getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"), getInstituteArgs().get("ORGANISATION_LATITUDE"), getInstituteArgs().get("ORGANISATION_LONGITUDE"), getInstituteArgs().get("ORGANISATION_ZIP_CODE"), getInstituteArgs().get("ORGANISATION_RADIUS"), getInstituteArgs().get("USER_COUNTRY_SHORT_NAME"), getInstituteArgs().get("PHONE_COUNTRY_SHORT_NAME"), getInstituteArgs().get("PHONE_COUNTRY_FULL_NAME")), true);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Subscribe
    public void onOrganisationErrorEvent(OrganizationErrorEvent organisationErrorEvent) throws Exception {
        // Blocked codes end the session. Other codes show the message and go back after the delay
        // in scheduleBackPop.
        if(new ErrorMessages().getBlockedCodes().contains(organisationErrorEvent.getCode())){
            // With at most one stored user and the current region equal to the last region, the
            // device is unlinked. Otherwise only the current region is logged out, and the app
            // restarts on the dashboard.
            if(instituteRepository.countRows("iDeeDashboardUserInfo") <=1 && preferenceStore.getString2(getActivity(), "CURRENT_REGION").equals(instituteRepository.getLastRegion())){
                AppUtils.unlinkDevice(getActivity(),preferenceStore,organisationErrorEvent.getCode(),organisationErrorEvent.getMessage());
            } else {
                try {
                    AppUtils.logoutRegion(getActivity(), organisationErrorEvent.getMessage(), preferenceStore, preferenceStore.getString2(getActivity(), "CURRENT_REGION"));
                    // Finishing every activity in the task before starting the dashboard leaves
                    // the dashboard as the only screen.
                    getActivity().finishAffinity();
                    startActivity(new Intent(getActivity(), DashboardNativeActivity.class));
                } catch (Exception e) {
                    // A failure in the logout path is rethrown unchecked rather than ignored.
                    throw new RuntimeException(e);
                }
            }
        } else {
            AppUtils.showSnackbar(organisationErrorEvent.getMessage(), getActivity(), true);
            scheduleBackPop();
        }
    }

    private void scheduleBackPop() {
        // Waits 800 ms before going back, so a message shown just before stays visible for a
        // moment. The Handler uses the looper of the calling thread.
        new android.os.Handler().postDelayed(() -> {
            this.popBackStackSafely();
        }, 800);
    }

    /**
     * An empty result while nothing is listed records the total and shows the empty state. If that
     * empty search was a similar search, it also switches the button to "search again" and hides
     * the menu. Any exception is logged and swallowed.
     */
    @Subscribe
    public void onOrganisationResponseEvent(OrganizationSearchEvent organisationResponseEvent) {
        try {
            if (organisationResponseEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
                // The empty state shows only when this response and the current list are both
                // empty. An empty later page keeps the rows already shown.
                if (organisationResponseEvent.getResponse().getOrganizations().isEmpty() && organisations.isEmpty()) {
                    totalResults = organisationResponseEvent.getResponse().getTotalCount();
                    organisationListView.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.INVISIBLE);
                    noInstituteLayout.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    logSearchEvent(true);
                    if(this.isRelativeSearch){
                        searchSimilarView.setText(getActivity().getResources().getString(R.string.search_again));
                        selectedInstituteView.setText("");
                        this.showNoResultsMessage(getInstituteArgs().get("ORGANISATION_NAME"), getResources().getString(R.string.we_couldnt_find_relative), getString(R.string.try_searching_again_with_a_different_keyword));
                        isRelativeSearch = false;
                        this.setMenuVisibility(false);
                    }
                } else {
                    totalResults = organisationResponseEvent.getResponse().getTotalCount();
                    // Each page is added to the full set received so far, and the shown list is
                    // rebuilt from that set rather than appended to.
                    this.pendingOrganisations.addAll(organisationResponseEvent.getResponse().getOrganizations());

                    Collections.sort(pendingOrganisations, OrganisationSearchFragment::compareByName);
                    // Because the names are sorted before the set is filled, of two entries with
                    // ids "ab1" and "AB1" the one whose name sorts first is kept. The set iterates
                    // in id order, so the list is sorted by name again afterwards.
                    TreeSet<Organization> set = new TreeSet<>(OrganisationSearchFragment::isSameOrganisationName);
                    set.addAll(pendingOrganisations);
                    organisations.clear();
                    organisations.addAll(set);
                    Collections.sort(organisations, OrganisationSearchFragment::compareByName);
                    if (this.organisationAdapter != null) {
                        this.organisationAdapter.notifyDataSetChanged();
                    }
                    organisationListView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    noInstituteLayout.setVisibility(View.GONE);
                    logSearchEvent(false);

                    // The footer is added only once, however many pages arrive.
                    if (organisationListView.getFooterViewsCount() == 0) {
                        addNotFoundFooter();
                        addRequestLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Saves the last reported total count for other screens to read.
                preferenceStore.putString2(getActivity(), "RESULT_VALUE", String.valueOf(totalResults));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * After the SSO dialog, a changed DEFAULT_REGION shows that the region switch happened. The
     * pending row then resumes, either in the template list or as a direct card submission, and
     * the flag is cleared so it resumes only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        String currentRegion = preferenceStore.getString2(getActivity(), "DEFAULT_REGION");
        if(defaultRegionAtStart != null && !defaultRegionAtStart.equals(currentRegion)) {
            if(pendingSsoDialog){
                pendingSsoDialog = false;
                if (pendingLoginFlag) {
                    openCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) context, new Bundle(), 0, organisations.get(pendingPosition).getCards().get(0).getCardName(), organisations.get(pendingPosition).getCards().get(0).getTermsCondition(), organisations.get(pendingPosition));
                } else {
                    onItemSelected(pendingPosition);
                }
            }
        }
    }

    /**
     * Inflates and binds the views, wires the buttons, sets the title and menu, then loads or
     * restores the results. setupResultList needs the bound views and the database instance, so it
     * runs last.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_organization_result, container, false);
        onViewCreated2(rootView);
        instituteRepository = DashboardDatabase.getInstance(getActivity());
        // Called directly to attach click listeners, not as a lifecycle callback.
        onPostResume();

        String toolbarTitle = getActivity().getResources().getString(R.string.search_directory);
        setupToolbar(toolbarTitle);
        setHasOptionsMenu(true);
        this.getInstituteArgs();
        setupResultList();

        return rootView;
    }

    /**
     * Routes the three buttons to onClick.
     */
    @Override
    public void onPostResume() {
        searchSimilarView.setOnClickListener(this);
        addNewInstitutionView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Keeps the auth token from the check-user reply. An existing user continues in the restore
     * flow, a new one in the register flow; both go through the integrity token step.
     */
    @Subscribe
    public void onServerEvent(CheckUserSuccess checkUser) {
        authToken = checkUser.getResponse().getData().authToken;
        if (checkUser.getResponse().getData().getAlreadyExists().equalsIgnoreCase("true")) {
            authToken = checkUser.getResponse().getData().authToken;
            startSsoLogin(context, "YOUR_APP_ID", AppUtils.getAppVersion(context, false), context.getResources().getString(R.string.app_type), authToken, "restore", new DeviceIdProvider().getDeviceId(context), AppUtils.getDeviceName());
        } else {
            startSsoLogin(context, "YOUR_APP_ID", AppUtils.getAppVersion(context, false), context.getResources().getString(R.string.app_type), authToken, "register", new DeviceIdProvider().getDeviceId(context), AppUtils.getDeviceName());
        }
    }

    /**
     * Saves the row, then asks how to proceed. Without SSO, or with an empty SSO URL, an email
     * dialog offers login or registration. Otherwise an SSO dialog is shown and onResume resumes
     * the flow once the region changes. The name passed in is looked up as a region abbreviation.
     */
    @Override
    public void onRegionMismatch(String organizationName, int position, boolean shouldOpenCard) {
        pendingOrganisationName = organizationName;
        pendingPosition = position;
        pendingLoginFlag = shouldOpenCard;
        Organization organization = organisations.get(position);
        if (!Boolean.parseBoolean(String.valueOf(organization.getSsoEnabled())) || organization.getSsoUrl().isEmpty()) {
            String regionCode = instituteRepository.getRegionByAbbr(organizationName).getName();
            String regionLoginListCheck = "USER_REGION_LIST";
            // The register wording appears when USER_REGION_LIST is absent or lacks this name;
            // otherwise the login wording appears.
            String message = (!preferenceStore.contains2(regionLoginListCheck, context) || !preferenceStore.getRegionList(regionLoginListCheck).contains(organizationName))
                    ? getActivity().getResources().getString(R.string.organization_region_register_dialog_message, regionCode)
                    : getActivity().getResources().getString(R.string.organization_region_login_dialog_message, regionCode);

            EmailActionDialog emailActionDialog = new EmailActionDialog(getActivity(), message, preferenceStore.getString2(getActivity(), "EMAIL_ID"),
                    (view1) -> onRegionDialogAction(organizationName, position, shouldOpenCard, view1));
            emailActionDialog.show();
        } else {
            // Records the region before SSO so onResume can tell whether the sign-in changed it.
            pendingSsoDialog = true;
            defaultRegionAtStart = preferenceStore.getString2(getActivity(), "DEFAULT_REGION");
            String regionCode = instituteRepository.getRegionByAbbr(organizationName).getName();
            AppDialogs appDialogs = new AppDialogs(getActivity(), "", context.getResources().getString(R.string.sso_organization_login_message, regionCode), getActivity().getResources().getString(R.string.ok), getActivity().getResources().getString(R.string.cancel), new ActionCallback() {
                @Override
                public void onResult(int resultCode, @NonNull String s, @NonNull String additionalInfo, @Nullable Organization organisation) {

                }

                @Override
                public void onMessage(@NonNull CharSequence charSequence) {

                }

                @Override
                public void onCancel() {
                    // Only onCancel acts here. A single-card organisation opens that card's SSO
                    // invitation, and one with several cards opens an SSO sign-in URL built for
                    // the row.
                    AppState.getSharedInstance().setBusy(true);
                    if (organisations.get(position).getCards().size() == 1) {
                        AppUtils.loginSsoInvitation(getActivity(), organisations.get(position).getCards().get(0).getSsoInfo().getUrl(), organisations.get(position).getInstituteId(), organisations.get(position).getCards().get(0).getTemplateId(), "", preferenceStore);
                    } else {
                        String extraParam = AppUtils.buildSsoSignInUrlForCard(getActivity(), position, organisations.get(position), preferenceStore);
                        AppUtils.openUrlOrStore(getActivity(), extraParam);
                    }
                }

                @Override
                public void onDone() {

                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for event handlers that run after asynchronous calls, and cleared in onDetach.
        this.context = context;
    }

    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent loginResponse) {
        // On success, saves the email used and opens code verification with request code 33. The
        // token and OTP time stamp are passed when present. onActivityResult picks up the result.
        if(loginResponse.getResponse().getStatus().equalsIgnoreCase("success")){
            preferenceStore.putString2(context,"EMAIL_ID", pendingEmail);
            preferenceStore.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL",true);
            Bundle bundle = new Bundle();
            if(!authToken.isEmpty()) {
                bundle.putString("AUTH_TOKEN", authToken);
            }
            if(loginResponse.getResponse().getOtpTimeStamp() != null && !loginResponse.getResponse().getOtpTimeStamp().isEmpty()){
                bundle.putString("OTP_TIME_STAMP", loginResponse.getResponse().getOtpTimeStamp());
                bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.getValue());
            }
            AppState.getSharedInstance().setBusy(true);
            AppUtils.startActivityForResultWithStrings(getActivity(), EmailVerifyCodeActivity.class, bundle, "CLASS_TAG" , TAG, 33, true);
        }
    }

    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailErrorEvent loginResponseError) {
        // Shows the mapped error in the coordinator layout and resets the pending region and
        // token, as the other login failures do.
        String errorMessage = ErrorMessages.getErrorMessage(context, loginResponseError.getCode(), loginResponseError.getMessage());
        AppUtils.showSnackbarInLayout(coordinatorLayout, errorMessage, true);
        preferenceStore.putString2(context, "CURRENT_REGION","");
        authToken = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 33 matches the verification activity started in onAuthenticationEvent.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                // The saved mode decides whether the pending row opens its template list or is
                // submitted directly.
                if (pendingLoginFlag) {
                    openCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) context, new Bundle(), 0, organisations.get(pendingPosition).getCards().get(0).getCardName(), organisations.get(pendingPosition).getCards().get(0).getTermsCondition(), organisations.get(pendingPosition));
                } else {
                    onItemSelected(pendingPosition);
                }
            } else {
                // A cancelled or failed verification clears the pending region and token.
                preferenceStore.putString2(context, "CURRENT_REGION", "");
                authToken = null;
            }
        }
    }

    /**
     * Asks the user to sign in with SSO for a card that requires it. As in onRegionMismatch, only
     * onCancel acts, passing the card reply to the SSO login.
     */
    private void showForceLoginDialog(CardSuccess cardResponse) {
        new AppDialogs(getActivity(), "",
                context.getResources().getString(R.string.sso_force_login_dialog_message),
                context.getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel), new ActionCallback() {
            @Override public void onResult(int i, @NonNull String s, @NonNull String s1, @Nullable Organization organization) {}
            @Override public void onMessage(@NonNull CharSequence charSequence) {}
            @Override
            public void onCancel() {
                AppUtils.loginWithSso(context, cardResponse, preferenceStore);
            }
            @Override public void onDone() {}
        });
    }

    /**
     * Logs one search analytics event with the empty flag, institute type, coordinates and
     * country. The criteria entry reports which of zip and name were given, and is left out when
     * neither was.
     */
    private void logSearchEvent(boolean emptyResult) {
        coordinates.clear();
        coordinates.add(getInstituteArgs().get("ORGANISATION_LATITUDE"));
        coordinates.add(getInstituteArgs().get("ORGANISATION_LONGITUDE"));

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("results_empty", emptyResult);
        eventData.put("type", getInstituteArgs().get("INSTITUTE_NAME"));
        eventData.put("co-ordinates", coordinates);
        eventData.put("country-shortname", getInstituteArgs().get("ORGANISATION_COUNTRY_CODE"));

        String zipCode = getInstituteArgs().get("ORGANISATION_ZIP_CODE");
        String orgName = getInstituteArgs().get("ORGANISATION_NAME");

        // If both the zip and the name are given, both criteria keys are reported.
        if (!AppUtils.isNullOrEmpty(zipCode) && !AppUtils.isNullOrEmpty(orgName)) {
            eventData.put("criteria", criteriaKeys);
        } else {
            boolean isZipEmpty = AppUtils.isNullOrEmpty(zipCode);
            boolean isNameEmpty = AppUtils.isNullOrEmpty(orgName);
            if (isZipEmpty && !isNameEmpty) {
                eventData.put("criteria", "name");
            } else if (!isZipEmpty && isNameEmpty) {
                eventData.put("criteria", "zip");
            }
        }

        // Sent once for each search response that succeeds.
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_SEARCH_INSTITUTE, eventData);
    }

    /**
     * Creates a new AuthPresenter, which onResult reuses later, and checks the email against
     * CURRENT_REGION. The reply arrives as CheckUserSuccess or LoginEmailDataErrorEvent.
     */
    private void startLoginRequest(Context context, String appId, String apiVersion, String appType, String userEmail, String deviceId){
        emailLoginApi = new AuthPresenter();
        emailLoginApi.checkUser(context, appId, apiVersion, appType, userEmail, "email", deviceId , this, preferenceStore.getString2(context, "CURRENT_REGION"));
    }

    /**
     * Logs the attempt as registration or login, saves the arguments in fields, then requests a
     * Play Integrity token. The fields are sent together with the token in onResult.
     */
    private void startSsoLogin(Context context, String appId, String apiVersion, String appType, String authToken, String flowType, String userCountry, String userPhoneCountry) {
        String eventName = flowType.equalsIgnoreCase("register") ? AnalyticsTracker.EVENT_REGISTRATION : AnalyticsTracker.EVENT_LOGIN;
        isRegisterFlow = flowType.equalsIgnoreCase("register");

        AnalyticsTracker.logEvent(eventName, "status", "attempt");
        PlayIntegrityApi.INSTANCE.setRequestHash(this.authToken);
        this.appId = appId;
        this.sessionKey = apiVersion;
        this.appType = appType;
        this.requestToken = authToken;
        this.flowType = flowType;
        this.userCountry = userCountry;
        this.userPhoneCountry = userPhoneCountry;
        PlayIntegrityApi.INSTANCE.requestIntegrityToken(requireContext(), this);
    }

    /**
     * Sends a check-card-exists issue request for the card's institution and iid, with no card
     * fields.
     */
    private void checkCardExists(String iid, CardResponse cardResponse){
        issueCardRequest(context, "YOUR_APP_ID", AppUtils.getAppVersion(context, false), context.getResources().getString(R.string.app_type), "sso", iid, cardResponse.getCardDetails().getInstitutionId(), preferenceStore.getString2(context, "USER_TOKEN"), preferenceStore.getString2(context, "DEVICE_TOKEN"), new ArrayList<>(), null, "check-card-exists", cardResponse.getIid());
    }

    /**
     * Uses the CardSubmitter created by onItemSelected and the DEFAULT_REGION preference, and logs
     * an add-card attempt after the request is sent.
     */
    private void issueCardRequest(Context context, String applicationId, String applicationVersion, String applicationType, String authType,  String providerId, String institutionId, String userTokenFromStorage, String deviceTokenFromStorage, ArrayList<CardField> cardFields, String url, String cardAction, String iid){
        cardApi.issueCard(context, applicationId,  applicationVersion, applicationType, authType, providerId, institutionId, userTokenFromStorage,  deviceTokenFromStorage, cardFields, url, true, null, cardAction, iid, this, preferenceStore.getString2(context, "DEFAULT_REGION"));
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt");
    }

}
