/*
 * Gives typed access to the views of fragment_drawer: the group list and its show-more text, the
 * create-group and invite rows with their labels, the more container, and four bindings for drawer
 * items included from item_drawer_layout. Static inflate and bind factories pass
 * R.layout.fragment_drawer, plus the given component or the default one, to ViewDataBinding. The
 * subclass it picks resolves each view and each included binding before calling the protected
 * constructor. The included items' own views are reached through those child bindings, not
 * directly from here.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenratix.circleback.R;

public abstract class FragmentDrawerBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout createGroup;

  @NonNull
  public final RecyclerView groups;

  @NonNull
  public final RelativeLayout inviteGroup;

  /**
   * Each of the four ItemDrawerLayoutBinding fields is the child binding of one include; the
   * subclass forwards invalidation, lifecycle and execution to all four.
   */
  @Nullable
  public final ItemDrawerLayoutBinding itemAllContacts;

  @Nullable
  public final ItemDrawerLayoutBinding itemArchive;

  @Nullable
  public final ItemDrawerLayoutBinding itemEmailCaptures;

  @Nullable
  public final ItemDrawerLayoutBinding itemScannedCards;

  @NonNull
  public final LinearLayout more;

  @NonNull
  public final AppCompatTextView showMore;

  @NonNull
  public final AppCompatTextView txtGroup;

  @NonNull
  public final AppCompatTextView txtInvite;

  @NonNull
  public final AppCompatTextView txtMore;

  /**
   * Only stores its arguments. The four item bindings arrive in the order all contacts, archive,
   * email captures, scanned cards, which the subclass must follow.
   */
  protected FragmentDrawerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout createGroup, RecyclerView groups, RelativeLayout inviteGroup,
      ItemDrawerLayoutBinding itemAllContacts, ItemDrawerLayoutBinding itemArchive,
      ItemDrawerLayoutBinding itemEmailCaptures, ItemDrawerLayoutBinding itemScannedCards,
      LinearLayout more, AppCompatTextView showMore, AppCompatTextView txtGroup,
      AppCompatTextView txtInvite, AppCompatTextView txtMore) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createGroup = createGroup;
    this.groups = groups;
    this.inviteGroup = inviteGroup;
    this.itemAllContacts = itemAllContacts;
    this.itemArchive = itemArchive;
    this.itemEmailCaptures = itemEmailCaptures;
    this.itemScannedCards = itemScannedCards;
    this.more = more;
    this.showMore = showMore;
    this.txtGroup = txtGroup;
    this.txtInvite = txtInvite;
    this.txtMore = txtMore;
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated tree is added to root, and the binding returned is
    // still the one for fragment_drawer, not for the parent.
    return ViewDataBinding.<FragmentDrawerBinding>inflateInternal(inflater, R.layout.fragment_drawer, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentDrawerBinding>inflateInternal(inflater, R.layout.fragment_drawer, null, false, component);
  }

  public static FragmentDrawerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDrawerBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result, so the view is expected to come from fragment_drawer.
    return (FragmentDrawerBinding)bind(component, view, R.layout.fragment_drawer);
  }
}
