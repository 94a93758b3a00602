package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.contactListing.drawer.SettingsClicker;

/**
 * Binding for one drawer row, item_drawer_layout. It has three bindable values: the row's model,
 * the listener for a tap on the row and the listener for a tap on settings. Only the settings icon
 * is exposed as a view; the title and count are filled from the model.
 */
public abstract class ItemDrawerLayoutBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView settings;

  @Bindable
  protected DrawerItemViewModel mModel;

  @Bindable
  protected OnItemClicked<DrawerItemViewModel> mClicker;

  @Bindable
  protected SettingsClicker mSettingClicker;

  protected ItemDrawerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView settings) {
    super(_bindingComponent, _root, _localFieldCount);
    this.settings = settings;
  }

  public abstract void setModel(@Nullable DrawerItemViewModel model);

  public abstract void setClicker(@Nullable OnItemClicked<DrawerItemViewModel> clicker);

  public abstract void setSettingClicker(@Nullable SettingsClicker settingClicker);

  @NonNull
  public static ItemDrawerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_drawer_layout, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemDrawerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemDrawerLayoutBinding>inflateInternal(inflater, R.layout.item_drawer_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ItemDrawerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_drawer_layout, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemDrawerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemDrawerLayoutBinding>inflateInternal(inflater, R.layout.item_drawer_layout, null, false, component);
  }

  public static ItemDrawerLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemDrawerLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated item_drawer_layout layout.
    return (ItemDrawerLayoutBinding)bind(component, view, R.layout.item_drawer_layout);
  }
}
