/*
 * Holds typed references to the views of the my-group list row and the three values bound into it:
 * a drawer item, its position index and a click listener. Callers get an instance through inflate
 * or bind, then push values through the abstract setters, which the implementing class turns into
 * view updates. The getters only read back the last stored value, which may be null. Each overload
 * without a component argument passes the default component on to the overload that takes one.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.viewholder.MyGroupViewHolder;

public abstract class ItemMyGroupBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout count;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final RelativeLayout outerLayout;

  @NonNull
  public final ImageView shareGroup;

  @NonNull
  public final AppCompatTextView subTitle;

  @NonNull
  public final AppCompatTextView title;

  /**
   * Set by setItem and read by the binding pass and the click callback; null until an item is set.
   */
  @Bindable
  protected DrawerItemViewModel mItem;

  /**
   * Boxed so it can stay null when no position has been set; it is handed to the click listener
   * unchanged.
   */
  @Bindable
  protected Integer mIndex;

  @Bindable
  protected MyGroupViewHolder.OnItemClickListener mItemClickListener;

  /**
   * _localFieldCount is the number of observable slots the subclass will register; the view
   * arguments arrive already cast from the mapped bindings array.
   */
  protected ItemMyGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout count, AppCompatImageView icon, RelativeLayout outerLayout,
      ImageView shareGroup, AppCompatTextView subTitle, AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.count = count;
    this.icon = icon;
    this.outerLayout = outerLayout;
    this.shareGroup = shareGroup;
    this.subTitle = subTitle;
    this.title = title;
  }

  /**
   * The implementation stores the item, marks it dirty and requests a rebind instead of touching
   * the views directly.
   */
  public abstract void setItem(@Nullable DrawerItemViewModel item);

  @Nullable
  public DrawerItemViewModel getItem() {
    return mItem;
  }

  public abstract void setIndex(@Nullable Integer index);

  @Nullable
  public Integer getIndex() {
    return mIndex;
  }

  public abstract void setItemClickListener(
      @Nullable MyGroupViewHolder.OnItemClickListener itemClickListener);

  @Nullable
  public MyGroupViewHolder.OnItemClickListener getItemClickListener() {
    return mItemClickListener;
  }

  @NonNull
  public static ItemMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_my_group and attaches the result to root only when attachToRoot is true; root
    // may be null.
    return ViewDataBinding.<ItemMyGroupBinding>inflateInternal(inflater, R.layout.item_my_group, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMyGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the row is inflated detached and gets no layout params
    // from a parent.
    return ViewDataBinding.<ItemMyGroupBinding>inflateInternal(inflater, R.layout.item_my_group, null, false, component);
  }

  @NonNull
  public static ItemMyGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMyGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view that is already inflated from item_my_group instead of inflating a new one.
    return (ItemMyGroupBinding)bind(component, view, R.layout.item_my_group);
  }
}
