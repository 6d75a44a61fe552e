/*
 * Binds the card_field layout to typed fields: inflate builds the row and hands it to bind, which
 * looks up each required child and throws with the name of the first id it cannot find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.id123.professionalid.R;

/**
 * Holds the views of the "card_field" layout: one label/value row of a card's field list. The
 * root is parentLinearLayout itself.
 */
public final class CardFieldBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout parentLinearLayout;

  @NonNull
  public final TextView value;

  private CardFieldBinding(@NonNull LinearLayout rootView, @NonNull TextView label,
      @NonNull LinearLayout parentLinearLayout, @NonNull TextView value) {
    this.rootView = rootView;
    this.label = label;
    this.parentLinearLayout = parentLinearLayout;
    this.value = value;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for its layout params; the row is added by hand when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.card_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFieldBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id naming the view not found; a missing value
    // leaves id at R.id.value for the message.
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root doubles as parentLinearLayout, so a root that is not a LinearLayout fails here
      // with a ClassCastException, not the missing-view error.
      LinearLayout parentLinearLayout = (LinearLayout) rootView;

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new CardFieldBinding((LinearLayout) rootView, label, parentLinearLayout, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
