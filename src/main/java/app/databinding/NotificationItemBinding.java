/*
 * Binds the notification_item layout: inflate creates one inbox row and passes it to bind, which
 * looks up the date, message, read indicator and title under the root, throws on the first one
 * missing, and returns them in one holder whose root is also itemLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.id123.professionalid.R;

/**
 * Holds the views of the "notification_item" layout: one message row of the inbox list. The root
 * is itemLayout itself.
 */
public final class NotificationItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ImageView readIndicator;

  @NonNull
  public final TextView titleText;

  private NotificationItemBinding(@NonNull LinearLayout rootView, @NonNull TextView dateText,
      @NonNull LinearLayout itemLayout, @NonNull TextView messageText,
      @NonNull ImageView readIndicator, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.itemLayout = itemLayout;
    this.messageText = messageText;
    this.readIndicator = readIndicator;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the row is attached by hand when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationItemBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that breaking out of this block reports which view was
    // missing; if readIndicator is absent, titleText is not searched and the error names
    // readIndicator.
    missingId: {
      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // Taking itemLayout from the root means a root of another type throws ClassCastException
      // here rather than the missing-view exception.
      LinearLayout itemLayout = (LinearLayout) rootView;

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.readIndicator;
      ImageView readIndicator = ViewBindings.findChildViewById(rootView, id);
      if (readIndicator == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new NotificationItemBinding((LinearLayout) rootView, dateText, itemLayout,
          messageText, readIndicator, titleText);
    }
    // Reached only after a break, since success returns from inside the block, so getting here
    // always means a required view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
