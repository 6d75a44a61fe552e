/*
 * Collects references to the views of a screen with a toolbar header and two support sections,
 * door and ID, each with header and details containers, contact texts, icons and separators.
 * inflate creates the layout unattached, attaches it to the parent when asked, and passes the root
 * to bind. bind looks up every ID in a fixed order and stops at the first missing required view
 * with a NullPointerException naming that ID. Optional views are stored as whatever the lookup
 * returned, null included. Only bind calls the private constructor, so each instance has every
 * required field set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.utilities.fonts.RobotoBoldTV;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

/**
 * The HelpContactInfoBinding class is a view binding that provides access to
 * the views in the "fragment_help_contact_info" layout resource.
 */
public final class HelpContactInfoBinding {
  /**
   * The ConstraintLayout cast from bind's argument; callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up by R.id.ivBack, not by a backIcon ID, and required.
   */
  @NonNull
  public final AppCompatImageView backIcon;

  /**
   * First ID bind checks, so binding an unrelated layout reports clDoorSupport as missing.
   */
  @NonNull
  public final ConstraintLayout clDoorSupport;

  @NonNull
  public final ConstraintLayout clDoorSupportDetails;

  @NonNull
  public final ConstraintLayout clDoorSupportHeader;

  /**
   * Required container, checked fourth in bind, after the three door-support containers.
   */
  @NonNull
  public final ConstraintLayout clHeader;

  /**
   * Required; the ID-support containers are checked right after clHeader and before any image
   * view.
   */
  @NonNull
  public final ConstraintLayout clIdSupport;

  @NonNull
  public final ConstraintLayout clIdSupportDetails;

  @NonNull
  public final ConstraintLayout clIdSupportHeader;

  /**
   * Looked up by R.id.ivDoorSupportEmail with no null check. It holds null when the inflated
   * layout lacks that ID, so callers must test it before use.
   */
  @Nullable
  public final AppCompatImageView doorSupportEmailIcon;

  /**
   * Required; looked up by R.id.ivDoorSupportIcon.
   */
  @NonNull
  public final AppCompatImageView doorSupportIcon;

  /**
   * Looked up by R.id.ivDoorSupportPhoneNo, and may be null for the same reason as
   * doorSupportEmailIcon.
   */
  @Nullable
  public final AppCompatImageView doorSupportPhoneIcon;

  /**
   * Required; bound from R.id.ivExpandDoorSupport.
   */
  @NonNull
  public final AppCompatImageView expandDoorSupportIcon;

  /**
   * Required; bound from R.id.ivExpandIdSupport.
   */
  @NonNull
  public final AppCompatImageView expandIdSupportIcon;

  /**
   * Optional, from R.id.ivIdSupportEmail; null when that view is absent.
   */
  @Nullable
  public final AppCompatImageView idSupportEmailIcon;

  @NonNull
  public final AppCompatImageView idSupportIcon;

  /**
   * Optional, from R.id.ivIdSupportPhoneNo; null when that view is absent.
   */
  @Nullable
  public final AppCompatImageView idSupportPhoneIcon;

  /**
   * Typed as plain View, so bind applies no cast and accepts any view class with the separator1
   * ID. The same holds for the other separator fields.
   */
  @NonNull
  public final View separator1;

  @NonNull
  public final View separator2;

  @NonNull
  public final View separator3;

  @NonNull
  public final View separatorDoorSupport;

  @NonNull
  public final View separatorIdSupport;

  /**
   * Cast to the androidx Toolbar; a view of another class under R.id.toolbar fails with
   * ClassCastException, not with the missing-view message.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Required; it is the first text view bind checks.
   */
  @NonNull
  public final RobotoRegularTV tvContactsDesc;

  /**
   * One of the optional title texts: bind stores the lookup result unchecked, so it is null when
   * the layout has no such ID.
   */
  @Nullable
  public final RobotoBoldTV tvDoorCompanyNameTitle;

  /**
   * Required, unlike tvDoorCompanyNameTitle: bind throws when R.id.tvDoorContactCompany is missing
   * but accepts a missing title.
   */
  @NonNull
  public final RobotoRegularTV tvDoorContactCompany;

  @NonNull
  public final RobotoRegularTV tvDoorContactName;

  @Nullable
  public final RobotoBoldTV tvDoorContactNameTitle;

  /**
   * Optional like the title views, but typed RobotoRegularTV rather than RobotoBoldTV. If the view
   * under this ID is not a RobotoRegularTV, bind fails with ClassCastException.
   */
  @Nullable
  public final RobotoRegularTV tvDoorContactRole;

  @NonNull
  public final RobotoRegularTV tvDoorInstitutionMsg;

  /**
   * Required text with no ID-section counterpart in this binding.
   */
  @NonNull
  public final RobotoRegularTV tvDoorPermissionMsg;

  @NonNull
  public final RobotoRegularTV tvDoorSupportEmail;

  @Nullable
  public final RobotoBoldTV tvDoorSupportEmailTitle;

  @NonNull
  public final RobotoRegularTV tvDoorSupportPhoneNo;

  @Nullable
  public final RobotoBoldTV tvDoorSupportPhoneNoTitle;

  @NonNull
  public final RobotoBoldTV tvDoorSupportTitle;

  /**
   * Required. It is checked between the door and ID texts, so a missing tvGetHelp is reported only
   * when every earlier required view, all required door texts included, was found.
   */
  @NonNull
  public final RobotoRegularTV tvGetHelp;

  /**
   * Optional ID-section counterpart of tvDoorCompanyNameTitle; may be null.
   */
  @Nullable
  public final RobotoBoldTV tvIdCompanyNameTitle;

  @NonNull
  public final RobotoRegularTV tvIdContactCompany;

  /**
   * Required, while its title text tvIdContactNameTitle is optional.
   */
  @NonNull
  public final RobotoRegularTV tvIdContactName;

  @Nullable
  public final RobotoBoldTV tvIdContactNameTitle;

  /**
   * Optional; null when R.id.tvIdContactRole is not in the layout.
   */
  @Nullable
  public final RobotoRegularTV tvIdContactRole;

  @NonNull
  public final RobotoRegularTV tvIdInstitutionMsg;

  @NonNull
  public final RobotoRegularTV tvIdSupportEmail;

  @Nullable
  public final RobotoBoldTV tvIdSupportEmailTitle;

  @NonNull
  public final RobotoRegularTV tvIdSupportPhoneNo;

  @Nullable
  public final RobotoBoldTV tvIdSupportPhoneNoTitle;

  @NonNull
  public final RobotoBoldTV tvIdSupportTitle;

  /**
   * Checked last, so its absence is reported only when every earlier required view was found.
   */
  @NonNull
  public final RobotoBoldTV tvSupportContacts;

  private HelpContactInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView backIcon,
      @NonNull ConstraintLayout clDoorSupport, @NonNull ConstraintLayout clDoorSupportDetails,
      @NonNull ConstraintLayout clDoorSupportHeader, @NonNull ConstraintLayout clHeader,
      @NonNull ConstraintLayout clIdSupport, @NonNull ConstraintLayout clIdSupportDetails,
      @NonNull ConstraintLayout clIdSupportHeader, @Nullable AppCompatImageView doorSupportEmailIcon,
      @NonNull AppCompatImageView doorSupportIcon, @Nullable AppCompatImageView doorSupportPhoneIcon,
      @NonNull AppCompatImageView expandDoorSupportIcon,
      @NonNull AppCompatImageView expandIdSupportIcon,
      @Nullable AppCompatImageView idSupportEmailIcon, @NonNull AppCompatImageView idSupportIcon,
      @Nullable AppCompatImageView idSupportPhoneIcon, @NonNull View separator1,
      @NonNull View separator2,
      @NonNull View separator3, @NonNull View separatorDoorSupport,
      @NonNull View separatorIdSupport, @NonNull Toolbar toolbar,
      @NonNull RobotoRegularTV tvContactsDesc,
      @Nullable RobotoBoldTV tvDoorCompanyNameTitle, @NonNull RobotoRegularTV tvDoorContactCompany,
      @NonNull RobotoRegularTV tvDoorContactName, @Nullable RobotoBoldTV tvDoorContactNameTitle,
      @Nullable RobotoRegularTV tvDoorContactRole, @NonNull RobotoRegularTV tvDoorInstitutionMsg,
      @NonNull RobotoRegularTV tvDoorPermissionMsg, @NonNull RobotoRegularTV tvDoorSupportEmail,
      @Nullable RobotoBoldTV tvDoorSupportEmailTitle, @NonNull RobotoRegularTV tvDoorSupportPhoneNo,
      @Nullable RobotoBoldTV tvDoorSupportPhoneNoTitle, @NonNull RobotoBoldTV tvDoorSupportTitle,
      @NonNull RobotoRegularTV tvGetHelp, @Nullable RobotoBoldTV tvIdCompanyNameTitle,
      @NonNull RobotoRegularTV tvIdContactCompany, @NonNull RobotoRegularTV tvIdContactName,
      @Nullable RobotoBoldTV tvIdContactNameTitle, @Nullable RobotoRegularTV tvIdContactRole,
      @NonNull RobotoRegularTV tvIdInstitutionMsg, @NonNull RobotoRegularTV tvIdSupportEmail,
      @Nullable RobotoBoldTV tvIdSupportEmailTitle, @NonNull RobotoRegularTV tvIdSupportPhoneNo,
      @Nullable RobotoBoldTV tvIdSupportPhoneNoTitle, @NonNull RobotoBoldTV tvIdSupportTitle,
      @NonNull RobotoBoldTV tvSupportContacts) {
    // Stores each argument as is; no lookups or checks happen in the constructor.
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.clDoorSupport = clDoorSupport;
    this.clDoorSupportDetails = clDoorSupportDetails;
    this.clDoorSupportHeader = clDoorSupportHeader;
    this.clHeader = clHeader;
    this.clIdSupport = clIdSupport;
    this.clIdSupportDetails = clIdSupportDetails;
    this.clIdSupportHeader = clIdSupportHeader;
    this.doorSupportEmailIcon = doorSupportEmailIcon;
    this.doorSupportIcon = doorSupportIcon;
    this.doorSupportPhoneIcon = doorSupportPhoneIcon;
    this.expandDoorSupportIcon = expandDoorSupportIcon;
    this.expandIdSupportIcon = expandIdSupportIcon;
    this.idSupportEmailIcon = idSupportEmailIcon;
    this.idSupportIcon = idSupportIcon;
    this.idSupportPhoneIcon = idSupportPhoneIcon;
    this.separator1 = separator1;
    this.separator2 = separator2;
    this.separator3 = separator3;
    this.separatorDoorSupport = separatorDoorSupport;
    this.separatorIdSupport = separatorIdSupport;
    this.toolbar = toolbar;
    this.tvContactsDesc = tvContactsDesc;
    this.tvDoorCompanyNameTitle = tvDoorCompanyNameTitle;
    this.tvDoorContactCompany = tvDoorContactCompany;
    this.tvDoorContactName = tvDoorContactName;
    this.tvDoorContactNameTitle = tvDoorContactNameTitle;
    this.tvDoorContactRole = tvDoorContactRole;
    this.tvDoorInstitutionMsg = tvDoorInstitutionMsg;
    this.tvDoorPermissionMsg = tvDoorPermissionMsg;
    this.tvDoorSupportEmail = tvDoorSupportEmail;
    this.tvDoorSupportEmailTitle = tvDoorSupportEmailTitle;
    this.tvDoorSupportPhoneNo = tvDoorSupportPhoneNo;
    this.tvDoorSupportPhoneNoTitle = tvDoorSupportPhoneNoTitle;
    this.tvDoorSupportTitle = tvDoorSupportTitle;
    this.tvGetHelp = tvGetHelp;
    this.tvIdCompanyNameTitle = tvIdCompanyNameTitle;
    this.tvIdContactCompany = tvIdContactCompany;
    this.tvIdContactName = tvIdContactName;
    this.tvIdContactNameTitle = tvIdContactNameTitle;
    this.tvIdContactRole = tvIdContactRole;
    this.tvIdInstitutionMsg = tvIdInstitutionMsg;
    this.tvIdSupportEmail = tvIdSupportEmail;
    this.tvIdSupportEmailTitle = tvIdSupportEmailTitle;
    this.tvIdSupportPhoneNo = tvIdSupportPhoneNo;
    this.tvIdSupportPhoneNoTitle = tvIdSupportPhoneNoTitle;
    this.tvIdSupportTitle = tvIdSupportTitle;
    this.tvSupportContacts = tvSupportContacts;
  }

  /**
   * Returns the same object that was passed to bind; no lookup happens here.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates fragment_help_contact_info and binds it. parent may be null only when attachToParent
   * is false, since addView is called on it otherwise.
   */
  @NonNull
  public static HelpContactInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the layout's root instead of parent, which bind must
    // cast to ConstraintLayout; parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_help_contact_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the lookups in the order below, which differs from the field order. The caller receives
   * either a fully checked binding or a NullPointerException naming one ID.
   */
  @NonNull
  public static HelpContactInfoBinding bind(@NonNull View rootView) {
    // Optional views are looked up without a null check; every other view must be present.
    int id;
    // Every break targets this label. It skips the constructor call and lands on the error code
    // with id still holding the ID that failed.
    missingId: {
      id = R.id.clDoorSupport;
      ConstraintLayout clDoorSupport = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clDoorSupport == null) {
        break missingId;
      }

      id = R.id.clDoorSupportDetails;
      ConstraintLayout clDoorSupportDetails =
          (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clDoorSupportDetails == null) {
        break missingId;
      }

      id = R.id.clDoorSupportHeader;
      ConstraintLayout clDoorSupportHeader =
          (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clDoorSupportHeader == null) {
        break missingId;
      }

      id = R.id.clHeader;
      ConstraintLayout clHeader = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clHeader == null) {
        break missingId;
      }

      id = R.id.clIdSupport;
      ConstraintLayout clIdSupport = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clIdSupport == null) {
        break missingId;
      }

      id = R.id.clIdSupportDetails;
      ConstraintLayout clIdSupportDetails =
          (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clIdSupportDetails == null) {
        break missingId;
      }

      id = R.id.clIdSupportHeader;
      ConstraintLayout clIdSupportHeader =
          (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clIdSupportHeader == null) {
        break missingId;
      }

      // ivBack is checked after the seven containers, so if both clHeader and ivBack are absent,
      // the message names clHeader.
      id = R.id.ivBack;
      AppCompatImageView backIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      // Optional lookups pass the R.id constant directly instead of assigning id. id keeps the
      // last required ID, so a null here neither breaks nor changes the error message.
      AppCompatImageView doorSupportEmailIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.ivDoorSupportEmail);

      // id is set again before each required lookup, so after an optional lookup the error still
      // names the view whose check just failed.
      id = R.id.ivDoorSupportIcon;
      AppCompatImageView doorSupportIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (doorSupportIcon == null) {
        break missingId;
      }

      // Another unchecked lookup; a null result flows straight into doorSupportPhoneIcon.
      AppCompatImageView doorSupportPhoneIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.ivDoorSupportPhoneNo);

      id = R.id.ivExpandDoorSupport;
      AppCompatImageView expandDoorSupportIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (expandDoorSupportIcon == null) {
        break missingId;
      }

      id = R.id.ivExpandIdSupport;
      AppCompatImageView expandIdSupportIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (expandIdSupportIcon == null) {
        break missingId;
      }

      // Optional; a null here does not stop binding.
      AppCompatImageView idSupportEmailIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.ivIdSupportEmail);

      id = R.id.ivIdSupportIcon;
      AppCompatImageView idSupportIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (idSupportIcon == null) {
        break missingId;
      }

      AppCompatImageView idSupportPhoneIcon =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.ivIdSupportPhoneNo);

      // No cast is needed because the separator fields are declared as View.
      id = R.id.separator1;
      View separator1 = ViewBindings.findChildViewById(rootView, id);
      if (separator1 == null) {
        break missingId;
      }

      id = R.id.separator2;
      View separator2 = ViewBindings.findChildViewById(rootView, id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.separator3;
      View separator3 = ViewBindings.findChildViewById(rootView, id);
      if (separator3 == null) {
        break missingId;
      }

      id = R.id.separatorDoorSupport;
      View separatorDoorSupport = ViewBindings.findChildViewById(rootView, id);
      if (separatorDoorSupport == null) {
        break missingId;
      }

      id = R.id.separatorIdSupport;
      View separatorIdSupport = ViewBindings.findChildViewById(rootView, id);
      if (separatorIdSupport == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvContactsDesc;
      RobotoRegularTV tvContactsDesc = (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvContactsDesc == null) {
        break missingId;
      }

      // The company-name, contact-name, email and phone-number titles and the contact-role text of
      // both sections are all fetched this unchecked way.
      RobotoBoldTV tvDoorCompanyNameTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvDoorCompanyNameTitle);

      id = R.id.tvDoorContactCompany;
      RobotoRegularTV tvDoorContactCompany =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorContactCompany == null) {
        break missingId;
      }

      id = R.id.tvDoorContactName;
      RobotoRegularTV tvDoorContactName =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorContactName == null) {
        break missingId;
      }

      RobotoBoldTV tvDoorContactNameTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvDoorContactNameTitle);

      RobotoRegularTV tvDoorContactRole =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, R.id.tvDoorContactRole);

      id = R.id.tvDoorInstitutionMsg;
      RobotoRegularTV tvDoorInstitutionMsg =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorInstitutionMsg == null) {
        break missingId;
      }

      id = R.id.tvDoorPermissionMsg;
      RobotoRegularTV tvDoorPermissionMsg =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorPermissionMsg == null) {
        break missingId;
      }

      id = R.id.tvDoorSupportEmail;
      RobotoRegularTV tvDoorSupportEmail =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorSupportEmail == null) {
        break missingId;
      }

      RobotoBoldTV tvDoorSupportEmailTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvDoorSupportEmailTitle);

      id = R.id.tvDoorSupportPhoneNo;
      RobotoRegularTV tvDoorSupportPhoneNo =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorSupportPhoneNo == null) {
        break missingId;
      }

      RobotoBoldTV tvDoorSupportPhoneNoTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvDoorSupportPhoneNoTitle);

      // tvDoorSupportTitle is required, unlike the company-name, contact-name, email and
      // phone-number title texts.
      id = R.id.tvDoorSupportTitle;
      RobotoBoldTV tvDoorSupportTitle = (RobotoBoldTV) ViewBindings.findChildViewById(rootView, id);
      if (tvDoorSupportTitle == null) {
        break missingId;
      }

      id = R.id.tvGetHelp;
      RobotoRegularTV tvGetHelp = (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvGetHelp == null) {
        break missingId;
      }

      // The ID section repeats the door section's pattern: the same optional titles and role, and
      // the same required company, name, institution message, email, phone and section title, with
      // no permission message.
      RobotoBoldTV tvIdCompanyNameTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvIdCompanyNameTitle);

      id = R.id.tvIdContactCompany;
      RobotoRegularTV tvIdContactCompany =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdContactCompany == null) {
        break missingId;
      }

      id = R.id.tvIdContactName;
      RobotoRegularTV tvIdContactName =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdContactName == null) {
        break missingId;
      }

      RobotoBoldTV tvIdContactNameTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvIdContactNameTitle);

      RobotoRegularTV tvIdContactRole =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, R.id.tvIdContactRole);

      id = R.id.tvIdInstitutionMsg;
      RobotoRegularTV tvIdInstitutionMsg =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdInstitutionMsg == null) {
        break missingId;
      }

      id = R.id.tvIdSupportEmail;
      RobotoRegularTV tvIdSupportEmail =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdSupportEmail == null) {
        break missingId;
      }

      RobotoBoldTV tvIdSupportEmailTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvIdSupportEmailTitle);

      id = R.id.tvIdSupportPhoneNo;
      RobotoRegularTV tvIdSupportPhoneNo =
          (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdSupportPhoneNo == null) {
        break missingId;
      }

      RobotoBoldTV tvIdSupportPhoneNoTitle =
          (RobotoBoldTV) ViewBindings.findChildViewById(rootView, R.id.tvIdSupportPhoneNoTitle);

      id = R.id.tvIdSupportTitle;
      RobotoBoldTV tvIdSupportTitle = (RobotoBoldTV) ViewBindings.findChildViewById(rootView, id);
      if (tvIdSupportTitle == null) {
        break missingId;
      }

      id = R.id.tvSupportContacts;
      RobotoBoldTV tvSupportContacts = (RobotoBoldTV) ViewBindings.findChildViewById(rootView, id);
      if (tvSupportContacts == null) {
        break missingId;
      }

      // Reached only when no break fired. Optional views may still be null here, and the root cast
      // assumes a ConstraintLayout.
      return new HelpContactInfoBinding((ConstraintLayout) rootView, backIcon, clDoorSupport,
          clDoorSupportDetails, clDoorSupportHeader, clHeader, clIdSupport, clIdSupportDetails,
          clIdSupportHeader, doorSupportEmailIcon, doorSupportIcon, doorSupportPhoneIcon,
          expandDoorSupportIcon, expandIdSupportIcon, idSupportEmailIcon, idSupportIcon,
          idSupportPhoneIcon, separator1, separator2, separator3, separatorDoorSupport,
          separatorIdSupport, toolbar, tvContactsDesc, tvDoorCompanyNameTitle, tvDoorContactCompany,
          tvDoorContactName, tvDoorContactNameTitle, tvDoorContactRole, tvDoorInstitutionMsg,
          tvDoorPermissionMsg, tvDoorSupportEmail, tvDoorSupportEmailTitle, tvDoorSupportPhoneNo,
          tvDoorSupportPhoneNoTitle, tvDoorSupportTitle, tvGetHelp, tvIdCompanyNameTitle,
          tvIdContactCompany, tvIdContactName, tvIdContactNameTitle, tvIdContactRole,
          tvIdInstitutionMsg, tvIdSupportEmail, tvIdSupportEmailTitle, tvIdSupportPhoneNo,
          tvIdSupportPhoneNoTitle, tvIdSupportTitle, tvSupportContacts);
    }
    // getResourceName yields 'package:type/entry', so a missing clHeader produces a message ending
    // ':id/clHeader'.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
