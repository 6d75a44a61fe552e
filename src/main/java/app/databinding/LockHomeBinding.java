/*
 * Holds typed references to the fourteen required views of a home layout, including a
 * MotionLayout, a ProgressBar, a Toolbar, three image views and six text views. The inflate
 * overloads build the view tree and pass its root to bind; bind also accepts a root the caller
 * inflated. bind resolves each id in order. It either constructs the binding or throws
 * NullPointerException naming the first id that had no view, so callers never get a partly filled
 * binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.id123.professionalid.R;

public final class LockHomeBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clThumb;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final AppCompatImageView ivInfo;

  @NonNull
  public final AppCompatImageView ivLock;

  /**
   * Declared as MotionLayout, so the view under mlTrack must be that class or a subclass;
   * otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MotionLayout mlTrack;

  @NonNull
  public final ProgressBar progressBarSeconds;

  /**
   * Plain View, so any view class under this id binds, and callers get only View methods without a
   * cast.
   */
  @NonNull
  public final View separatorAssistance;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView tvDisclaimer;

  @NonNull
  public final AppCompatTextView tvLocked;

  @NonNull
  public final AppCompatTextView tvNeedAssistance;

  @NonNull
  public final AppCompatTextView tvSeconds;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvUnlocked;

  /**
   * Private; the only caller is bind, which passes the fourteen views in the same order as this
   * parameter list.
   */
  private LockHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clThumb, @NonNull AppCompatImageView ivBack,
      @NonNull AppCompatImageView ivInfo, @NonNull AppCompatImageView ivLock,
      @NonNull MotionLayout mlTrack, @NonNull ProgressBar progressBarSeconds,
      @NonNull View separatorAssistance, @NonNull Toolbar toolbar,
      @NonNull AppCompatTextView tvDisclaimer, @NonNull AppCompatTextView tvLocked,
      @NonNull AppCompatTextView tvNeedAssistance, @NonNull AppCompatTextView tvSeconds,
      @NonNull AppCompatTextView tvTitle, @NonNull AppCompatTextView tvUnlocked) {
    this.rootView = rootView;
    this.clThumb = clThumb;
    this.ivBack = ivBack;
    this.ivInfo = ivInfo;
    this.ivLock = ivLock;
    this.mlTrack = mlTrack;
    this.progressBarSeconds = progressBarSeconds;
    this.separatorAssistance = separatorAssistance;
    this.toolbar = toolbar;
    this.tvDisclaimer = tvDisclaimer;
    this.tvLocked = tvLocked;
    this.tvNeedAssistance = tvNeedAssistance;
    this.tvSeconds = tvSeconds;
    this.tvTitle = tvTitle;
    this.tvUnlocked = tvUnlocked;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object bind received, which is the view to display or add to a container.
    return rootView;
  }

  @NonNull
  public static LockHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params for the root; attachment stays false so the
    // inflater returns the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_dormakaba_home, parent, false);
    // Needs a non-null parent when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockHomeBinding bind(@NonNull View rootView) {
    // The value of id when the labeled block is exited by a break is the id whose lookup returned
    // null.
    int id;
    missingId: {
      id = R.id.clThumb;
      ConstraintLayout clThumb = ViewBindings.findChildViewById(rootView, id);
      if (clThumb == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivInfo;
      AppCompatImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.ivLock;
      AppCompatImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.mlTrack;
      // findChildViewById returns null when nothing under rootView has this id; the typed cast
      // happens at this assignment.
      MotionLayout mlTrack = ViewBindings.findChildViewById(rootView, id);
      if (mlTrack == null) {
        break missingId;
      }

      id = R.id.progressBarSeconds;
      ProgressBar progressBarSeconds = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSeconds == null) {
        break missingId;
      }

      id = R.id.separatorAssistance;
      View separatorAssistance = ViewBindings.findChildViewById(rootView, id);
      if (separatorAssistance == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer;
      AppCompatTextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvLocked;
      AppCompatTextView tvLocked = ViewBindings.findChildViewById(rootView, id);
      if (tvLocked == null) {
        break missingId;
      }

      id = R.id.tvNeedAssistance;
      AppCompatTextView tvNeedAssistance = ViewBindings.findChildViewById(rootView, id);
      if (tvNeedAssistance == null) {
        break missingId;
      }

      id = R.id.tvSeconds;
      AppCompatTextView tvSeconds = ViewBindings.findChildViewById(rootView, id);
      if (tvSeconds == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUnlocked;
      AppCompatTextView tvUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlocked == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new LockHomeBinding((ConstraintLayout) rootView, clThumb, ivBack, ivInfo, ivLock,
          mlTrack, progressBarSeconds, separatorAssistance, toolbar, tvDisclaimer, tvLocked,
          tvNeedAssistance, tvSeconds, tvTitle, tvUnlocked);
    }
    // Reached only after a break, when id holds the first missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException carrying the resource name of that single missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
