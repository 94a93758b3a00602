/*
 * Exposes the four views of dialog_add_member_layout as typed public fields: a title text, an edit
 * field, and the cancel and add-email buttons. It also provides static inflate and bind factories.
 * The factories that take no component pass DataBindingUtil.getDefaultComponent() to their
 * overloads, which call ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.dialog_add_member_layout. The subclass for that layout then locates the views and hands
 * them to the protected constructor, which only stores them.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

public abstract class DialogAddMemberLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button addEmail;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText edit;

  @NonNull
  public final AppCompatTextView title;

  /**
   * The argument order is not the slot order in the subclass: addEmail comes from slot 4 and title
   * from slot 1. Callers must therefore match parameters by position, not by their order in the
   * layout.
   */
  protected DialogAddMemberLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addEmail, Button cancel, EditText edit, AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addEmail = addEmail;
    this.cancel = cancel;
    this.edit = edit;
    this.title = title;
  }

  @NonNull
  public static DialogAddMemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogAddMemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogAddMemberLayoutBinding>inflateInternal(inflater, R.layout.dialog_add_member_layout, root, attachToRoot, component);
  }

  @NonNull
  public static DialogAddMemberLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogAddMemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false leaves the inflated root detached and without parent layout params;
    // the caller must add it to a container itself.
    return ViewDataBinding.<DialogAddMemberLayoutBinding>inflateInternal(inflater, R.layout.dialog_add_member_layout, null, false, component);
  }

  public static DialogAddMemberLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogAddMemberLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view tree was inflated from dialog_add_member_layout.
    return (DialogAddMemberLayoutBinding)bind(component, view, R.layout.dialog_add_member_layout);
  }
}
