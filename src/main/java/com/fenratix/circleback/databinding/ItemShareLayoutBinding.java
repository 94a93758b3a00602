/*
 * Exposes the share row's views (email, initial, line, name and remove) for callers to fill in
 * directly, since the layout binds no variables. inflate builds the view tree from
 * item_share_layout, optionally attached to a parent; bind wraps a view that is already inflated.
 * Each overload without a component argument forwards to the deprecated overload with the default
 * component.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

public abstract class ItemShareLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView email;

  @NonNull
  public final TextView initial;

  @NonNull
  public final View line;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView remove;

  /**
   * The five views arrive already cast by the implementing class, in the order email, initial,
   * line, name, remove.
   */
  protected ItemShareLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView email, TextView initial, View line, TextView name, ImageView remove) {
    super(_bindingComponent, _root, _localFieldCount);
    this.email = email;
    this.initial = initial;
    this.line = line;
    this.name = name;
    this.remove = remove;
  }

  @NonNull
  public static ItemShareLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemShareLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches to root only when attachToRoot is true; root may be null.
    return ViewDataBinding.<ItemShareLayoutBinding>inflateInternal(inflater, R.layout.item_share_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ItemShareLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemShareLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the caller adds the root view itself.
    return ViewDataBinding.<ItemShareLayoutBinding>inflateInternal(inflater, R.layout.item_share_layout, null, false, component);
  }

  @NonNull
  public static ItemShareLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemShareLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemShareLayoutBinding)bind(component, view, R.layout.item_share_layout);
  }
}
