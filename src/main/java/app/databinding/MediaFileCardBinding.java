/*
 * Binds a RelativeLayout holding a RoundedImageView, an ImageView placeholder and a background
 * View, all three required. inflate produces an unattached root, attaches it on request and passes
 * it to bind. bind checks the three IDs in order and reports the first absent one through a
 * NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.utilities.RoundedImageView;

import io.id123.professionalid.R;

/**
 * The MediaFileCardBinding class is a view binding that provides access to
 * the views in the "item_card_media_file" layout resource.
 */
public final class MediaFileCardBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView imageView;

  @NonNull
  public final ImageView mediaPlaceholder;

  /**
   * Declared as plain View, so bind performs no cast and accepts whatever view class carries
   * view_bg_image_media.
   */
  @NonNull
  public final View viewBgImageMedia;

  private MediaFileCardBinding(@NonNull RelativeLayout rootView,
      @NonNull RoundedImageView imageView, @NonNull ImageView mediaPlaceholder,
      @NonNull View viewBgImageMedia) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.mediaPlaceholder = mediaPlaceholder;
    this.viewBgImageMedia = viewBgImageMedia;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaFileCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate's return value as the inflated root. With attachToParent true,
    // parent must not be null, since addView is called on it.
    View root = inflater.inflate(R.layout.item_card_media_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaFileCardBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run image_view, then media_placeholder, then view_bg_image_media. If the last two
    // are both absent, the message names media_placeholder, because the block exits at the first
    // null.
    missingId: {
      id = R.id.image_view;
      RoundedImageView imageView = (RoundedImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.media_placeholder;
      ImageView mediaPlaceholder = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mediaPlaceholder == null) {
        break missingId;
      }

      id = R.id.view_bg_image_media;
      View viewBgImageMedia = ViewBindings.findChildViewById(rootView, id);
      if (viewBgImageMedia == null) {
        break missingId;
      }

      return new MediaFileCardBinding((RelativeLayout) rootView, imageView, mediaPlaceholder,
          viewBgImageMedia);
    }
    // The name comes from the id left by the failed lookup, for example one ending
    // ':id/image_view' when the RoundedImageView is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
