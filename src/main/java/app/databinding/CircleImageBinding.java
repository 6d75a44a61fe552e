/*
 * Binds the single ImageView inside a LinearLayout root. inflate creates the layout unattached,
 * adds it to the parent itself when asked, then hands the root to bind, which is the only path to
 * the private constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import io.id123.professionalid.R;

/**
 * The CircleImageBinding class is a view binding that provides access to
 * the views in the "item_circle_imageview" layout resource.
 */
public final class CircleImageBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconImageView;

  private CircleImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconImageView) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CircleImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply layout parameters; attaching happens in the next step,
    // so the root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.item_circle_imageview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CircleImageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.icon_image_view;
      ImageView iconImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a LinearLayout; any other root class fails here with
      // ClassCastException rather than the missing-view error.
      return new CircleImageBinding((LinearLayout) rootView, iconImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
