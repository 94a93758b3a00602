package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Holds the views of fragment_invite, the accept or reject screen for one group invitation.
 */
public abstract class FragmentInviteBinding extends ViewDataBinding {
  @NonNull
  public final Button accept;

  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final AppCompatTextView initial;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final AppCompatTextView name;

  @NonNull
  public final Button reject;

  @NonNull
  public final AppCompatTextView title;

  protected FragmentInviteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button accept, AppCompatTextView cancel, AppCompatTextView initial, AppCompatTextView message,
      AppCompatTextView name, Button reject, AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accept = accept;
    this.cancel = cancel;
    this.initial = initial;
    this.message = message;
    this.name = name;
    this.reject = reject;
    this.title = title;
  }

  @NonNull
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_invite, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentInviteBinding>inflateInternal(inflater, R.layout.fragment_invite, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_invite, null, false, component)
   */
  @NonNull
  @Deprecated
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentInviteBinding>inflateInternal(inflater, R.layout.fragment_invite, null, false, component);
  }

  public static FragmentInviteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentInviteBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_invite layout.
    return (FragmentInviteBinding)bind(component, view, R.layout.fragment_invite);
  }
}
