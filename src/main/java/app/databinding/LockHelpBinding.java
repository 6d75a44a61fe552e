/*
 * Gives typed access to the views of a help layout: a Toolbar, an AppCompatImageView, three
 * ConstraintLayouts, five AppCompatTextViews and a plain View. Callers either use one of the two
 * inflate overloads, which both end in bind, or call bind on a root they already have. bind looks
 * up all eleven children by id and throws with the first missing id's resource name; otherwise it
 * constructs the binding, and getRoot returns the root ConstraintLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.id123.professionalid.R;

public final class LockHelpBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clIntro;

  @NonNull
  public final ConstraintLayout clSupport;

  @NonNull
  public final ConstraintLayout clTroubleshoot;

  @NonNull
  public final AppCompatImageView ivBack;

  /**
   * Typed as plain View, so bind accepts any view class under this id, and only View methods are
   * available without a cast.
   */
  @NonNull
  public final View separator;

  /**
   * The androidx.appcompat Toolbar, not the platform class. The view under this id must be that
   * class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView tvSupportEmail;

  @NonNull
  public final AppCompatTextView tvSupportLabel;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvTroubleshootLabel;

  @NonNull
  public final AppCompatTextView tvTroubleshootLink;

  /**
   * Called only from bind, with views that have each been checked for null.
   */
  private LockHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clIntro, @NonNull ConstraintLayout clSupport,
      @NonNull ConstraintLayout clTroubleshoot, @NonNull AppCompatImageView ivBack,
      @NonNull View separator, @NonNull Toolbar toolbar, @NonNull AppCompatTextView tvSupportEmail,
      @NonNull AppCompatTextView tvSupportLabel, @NonNull AppCompatTextView tvTitle,
      @NonNull AppCompatTextView tvTroubleshootLabel,
      @NonNull AppCompatTextView tvTroubleshootLink) {
    this.rootView = rootView;
    this.clIntro = clIntro;
    this.clSupport = clSupport;
    this.clTroubleshoot = clTroubleshoot;
    this.ivBack = ivBack;
    this.separator = separator;
    this.toolbar = toolbar;
    this.tvSupportEmail = tvSupportEmail;
    this.tvSupportLabel = tvSupportLabel;
    this.tvTitle = tvTitle;
    this.tvTroubleshootLabel = tvTroubleshootLabel;
    this.tvTroubleshootLink = tvTroubleshootLink;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached, with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. Asking the inflater to attach would make it return
    // the parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_dormakaba_help, parent, false);
    // Attachment happens after inflation; parent must be non-null whenever attachToParent is true,
    // or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockHelpBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so a null result leaves the block with id still set to the
    // culprit.
    int id;
    missingId: {
      id = R.id.clIntro;
      // A null here breaks out at once, and none of the later ids are checked.
      ConstraintLayout clIntro = ViewBindings.findChildViewById(rootView, id);
      if (clIntro == null) {
        break missingId;
      }

      id = R.id.clSupport;
      ConstraintLayout clSupport = ViewBindings.findChildViewById(rootView, id);
      if (clSupport == null) {
        break missingId;
      }

      id = R.id.clTroubleshoot;
      ConstraintLayout clTroubleshoot = ViewBindings.findChildViewById(rootView, id);
      if (clTroubleshoot == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // R.id values are shared app-wide, and ids like toolbar and separator recur in other
      // layouts. The lookup is scoped only by searching under this rootView.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvSupportEmail;
      AppCompatTextView tvSupportEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportEmail == null) {
        break missingId;
      }

      id = R.id.tvSupportLabel;
      AppCompatTextView tvSupportLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTroubleshootLabel;
      AppCompatTextView tvTroubleshootLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTroubleshootLabel == null) {
        break missingId;
      }

      id = R.id.tvTroubleshootLink;
      AppCompatTextView tvTroubleshootLink = ViewBindings.findChildViewById(rootView, id);
      if (tvTroubleshootLink == null) {
        break missingId;
      }

      // Casts the root for the private field; a root that is not a ConstraintLayout fails with
      // ClassCastException even though every child was found.
      return new LockHelpBinding((ConstraintLayout) rootView, clIntro, clSupport,
          clTroubleshoot, ivBack, separator, toolbar, tvSupportEmail, tvSupportLabel, tvTitle,
          tvTroubleshootLabel, tvTroubleshootLink);
    }
    // getResourceName throws Resources.NotFoundException if the id is not a known resource;
    // otherwise it yields a name of the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only the first missing view, not every absent one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
