/*
 * Holds typed references to the group header row's ConstraintLayout and name TextView, and the
 * drawer item bound to them. Instances come from inflate or bind; each overload without a
 * component passes the default component on. setItem is abstract so the implementing class can
 * mark the item dirty and schedule a rebind. getItem returns the last stored item, possibly null.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;

public abstract class ItemMyGroupHeaderBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout outerLayout;

  @NonNull
  public final TextView tvName;

  @Bindable
  protected DrawerItemViewModel mItem;

  /**
   * _localFieldCount is the number of observables the subclass registers; the two views arrive
   * already cast from the bindings array.
   */
  protected ItemMyGroupHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout outerLayout, TextView tvName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.outerLayout = outerLayout;
    this.tvName = tvName;
  }

  public abstract void setItem(@Nullable DrawerItemViewModel item);

  @Nullable
  public DrawerItemViewModel getItem() {
    return mItem;
  }

  @NonNull
  public static ItemMyGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches the inflated header to root only when attachToRoot is true; root may be null.
    return ViewDataBinding.<ItemMyGroupHeaderBinding>inflateInternal(inflater, R.layout.item_my_group_header, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMyGroupHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller adds the root view itself.
    return ViewDataBinding.<ItemMyGroupHeaderBinding>inflateInternal(inflater, R.layout.item_my_group_header, null, false, component);
  }

  @NonNull
  public static ItemMyGroupHeaderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupHeaderBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view already inflated from item_my_group_header rather than inflating one.
    return (ItemMyGroupHeaderBinding)bind(component, view, R.layout.item_my_group_header);
  }
}
