package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Holds the views of activity_add_to_group. groupsContainer and moreGroupsContainer receive
 * item_drawer_layout rows added by the activity.
 */
public abstract class ActivityAddToGroupBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final LinearLayout createGroup;

  @NonNull
  public final LinearLayout groupsContainer;

  @NonNull
  public final LinearLayout moreGroupsContainer;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView txtGroup;

  @NonNull
  public final AppCompatTextView txtMore;

  protected ActivityAddToGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView cancel, LinearLayout createGroup, LinearLayout groupsContainer,
      LinearLayout moreGroupsContainer, AppCompatTextView title, AppCompatTextView txtGroup,
      AppCompatTextView txtMore) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.createGroup = createGroup;
    this.groupsContainer = groupsContainer;
    this.moreGroupsContainer = moreGroupsContainer;
    this.title = title;
    this.txtGroup = txtGroup;
    this.txtMore = txtMore;
  }

  @NonNull
  public static ActivityAddToGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_add_to_group, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityAddToGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAddToGroupBinding>inflateInternal(inflater, R.layout.activity_add_to_group, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAddToGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_add_to_group, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityAddToGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAddToGroupBinding>inflateInternal(inflater, R.layout.activity_add_to_group, null, false, component);
  }

  public static ActivityAddToGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityAddToGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_add_to_group layout.
    return (ActivityAddToGroupBinding)bind(component, view, R.layout.activity_add_to_group);
  }
}
