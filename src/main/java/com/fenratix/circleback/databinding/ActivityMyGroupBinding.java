/*
 * Holds typed references to the toolbar and the frame container of the activity_my_group layout,
 * and offers static factories that create the binding. Each inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.activity_my_group. Each bind overload ends in
 * ViewDataBinding.bind with the same id. In both cases the subclass chosen for that layout finds
 * the views and fills these fields through the protected constructor.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

public abstract class ActivityMyGroupBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Receives views that a subclass has already located; _localFieldCount tells the base class how
   * many observable fields it must track.
   */
  protected ActivityMyGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMyGroupBinding>inflateInternal(inflater, R.layout.activity_my_group, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMyGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the two-argument overload, which passes a null parent and false, so the new
    // root is neither attached nor given layout params from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityMyGroupBinding>inflateInternal(inflater, R.layout.activity_my_group, null, false, component);
  }

  public static ActivityMyGroupBinding bind(@NonNull View view) {
    // Wraps an existing view tree instead of inflating a new one, using the default component so
    // the caller need not supply one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMyGroupBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMyGroupBinding)bind(component, view, R.layout.activity_my_group);
  }
}
