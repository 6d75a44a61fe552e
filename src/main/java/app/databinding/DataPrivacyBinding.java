/*
 * Wraps the activity_data_privacy layout in typed fields for a ViewPager2, a TabLayout and
 * surrounding LinearLayout, RelativeLayout and text views. Either inflate overload builds the view
 * tree and passes its root to bind. bind looks up nine required children in a fixed order and
 * throws on the first one it cannot find; on success the private constructor stores them in final
 * fields. getRoot returns the top-level ConstraintLayout that bind received.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.utilities.fonts.RobotoBoldTV;

import io.id123.professionalid.R;

public final class DataPrivacyBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TabLayout circlePagerIndicator;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final RelativeLayout layoutBottom;

  @NonNull
  public final LinearLayout layoutNext;

  @NonNull
  public final RelativeLayout layoutTop;

  /**
   * Bound from id tv_back, while nextText and skipText come from tv_next and tv_skipp. Field names
   * and ids differ here, so search the layout by id rather than by field name.
   */
  @NonNull
  public final RobotoBoldTV backText;

  @NonNull
  public final RobotoBoldTV nextText;

  @NonNull
  public final RobotoBoldTV skipText;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Only bind calls this, after every lookup has returned a non-null view.
   */
  private DataPrivacyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TabLayout circlePagerIndicator, @NonNull LinearLayout layoutBack,
      @NonNull RelativeLayout layoutBottom, @NonNull LinearLayout layoutNext,
      @NonNull RelativeLayout layoutTop, @NonNull RobotoBoldTV backText,
      @NonNull RobotoBoldTV nextText, @NonNull RobotoBoldTV skipText,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.circlePagerIndicator = circlePagerIndicator;
    this.layoutBack = layoutBack;
    this.layoutBottom = layoutBottom;
    this.layoutNext = layoutNext;
    this.layoutTop = layoutTop;
    this.backText = backText;
    this.nextText = nextText;
    this.skipText = skipText;
    this.viewPager = viewPager;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attachment
    // is always false here, so the call returns the layout's own root rather than the parent,
    // which is what bind needs.
    View root = inflater.inflate(R.layout.activity_data_privacy, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataPrivacyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup, so a break leaves it pointing at the first absent view
      // in this order.
      id = R.id.circle_pager_indicator;
      TabLayout circlePagerIndicator = ViewBindings.findChildViewById(rootView, id);
      if (circlePagerIndicator == null) {
        break missingId;
      }

      id = R.id.layout_back;
      LinearLayout layoutBack = ViewBindings.findChildViewById(rootView, id);
      if (layoutBack == null) {
        break missingId;
      }

      id = R.id.layout_bottom;
      RelativeLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layout_next;
      LinearLayout layoutNext = ViewBindings.findChildViewById(rootView, id);
      if (layoutNext == null) {
        break missingId;
      }

      id = R.id.layout_top;
      RelativeLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      id = R.id.tv_back;
      RobotoBoldTV backText = ViewBindings.findChildViewById(rootView, id);
      if (backText == null) {
        break missingId;
      }

      id = R.id.tv_next;
      RobotoBoldTV nextText = ViewBindings.findChildViewById(rootView, id);
      if (nextText == null) {
        break missingId;
      }

      id = R.id.tv_skipp;
      RobotoBoldTV skipText = ViewBindings.findChildViewById(rootView, id);
      if (skipText == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Assumes the layout's root is a ConstraintLayout; any other root type fails here with
      // ClassCastException after all nine lookups pass.
      return new DataPrivacyBinding((ConstraintLayout) rootView, circlePagerIndicator, layoutBack,
          layoutBottom, layoutNext, layoutTop, backText, nextText, skipText, viewPager);
    }
    // Only reachable through a break from the block above. The failing id's resource name goes
    // into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
