package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Binding for item_contact_selection_head_layout, the first row of an alphabet section. It
 * exposes no views: the list adapter inflates this row with a plain LayoutInflater and finds its
 * views by id.
 */
public abstract class ItemContactSelectionHeadLayoutBinding extends ViewDataBinding {
  protected ItemContactSelectionHeadLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static ItemContactSelectionHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_contact_selection_head_layout, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemContactSelectionHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemContactSelectionHeadLayoutBinding>inflateInternal(inflater, R.layout.item_contact_selection_head_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ItemContactSelectionHeadLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_contact_selection_head_layout, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemContactSelectionHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemContactSelectionHeadLayoutBinding>inflateInternal(inflater, R.layout.item_contact_selection_head_layout, null, false, component);
  }

  public static ItemContactSelectionHeadLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemContactSelectionHeadLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated item_contact_selection_head_layout layout.
    return (ItemContactSelectionHeadLayoutBinding)bind(component, view, R.layout.item_contact_selection_head_layout);
  }
}
