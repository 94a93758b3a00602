/*
 * Exposes the group-invitations layout's views as public final fields and offers static entry
 * points that either inflate that layout or attach to an already inflated view. Each inflate or
 * bind overload without a component argument fetches DataBindingUtil's default component and
 * forwards to its deprecated twin. That twin passes the fixed layout ID to the library, which
 * picks the concrete subclass for it. Subclasses supply the views once through the protected
 * constructor.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Abstract because the library creates the concrete subclass that locates each view by slot, keyed
 * on this layout's ID.
 */
public abstract class ActivityGroupInvitationsBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final AppCompatTextView emptyMessage;

  @NonNull
  public final LinearLayout items;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final RelativeLayout toolbar;

  /**
   * _localFieldCount is the number of observable fields a subclass watches, and the Impl passes 0.
   * The views arrive already cast, in alphabetical order of field name.
   */
  protected ActivityGroupInvitationsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView cancel, RelativeLayout container,
      AppCompatTextView emptyMessage, LinearLayout items, ProgressBar progress,
      AppCompatTextView title, RelativeLayout toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.container = container;
    this.emptyMessage = emptyMessage;
    this.items = items;
    this.progress = progress;
    this.title = title;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityGroupInvitationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The only difference from the four-argument overload is where the component comes from, so
    // both share one inflation path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_group_invitations, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityGroupInvitationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout ID is fixed here, so this method can yield only a binding for
    // activity_group_invitations. The explicit type argument lets the library's generic result
    // come back without a cast.
    return ViewDataBinding.<ActivityGroupInvitationsBinding>inflateInternal(inflater, R.layout.activity_group_invitations, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityGroupInvitationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_group_invitations, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityGroupInvitationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent with attachToRoot false, so the new tree belongs to no container. The
    // caller must add the returned root view somewhere itself.
    return ViewDataBinding.<ActivityGroupInvitationsBinding>inflateInternal(inflater, R.layout.activity_group_invitations, null, false, component);
  }

  public static ActivityGroupInvitationsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityGroupInvitationsBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout ID is passed so the library can build the matching binding for a view that was
    // already inflated. The cast depends on the view having come from this same layout.
    return (ActivityGroupInvitationsBinding)bind(component, view, R.layout.activity_group_invitations);
  }
}
