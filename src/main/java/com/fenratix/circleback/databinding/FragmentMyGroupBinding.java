package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenratix.circleback.R;

/**
 * Holds the one list of fragment_my_group. defaultGroups gets its LinearLayoutManager from the
 * layout; the fragment only sets the adapter.
 */
public abstract class FragmentMyGroupBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView defaultGroups;

  protected FragmentMyGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView defaultGroups) {
    super(_bindingComponent, _root, _localFieldCount);
    this.defaultGroups = defaultGroups;
  }

  @NonNull
  public static FragmentMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_my_group, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static FragmentMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentMyGroupBinding>inflateInternal(inflater, R.layout.fragment_my_group, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMyGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_my_group, null, false, component)
   */
  @NonNull
  @Deprecated
  public static FragmentMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentMyGroupBinding>inflateInternal(inflater, R.layout.fragment_my_group, null, false, component);
  }

  public static FragmentMyGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentMyGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_my_group layout.
    return (FragmentMyGroupBinding)bind(component, view, R.layout.fragment_my_group);
  }
}
