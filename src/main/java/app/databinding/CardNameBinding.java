/*
 * Holds direct references to four children of a RelativeLayout: a bold name text, a regular type
 * text, a right-hand image and a LinearLayout. inflate builds the layout and hands its root to
 * bind. bind looks up every child, and because the constructor is private, an instance exists only
 * when all four were found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.utilities.fonts.RobotoBoldTV;
import com.utilities.fonts.RobotoRegularTV;

import io.id123.professionalid.R;

/**
 * The CardNameBinding class is a view binding that provides access to the
 * views in the "item_widgets_card_name" layout resource.
 */
public final class CardNameBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RobotoBoldTV cardName;

  @NonNull
  public final RobotoRegularTV cardType;

  @NonNull
  public final ImageView iconRight;

  @NonNull
  public final LinearLayout linearCardName;

  private CardNameBinding(@NonNull RelativeLayout rootView, @NonNull RobotoBoldTV cardName,
      @NonNull RobotoRegularTV cardType, @NonNull ImageView iconRight,
      @NonNull LinearLayout linearCardName) {
    this.rootView = rootView;
    this.cardName = cardName;
    this.cardType = cardType;
    this.iconRight = iconRight;
    this.linearCardName = linearCardName;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which bind needs for its cast. When attachToParent is true, parent must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.item_widgets_card_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardNameBinding bind(@NonNull View rootView) {
    int id;
    // id holds the ID of the latest lookup, so breaking out of this block on the first null leaves
    // the code below with the exact ID to report.
    missingId: {
      id = R.id.card_name;
      RobotoBoldTV cardName = (RobotoBoldTV) ViewBindings.findChildViewById(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.card_type;
      RobotoRegularTV cardType = (RobotoRegularTV) ViewBindings.findChildViewById(rootView, id);
      if (cardType == null) {
        break missingId;
      }

      id = R.id.icon_right;
      ImageView iconRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconRight == null) {
        break missingId;
      }

      id = R.id.linear_card_name;
      LinearLayout linearCardName = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearCardName == null) {
        break missingId;
      }

      return new CardNameBinding((RelativeLayout) rootView, cardName, cardType, iconRight,
          linearCardName);
    }
    // getResourceName gives the full resource name, for example one ending ':id/card_type' when
    // that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
