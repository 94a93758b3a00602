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
 * Holds the views of activity_add_member. container is the LinearLayout that receives one
 * item_recipient_layout row per entered address.
 */
public abstract class ActivityAddMemberBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addRecipient;

  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatTextView recipient;

  @NonNull
  public final AppCompatTextView submit;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView tvInfo;

  @NonNull
  public final AppCompatTextView tvOption;

  protected ActivityAddMemberBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout addRecipient, AppCompatTextView cancel, LinearLayout container,
      AppCompatTextView recipient, AppCompatTextView submit, AppCompatTextView title,
      AppCompatTextView tvInfo, AppCompatTextView tvOption) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addRecipient = addRecipient;
    this.cancel = cancel;
    this.container = container;
    this.recipient = recipient;
    this.submit = submit;
    this.title = title;
    this.tvInfo = tvInfo;
    this.tvOption = tvOption;
  }

  @NonNull
  public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_add_member, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAddMemberBinding>inflateInternal(inflater, R.layout.activity_add_member, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_add_member, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAddMemberBinding>inflateInternal(inflater, R.layout.activity_add_member, null, false, component);
  }

  public static ActivityAddMemberBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityAddMemberBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_add_member layout.
    return (ActivityAddMemberBinding)bind(component, view, R.layout.activity_add_member);
  }
}
