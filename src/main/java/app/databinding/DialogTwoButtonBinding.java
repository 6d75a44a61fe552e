/*
 * Wraps the two-button dialog layout's views in typed, final fields: an options container, an
 * icon, two separators, three regular texts and one bold title. inflate builds the tree from
 * R.layout.dialog_two_button, optionally adds it to a parent, and passes the root to bind. bind
 * looks up each child by id in a fixed order and either builds the binding or throws with the name
 * of the first missing id. A binding stays tied to the view tree it was built from, because its
 * fields never change.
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

public final class DialogTwoButtonBinding {
  /**
   * Exposed only through getRoot; it is the same view given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clOptions;

  @NonNull
  public final AppCompatImageView ivIcon;

  @NonNull
  public final View separator;

  @NonNull
  public final View separatorOptions;

  @NonNull
  public final RobotoRegularTV tvCancel;

  @NonNull
  public final RobotoRegularTV tvOk;

  @NonNull
  public final RobotoRegularTV tvSubTitle;

  @NonNull
  public final RobotoBoldTV tvTitle;

  /**
   * Private, so instances come only from bind, which passes only views it has found, none of them
   * null, under one root.
   */
  private DialogTwoButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clOptions, @NonNull AppCompatImageView ivIcon,
      @NonNull View separator, @NonNull View separatorOptions, @NonNull RobotoRegularTV tvCancel,
      @NonNull RobotoRegularTV tvOk, @NonNull RobotoRegularTV tvSubTitle,
      @NonNull RobotoBoldTV tvTitle) {
    this.rootView = rootView;
    this.clOptions = clOptions;
    this.ivIcon = ivIcon;
    this.separator = separator;
    this.separatorOptions = separatorOptions;
    this.tvCancel = tvCancel;
    this.tvOk = tvOk;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTwoButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the inflater uses parent only for layout params and returns the inflated
    // root rather than parent; attaching is done separately. When attachToParent is true, parent
    // must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_two_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTwoButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this block to the throw below, and the block can only end by
    // returning, so the throw runs only on a miss. Lookups follow field order, so if both
    // clOptions and iv_icon are absent, only clOptions is reported.
    missingId: {
      id = R.id.clOptions;
      ConstraintLayout clOptions = ViewBindings.findChildViewById(rootView, id);
      if (clOptions == null) {
        break missingId;
      }

      id = R.id.iv_icon;
      AppCompatImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.separatorOptions;
      View separatorOptions = ViewBindings.findChildViewById(rootView, id);
      if (separatorOptions == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      RobotoRegularTV tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvOk;
      RobotoRegularTV tvOk = ViewBindings.findChildViewById(rootView, id);
      if (tvOk == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      RobotoRegularTV tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      RobotoBoldTV tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout; otherwise this cast throws ClassCastException,
      // even after every child lookup succeeded.
      return new DialogTwoButtonBinding((ConstraintLayout) rootView, clOptions, ivIcon, separator,
          separatorOptions, tvCancel, tvOk, tvSubTitle, tvTitle);
    }
    // id still holds the failed lookup's value, and getResourceName turns it into the
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
