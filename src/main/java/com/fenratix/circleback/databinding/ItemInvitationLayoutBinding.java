package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Binding for item_invitation_layout, one pending invitation row. The activity fills the views
 * and puts the click listener on the root.
 */
public abstract class ItemInvitationLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView email;

  @NonNull
  public final TextView from;

  @NonNull
  public final TextView initial;

  @NonNull
  public final TextView name;

  protected ItemInvitationLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView email, TextView from, TextView initial, TextView name) {
    super(_bindingComponent, _root, _localFieldCount);
    this.email = email;
    this.from = from;
    this.initial = initial;
    this.name = name;
  }

  @NonNull
  public static ItemInvitationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_invitation_layout, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemInvitationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemInvitationLayoutBinding>inflateInternal(inflater, R.layout.item_invitation_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ItemInvitationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_invitation_layout, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemInvitationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemInvitationLayoutBinding>inflateInternal(inflater, R.layout.item_invitation_layout, null, false, component);
  }

  public static ItemInvitationLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemInvitationLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated item_invitation_layout layout.
    return (ItemInvitationLayoutBinding)bind(component, view, R.layout.item_invitation_layout);
  }
}
