/*
 * Binds the fragment_group_share layout, exposing its close icon, header and three text views as
 * typed fields, and carries one layout variable, a GroupShareFragment. The static factories end in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.fragment_group_share,
 * using the default component unless one is passed. Callers get the binding from a factory, then
 * pass the fragment to setFragment, which a subclass implements. getFragment reads back whatever
 * mFragment holds.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;
import com.fenratix.circleback.fragment.bottomsheet.GroupShareFragment;

public abstract class FragmentGroupShareBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final AppCompatTextView tvEveryoneGroup;

  @NonNull
  public final AppCompatTextView tvMembersOutside;

  @NonNull
  public final AppCompatTextView tvSelectedMembers;

  @Bindable
  protected GroupShareFragment mFragment;

  protected FragmentGroupShareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView close, RelativeLayout header, AppCompatTextView tvEveryoneGroup,
      AppCompatTextView tvMembersOutside, AppCompatTextView tvSelectedMembers) {
    super(_bindingComponent, _root, _localFieldCount);
    this.close = close;
    this.header = header;
    this.tvEveryoneGroup = tvEveryoneGroup;
    this.tvMembersOutside = tvMembersOutside;
    this.tvSelectedMembers = tvSelectedMembers;
  }

  /**
   * Abstract here: the subclass for this layout decides how the value is stored and what is
   * rebound.
   */
  public abstract void setFragment(@Nullable GroupShareFragment fragment);

  @Nullable
  public GroupShareFragment getFragment() {
    // Null until a setFragment implementation has stored a fragment.
    return mFragment;
  }

  @NonNull
  public static FragmentGroupShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGroupShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentGroupShareBinding>inflateInternal(inflater, R.layout.fragment_group_share, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentGroupShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGroupShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root is neither attached nor sized by a container; the caller
    // must insert it later.
    return ViewDataBinding.<FragmentGroupShareBinding>inflateInternal(inflater, R.layout.fragment_group_share, null, false, component);
  }

  public static FragmentGroupShareBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentGroupShareBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast expects the view to come from fragment_group_share.
    return (FragmentGroupShareBinding)bind(component, view, R.layout.fragment_group_share);
  }
}
