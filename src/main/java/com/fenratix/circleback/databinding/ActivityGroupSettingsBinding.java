/*
 * Exposes the group-settings layout's views as public final fields and provides static helpers to
 * inflate that layout or bind to a view already inflated from it. The overloads without a
 * component fetch DataBindingUtil's default component and forward to the deprecated variants.
 * Those variants hand the fixed layout ID to the library, which selects the concrete subclass that
 * fills these fields. The fields are set once in the protected constructor and cannot be
 * reassigned.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Subclasses locate the views; this class only declares them and the factory methods that pick the
 * layout.
 */
public abstract class ActivityGroupSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addMember;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final LinearLayout colors;

  @NonNull
  public final LinearLayout colorsContainer;

  @NonNull
  public final AppCompatTextView deleteGroup;

  @NonNull
  public final AppCompatTextView duplicateGroup;

  @NonNull
  public final EditText edit;

  @NonNull
  public final AppCompatTextView groupName;

  @NonNull
  public final AppCompatImageView label;

  @NonNull
  public final AppCompatTextView leaveGroup;

  @NonNull
  public final LinearLayout name;

  @NonNull
  public final AppCompatTextView save;

  @NonNull
  public final TabLayout tabs;

  /**
   * Declared as a RelativeLayout rather than a toolbar widget, matching the cast the concrete
   * binding applies to this ID's view.
   */
  @NonNull
  public final RelativeLayout toolbar;

  @NonNull
  public final ViewPager viewPager;

  /**
   * The sixteen views arrive in alphabetical order of field name. Callers must keep that order,
   * because several neighbouring parameters share a type, such as the LinearLayouts addMember,
   * bottom, colors and colorsContainer, so a misordered call would still compile.
   */
  protected ActivityGroupSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout addMember, LinearLayout bottom, AppCompatImageView close, LinearLayout colors,
      LinearLayout colorsContainer, AppCompatTextView deleteGroup, AppCompatTextView duplicateGroup,
      EditText edit, AppCompatTextView groupName, AppCompatImageView label,
      AppCompatTextView leaveGroup, LinearLayout name, AppCompatTextView save, TabLayout tabs,
      RelativeLayout toolbar, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addMember = addMember;
    this.bottom = bottom;
    this.close = close;
    this.colors = colors;
    this.colorsContainer = colorsContainer;
    this.deleteGroup = deleteGroup;
    this.duplicateGroup = duplicateGroup;
    this.edit = edit;
    this.groupName = groupName;
    this.label = label;
    this.leaveGroup = leaveGroup;
    this.name = name;
    this.save = save;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @NonNull
  public static ActivityGroupSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates so the four-argument overload is the single place where inflation happens.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_group_settings, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityGroupSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Fixes the layout to activity_group_settings, so the returned binding always describes this
    // screen's view tree.
    return ViewDataBinding.<ActivityGroupSettingsBinding>inflateInternal(inflater, R.layout.activity_group_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityGroupSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The parentless form; the resulting root is attached to nothing until the caller adds it.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_group_settings, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityGroupSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false mean the inflated root gets no parent, so layout params from a
    // container are not applied.
    return ViewDataBinding.<ActivityGroupSettingsBinding>inflateInternal(inflater, R.layout.activity_group_settings, null, false, component);
  }

  public static ActivityGroupSettingsBinding bind(@NonNull View view) {
    // Uses the default component, like the parameterless inflate overloads.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityGroupSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view by passing the layout ID, so the view must have been inflated from
    // activity_group_settings for the cast to hold.
    return (ActivityGroupSettingsBinding)bind(component, view, R.layout.activity_group_settings);
  }
}
