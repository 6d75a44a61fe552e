/*
 * Wraps the add-card screen's views in typed fields: four ConstraintLayout rows or containers,
 * three arrow images and five text views. inflate builds the tree from
 * R.layout.fragment_add_a_card, optionally attaches it, and hands the root to bind. bind resolves
 * twelve child ids in a fixed order, stops at the first absent one and throws with its resource
 * name. Only when all twelve resolve does it build the binding around the root, cast to
 * ConstraintLayout. Several fields are spelled differently from their layout ids, so layout edits
 * must match the ids used in bind, not the field names.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.utilities.fonts.RobotoBoldTV;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

public final class FragmentAddCardBinding {
  /**
   * Returned by getRoot; it is the view given to bind, so it must be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RobotoRegularTV tvLanleRiaCount;

  @NonNull
  public final AppCompatImageView ivInvitationArrow;

  @NonNull
  public final AppCompatImageView ivScanArrow;

  @NonNull
  public final AppCompatImageView ivSearchArrow;

  @NonNull
  public final ConstraintLayout linearAddCard;

  /**
   * Filled from R.id.linear_card_invitation, not from an id matching this field's name.
   */
  @NonNull
  public final ConstraintLayout linearLanleRia;

  @NonNull
  public final ConstraintLayout relativeScanQr;

  /**
   * Looked up as R.id.tvScanQRLabel; the field writes QR in mixed case, and tvScanQrSubLabel does
   * the same.
   */
  @NonNull
  public final RobotoBoldTV tvScanQrLabel;

  @NonNull
  public final RobotoRegularTV tvScanQrSubLabel;

  @NonNull
  public final RobotoBoldTV tvSearchInstitutionLabel;

  @NonNull
  public final RobotoRegularTV tvSearchInstitutionSubLabel;

  @NonNull
  public final RobotoBoldTV tvViewInvitations;

  /**
   * Private, so only bind creates instances, and it passes only views it has found, none of them
   * null. Arguments must follow this parameter order, which matches the field order.
   */
  private FragmentAddCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull RobotoRegularTV tvLanleRiaCount,
      @NonNull AppCompatImageView ivInvitationArrow, @NonNull AppCompatImageView ivScanArrow,
      @NonNull AppCompatImageView ivSearchArrow, @NonNull ConstraintLayout linearAddCard,
      @NonNull ConstraintLayout linearLanleRia, @NonNull ConstraintLayout relativeScanQr,
      @NonNull RobotoBoldTV tvScanQrLabel, @NonNull RobotoRegularTV tvScanQrSubLabel,
      @NonNull RobotoBoldTV tvSearchInstitutionLabel,
      @NonNull RobotoRegularTV tvSearchInstitutionSubLabel,
      @NonNull RobotoBoldTV tvViewInvitations) {
    this.rootView = rootView;
    this.tvLanleRiaCount = tvLanleRiaCount;
    this.ivInvitationArrow = ivInvitationArrow;
    this.ivScanArrow = ivScanArrow;
    this.ivSearchArrow = ivSearchArrow;
    this.linearAddCard = linearAddCard;
    this.linearLanleRia = linearLanleRia;
    this.relativeScanQr = relativeScanQr;
    this.tvScanQrLabel = tvScanQrLabel;
    this.tvScanQrSubLabel = tvScanQrSubLabel;
    this.tvSearchInstitutionLabel = tvSearchInstitutionLabel;
    this.tvSearchInstitutionSubLabel = tvSearchInstitutionSubLabel;
    this.tvViewInvitations = tvViewInvitations;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root instead of parent; attaching happens below.
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_add_a_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A failed check breaks to the code after this block, which builds the exception; success
    // returns from inside it. The twelve lookups run in this order, so when several views are
    // missing, only the earliest is named.
    missingId: {
      // The exception names the layout's resource id, for example "card_invitation_count", which
      // differs from the field name tvLanleRiaCount. Search the layout by the id, not the
      // field.
      id = R.id.card_invitation_count;
      RobotoRegularTV tvLanleRiaCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLanleRiaCount == null) {
        break missingId;
      }

      id = R.id.ivInvitationArrow;
      AppCompatImageView ivInvitationArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivInvitationArrow == null) {
        break missingId;
      }

      id = R.id.ivScanArrow;
      AppCompatImageView ivScanArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivScanArrow == null) {
        break missingId;
      }

      id = R.id.ivSearchArrow;
      AppCompatImageView ivSearchArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchArrow == null) {
        break missingId;
      }

      id = R.id.linear_add_card;
      ConstraintLayout linearAddCard = ViewBindings.findChildViewById(rootView, id);
      if (linearAddCard == null) {
        break missingId;
      }

      // The layout id here is linear_card_invitation, while the field is linearLanleRia; renaming
      // the id in the layout needs this line changed, not the field.
      id = R.id.linear_card_invitation;
      ConstraintLayout linearLanleRia = ViewBindings.findChildViewById(rootView, id);
      if (linearLanleRia == null) {
        break missingId;
      }

      id = R.id.relative_scan_qr;
      ConstraintLayout relativeScanQr = ViewBindings.findChildViewById(rootView, id);
      if (relativeScanQr == null) {
        break missingId;
      }

      // The id uses uppercase QR, while the field it fills uses Qr.
      id = R.id.tvScanQRLabel;
      RobotoBoldTV tvScanQrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvScanQrLabel == null) {
        break missingId;
      }

      id = R.id.tvScanQRSubLabel;
      RobotoRegularTV tvScanQrSubLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvScanQrSubLabel == null) {
        break missingId;
      }

      id = R.id.tvSearchInstitutionLabel;
      RobotoBoldTV tvSearchInstitutionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchInstitutionLabel == null) {
        break missingId;
      }

      id = R.id.tvSearchInstitutionSubLabel;
      RobotoRegularTV tvSearchInstitutionSubLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchInstitutionSubLabel == null) {
        break missingId;
      }

      id = R.id.tvViewInvitations;
      RobotoBoldTV tvViewInvitations = ViewBindings.findChildViewById(rootView, id);
      if (tvViewInvitations == null) {
        break missingId;
      }

      // The cast is the last point of failure: a root that is not a ConstraintLayout throws
      // ClassCastException even with all twelve children present.
      return new FragmentAddCardBinding((ConstraintLayout) rootView, tvLanleRiaCount,
          ivInvitationArrow, ivScanArrow, ivSearchArrow, linearAddCard, linearLanleRia,
          relativeScanQr, tvScanQrLabel, tvScanQrSubLabel, tvSearchInstitutionLabel,
          tvSearchInstitutionSubLabel, tvViewInvitations);
    }
    // id is whichever lookup broke out last, so for example a missing tvViewInvitations yields
    // that name only if every earlier id was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
