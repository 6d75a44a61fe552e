/*
 * Binds the dialog_one_button layout's seven required children, a ConstraintLayout, two plain
 * Views and four text views, to final fields. It has only the three-argument inflate, so callers
 * always supply a parent argument and an attach flag. That inflate hands the root to bind, which
 * checks each id in order and throws on the first one missing. getRoot returns the root
 * ConstraintLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.utilities.fonts.RobotoBoldTV;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

public final class OneButtonDialogBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clOptions;

  @NonNull
  public final View separator;

  @NonNull
  public final View separatorOptions;

  /**
   * bind requires both tvCancel and tvOk; a layout lacking either one fails to bind.
   */
  @NonNull
  public final RobotoRegularTV tvCancel;

  @NonNull
  public final RobotoRegularTV tvOk;

  @NonNull
  public final RobotoRegularTV tvSubTitle;

  @NonNull
  public final RobotoBoldTV tvTitle;

  /**
   * Reached only through bind, after all seven lookups returned views.
   */
  private OneButtonDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clOptions, @NonNull View separator, @NonNull View separatorOptions,
      @NonNull RobotoRegularTV tvCancel, @NonNull RobotoRegularTV tvOk,
      @NonNull RobotoRegularTV tvSubTitle, @NonNull RobotoBoldTV tvTitle) {
    this.rootView = rootView;
    this.clOptions = clOptions;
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
  public static OneButtonDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false gives the root layout params suited to that parent without
    // attaching it. Pass null only together with attachToParent false, since addView below needs a
    // real parent.
    View root = inflater.inflate(R.layout.dialog_one_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OneButtonDialogBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block whose every failed lookup breaks to the error path, leaving id set to the view
    // that was not found.
    missingId: {
      id = R.id.clOptions;
      ConstraintLayout clOptions = ViewBindings.findChildViewById(rootView, id);
      if (clOptions == null) {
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

      // Casts the root; a root other than a ConstraintLayout throws ClassCastException after all
      // lookups pass.
      return new OneButtonDialogBinding((ConstraintLayout) rootView, clOptions, separator,
          separatorOptions, tvCancel, tvOk, tvSubTitle, tvTitle);
    }
    // Converts the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
