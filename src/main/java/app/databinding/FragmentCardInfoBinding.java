/*
 * Wraps the card-info screen's views in typed fields, including a nested CardConfirmBinding for
 * the confirm_question_layout subtree. inflate builds the tree from R.layout.fragment_card_info
 * and passes the root to bind. bind looks up five child ids in order, wraps one found view in
 * CardConfirmBinding, and reuses the root itself as container. A missing id stops the lookups and
 * throws with its name.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.utilities.RobotoRippleTextView;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

public final class FragmentCardInfoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RobotoRippleTextView btnEdit;

  /**
   * Holds a binding rather than a view, so the included views are reached through its own fields.
   */
  @NonNull
  public final CardConfirmBinding confirmQuestionLayout;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * Same object as rootView, so container and getRoot() return one view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final NestedScrollView nestedScrollview;

  @NonNull
  public final RobotoRegularTV tvStepName;

  /**
   * Here nestedScrollview comes before container, unlike the field order, and the call in bind
   * passes them in this order.
   */
  private FragmentCardInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull RobotoRippleTextView btnEdit, @NonNull CardConfirmBinding confirmQuestionLayout,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull NestedScrollView nestedScrollview,
      @NonNull ConstraintLayout container, @NonNull RobotoRegularTV tvStepName) {
    this.rootView = rootView;
    this.btnEdit = btnEdit;
    this.confirmQuestionLayout = confirmQuestionLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.container = container;
    this.nestedScrollview = nestedScrollview;
    this.tvStepName = tvStepName;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCardInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the inflated root, not parent; when attachToParent is true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.fragment_card_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCardInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btn_edit;
      RobotoRippleTextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.confirm_question_layout;
      View confirmQuestionLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmQuestionLayout == null) {
        break missingId;
      }
      // Runs only after the view is found, so a missing confirm_question_layout is reported here.
      // Anything CardConfirmBinding.bind throws passes out of this method unchanged, since nothing
      // catches it.
      CardConfirmBinding binding_confirmQuestionLayout = CardConfirmBinding.bind(confirmQuestionLayout);

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.nested_scrollview;
      NestedScrollView nestedScrollview = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollview == null) {
        break missingId;
      }

      // Not a lookup: id keeps nested_scrollview's value, which is never reported because this
      // step cannot break.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.tv_step_name;
      RobotoRegularTV tvStepName = ViewBindings.findChildViewById(rootView, id);
      if (tvStepName == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast and the one for container throw
      // ClassCastException.
      return new FragmentCardInfoBinding((ConstraintLayout) rootView, btnEdit,
          binding_confirmQuestionLayout, coordinatorLayout, nestedScrollview, container,
          tvStepName);
    }
    // id is the failed lookup's value, for example tv_step_name when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
