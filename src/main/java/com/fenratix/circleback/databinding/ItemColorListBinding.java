package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Binding for item_color_list, one colour swatch. colorView is the layout's root view, so
 * getRoot() returns the same view.
 */
public abstract class ItemColorListBinding extends ViewDataBinding {
  @NonNull
  public final ImageView colorView;

  protected ItemColorListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView colorView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.colorView = colorView;
  }

  @NonNull
  public static ItemColorListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_color_list, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemColorListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemColorListBinding>inflateInternal(inflater, R.layout.item_color_list, root, attachToRoot, component);
  }

  @NonNull
  public static ItemColorListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_color_list, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemColorListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemColorListBinding>inflateInternal(inflater, R.layout.item_color_list, null, false, component);
  }

  public static ItemColorListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemColorListBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated item_color_list layout.
    return (ItemColorListBinding)bind(component, view, R.layout.item_color_list);
  }
}
