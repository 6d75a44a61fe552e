/*
 * Binds the device_row layout: inflate creates the row and passes it to bind, which finds the five
 * child views in a fixed order, stops at the first one absent and throws with its resource name;
 * otherwise it wraps them with the root in one holder of final fields.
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
 * Holds the views of the "device_row" layout: one registered device in the devices list. The root
 * is itemContainer itself.
 */
public final class DeviceRowBinding {
  /**
   * rootView and itemContainer hold the same LinearLayout, so getRoot() and itemContainer reach
   * one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final TextView currentDeviceBadge;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final ImageView osIcon;

  @NonNull
  public final TextView registeredText;

  private DeviceRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView checkIcon,
      @NonNull TextView currentDeviceBadge, @NonNull TextView deviceName,
      @NonNull LinearLayout itemContainer, @NonNull ImageView osIcon,
      @NonNull TextView registeredText) {
    this.rootView = rootView;
    this.checkIcon = checkIcon;
    this.currentDeviceBadge = currentDeviceBadge;
    this.deviceName = deviceName;
    this.itemContainer = itemContainer;
    this.osIcon = osIcon;
    this.registeredText = registeredText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the parent's layout params; the row is added afterwards
    // only when attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.device_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves the id of the missing view: with osIcon absent
    // the message names the osIcon resource, and registeredText is never looked up.
    missingId: {
      id = R.id.checkIcon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.currentDeviceBadge;
      TextView currentDeviceBadge = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceBadge == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // The root itself is the item container, so it must be a LinearLayout, or this cast throws
      // ClassCastException instead of the missing-view error.
      LinearLayout itemContainer = (LinearLayout) rootView;

      id = R.id.osIcon;
      ImageView osIcon = ViewBindings.findChildViewById(rootView, id);
      if (osIcon == null) {
        break missingId;
      }

      id = R.id.registeredText;
      TextView registeredText = ViewBindings.findChildViewById(rootView, id);
      if (registeredText == null) {
        break missingId;
      }

      return new DeviceRowBinding((LinearLayout) rootView, checkIcon, currentDeviceBadge,
          deviceName, itemContainer, osIcon, registeredText);
    }
    // getResourceName turns the recorded id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
