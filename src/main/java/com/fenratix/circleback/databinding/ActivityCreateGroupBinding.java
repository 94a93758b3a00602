package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Holds the seven views of activity_create_group. colors is the LinearLayout that receives
 * one item_color_list swatch per colour.
 */
public abstract class ActivityCreateGroupBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final LinearLayout colors;

  @NonNull
  public final EditText edit;

  @NonNull
  public final AppCompatTextView groupName;

  @NonNull
  public final AppCompatTextView save;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView txtSelect;

  protected ActivityCreateGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView close, LinearLayout colors, EditText edit, AppCompatTextView groupName,
      AppCompatTextView save, AppCompatTextView title, AppCompatTextView txtSelect) {
    super(_bindingComponent, _root, _localFieldCount);
    this.close = close;
    this.colors = colors;
    this.edit = edit;
    this.groupName = groupName;
    this.save = save;
    this.title = title;
    this.txtSelect = txtSelect;
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_create_group, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupBinding>inflateInternal(inflater, R.layout.activity_create_group, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_create_group, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupBinding>inflateInternal(inflater, R.layout.activity_create_group, null, false, component);
  }

  public static ActivityCreateGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityCreateGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_create_group layout.
    return (ActivityCreateGroupBinding)bind(component, view, R.layout.activity_create_group);
  }
}
