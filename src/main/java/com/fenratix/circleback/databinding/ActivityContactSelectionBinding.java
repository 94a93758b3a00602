package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

/**
 * Holds the views of activity_contact_selection. listView shows the contact rows, and
 * bottomBar holds the textOptional action and the more button.
 */
public abstract class ActivityContactSelectionBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final AppCompatTextView count;

  @NonNull
  public final AppCompatTextView done;

  @NonNull
  public final ListView listView;

  @NonNull
  public final AppCompatImageView more;

  @NonNull
  public final AppCompatTextView textOptional;

  @NonNull
  public final AppCompatTextView title;

  protected ActivityContactSelectionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout bottomBar, AppCompatTextView cancel,
      AppCompatTextView count, AppCompatTextView done, ListView listView, AppCompatImageView more,
      AppCompatTextView textOptional, AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomBar = bottomBar;
    this.cancel = cancel;
    this.count = count;
    this.done = done;
    this.listView = listView;
    this.more = more;
    this.textOptional = textOptional;
    this.title = title;
  }

  @NonNull
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_contact_selection, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityContactSelectionBinding>inflateInternal(inflater, R.layout.activity_contact_selection, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_contact_selection, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityContactSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityContactSelectionBinding>inflateInternal(inflater, R.layout.activity_contact_selection, null, false, component);
  }

  public static ActivityContactSelectionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityContactSelectionBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_contact_selection layout.
    return (ActivityContactSelectionBinding)bind(component, view, R.layout.activity_contact_selection);
  }
}
