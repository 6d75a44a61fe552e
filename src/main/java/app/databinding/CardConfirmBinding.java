/*
 * Binds an already inflated confirmation-card layout to typed fields, so callers can reach its
 * views without repeated lookups. The only entry point is the static bind method. It looks up each
 * required child by resource id in a fixed order, stops at the first one it cannot find and throws
 * with that id's resource name. When every lookup succeeds, the private constructor stores the
 * views in final public fields. The root, cast to ConstraintLayout, fills both the private root
 * field and linearBottom. Callers must inflate the layout themselves and pass its root in, since
 * the class offers only bind.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.utilities.fonts.RobotoBoldTV;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

/**
 * Unchanged after construction: every field is final and is set once by the constructor, which
 * only bind calls.
 */
public final class CardConfirmBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clExpiration;

  @NonNull
  public final ConstraintLayout clInstitution;

  @NonNull
  public final ConstraintLayout clMedia;

  @NonNull
  public final ConstraintLayout clSignature;

  @NonNull
  public final ImageView ivProfileImage;

  @NonNull
  public final ImageView ivSignature;

  @NonNull
  public final RelativeLayout layoutConfirmPageCardImage;

  /**
   * Refers to the root view itself, not a child, so anything done through this field acts on the
   * whole layout.
   */
  @NonNull
  public final ConstraintLayout linearBottom;

  @NonNull
  public final LinearLayout linearTop;

  @NonNull
  public final RecyclerView recycleFields;

  @NonNull
  public final RecyclerView recycleMedia;

  @NonNull
  public final RobotoBoldTV tvExpirationLabel;

  @NonNull
  public final RobotoRegularTV tvExpirationValue;

  @NonNull
  public final RobotoBoldTV tvInstituteName;

  @NonNull
  public final RobotoBoldTV tvInstitutionLabel;

  @NonNull
  public final RobotoRegularTV tvInstitutionValue;

  @NonNull
  public final RobotoBoldTV tvMediaLabel;

  @NonNull
  public final RobotoRegularTV tvTemplateName;

  @NonNull
  public final RobotoBoldTV txtSignatureLabel;

  /**
   * Private so that instances only come from bind, which has already checked that every argument
   * is non-null. The parameter order must match the argument list at the return in bind, or views
   * land in the wrong fields.
   */
  private CardConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clExpiration, @NonNull ConstraintLayout clInstitution,
      @NonNull ConstraintLayout clMedia, @NonNull ConstraintLayout clSignature,
      @NonNull ImageView ivProfileImage, @NonNull ImageView ivSignature,
      @NonNull RelativeLayout layoutConfirmPageCardImage,
      @NonNull ConstraintLayout linearBottom, @NonNull LinearLayout linearTop,
      @NonNull RecyclerView recycleFields, @NonNull RecyclerView recycleMedia,
      @NonNull RobotoBoldTV tvExpirationLabel, @NonNull RobotoRegularTV tvExpirationValue,
      @NonNull RobotoBoldTV tvInstituteName, @NonNull RobotoBoldTV tvInstitutionLabel,
      @NonNull RobotoRegularTV tvInstitutionValue, @NonNull RobotoBoldTV tvMediaLabel,
      @NonNull RobotoRegularTV tvTemplateName, @NonNull RobotoBoldTV txtSignatureLabel) {
    this.rootView = rootView;
    this.clExpiration = clExpiration;
    this.clInstitution = clInstitution;
    this.clMedia = clMedia;
    this.clSignature = clSignature;
    this.ivProfileImage = ivProfileImage;
    this.ivSignature = ivSignature;
    this.layoutConfirmPageCardImage = layoutConfirmPageCardImage;
    this.linearBottom = linearBottom;
    this.linearTop = linearTop;
    this.recycleFields = recycleFields;
    this.recycleMedia = recycleMedia;
    this.tvExpirationLabel = tvExpirationLabel;
    this.tvExpirationValue = tvExpirationValue;
    this.tvInstituteName = tvInstituteName;
    this.tvInstitutionLabel = tvInstitutionLabel;
    this.tvInstitutionValue = tvInstitutionValue;
    this.tvMediaLabel = tvMediaLabel;
    this.tvTemplateName = tvTemplateName;
    this.txtSignatureLabel = txtSignatureLabel;
  }

  @NonNull
  public static CardConfirmBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the first view that
    // was missing.
    int id;
    // Labeled block used as a single exit. Any failed lookup breaks out to the error path below,
    // skipping the remaining lookups and the return.
    missingId: {
      id = R.id.cl_expiration;
      // findChildViewById searches the views under rootView and returns null when no view has the
      // id. The generic result is cast to ConstraintLayout at this assignment, so a view of
      // another type under this id fails with ClassCastException instead of the missing-id error.
      ConstraintLayout clExpiration = ViewBindings.findChildViewById(rootView, id);
      if (clExpiration == null) {
        break missingId;
      }

      id = R.id.cl_institution;
      ConstraintLayout clInstitution = ViewBindings.findChildViewById(rootView, id);
      if (clInstitution == null) {
        break missingId;
      }

      id = R.id.cl_media;
      ConstraintLayout clMedia = ViewBindings.findChildViewById(rootView, id);
      if (clMedia == null) {
        break missingId;
      }

      id = R.id.cl_signature;
      ConstraintLayout clSignature = ViewBindings.findChildViewById(rootView, id);
      if (clSignature == null) {
        break missingId;
      }

      id = R.id.iv_profile_image;
      ImageView ivProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileImage == null) {
        break missingId;
      }

      id = R.id.iv_signature;
      ImageView ivSignature = ViewBindings.findChildViewById(rootView, id);
      if (ivSignature == null) {
        break missingId;
      }

      id = R.id.layout_confirm_page_card_image;
      RelativeLayout layoutConfirmPageCardImage = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmPageCardImage == null) {
        break missingId;
      }

      // The root view itself doubles as the bottom container.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      // Reached only after the root cast above has succeeded. A root that is not a
      // ConstraintLayout fails there with ClassCastException, before linear_top or any later id is
      // checked.
      id = R.id.linear_top;
      LinearLayout linearTop = ViewBindings.findChildViewById(rootView, id);
      if (linearTop == null) {
        break missingId;
      }

      id = R.id.recycle_fields;
      // Both RecyclerViews are only located here; no adapter or layout manager is attached, so the
      // caller must set those before any items show.
      RecyclerView recycleFields = ViewBindings.findChildViewById(rootView, id);
      if (recycleFields == null) {
        break missingId;
      }

      id = R.id.recycle_media;
      RecyclerView recycleMedia = ViewBindings.findChildViewById(rootView, id);
      if (recycleMedia == null) {
        break missingId;
      }

      id = R.id.tv_expiration_label;
      RobotoBoldTV tvExpirationLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExpirationLabel == null) {
        break missingId;
      }

      id = R.id.tv_expiration_value;
      RobotoRegularTV tvExpirationValue = ViewBindings.findChildViewById(rootView, id);
      if (tvExpirationValue == null) {
        break missingId;
      }

      id = R.id.tv_institute_name;
      RobotoBoldTV tvInstituteName = ViewBindings.findChildViewById(rootView, id);
      if (tvInstituteName == null) {
        break missingId;
      }

      id = R.id.tv_institution_label;
      RobotoBoldTV tvInstitutionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvInstitutionLabel == null) {
        break missingId;
      }

      id = R.id.tv_institution_value;
      RobotoRegularTV tvInstitutionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvInstitutionValue == null) {
        break missingId;
      }

      id = R.id.tv_media_label;
      RobotoBoldTV tvMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaLabel == null) {
        break missingId;
      }

      id = R.id.tv_template_name;
      RobotoRegularTV tvTemplateName = ViewBindings.findChildViewById(rootView, id);
      if (tvTemplateName == null) {
        break missingId;
      }

      id = R.id.txt_signature_label;
      RobotoBoldTV txtSignatureLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtSignatureLabel == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups found a view. rootView is cast again for the root
      // field, and constraintLayout, the same object, goes to linearBottom.
      return new CardConfirmBinding((ConstraintLayout) rootView, clExpiration, clInstitution,
          clMedia, clSignature, ivProfileImage, ivSignature, layoutConfirmPageCardImage,
          constraintLayout, linearTop, recycleFields, recycleMedia, tvExpirationLabel,
          tvExpirationValue, tvInstituteName, tvInstitutionLabel, tvInstitutionValue, tvMediaLabel,
          tvTemplateName, txtSignatureLabel);
    }
    // getResourceName turns the integer id into its full name, of the form package:id/entry, for
    // the message. If the id is not in the app's resources, it throws Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException. Only the first missing id in lookup order appears, even
    // when several views are absent; for example, if cl_media and tv_media_label are both missing,
    // only cl_media is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
