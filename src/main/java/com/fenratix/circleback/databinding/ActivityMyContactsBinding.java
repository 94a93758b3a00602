/*
 * Exposes the contacts screen's views, from the drawer and navigation view down to the labelled
 * menu rows and their text views, as public final fields. The static factories either inflate
 * activity_my_contacts or bind a view already inflated from it. Overloads without a component use
 * DataBindingUtil's default component and forward to deprecated variants that pass the layout ID
 * to the library. The protected constructor receives the twenty-one views, already cast, and
 * stores each in its field.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenratix.circleback.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Abstract so that the library can supply the subclass that maps view IDs to slots for this
 * layout.
 */
public abstract class ActivityMyContactsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addToGroup;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final AppCompatTextView count;

  @NonNull
  public final LinearLayout createContact;

  /**
   * Holds the layout's root view; the concrete binding fills it from slot 0 of the mapped array.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final AppCompatImageView fab;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View fabBGLayout;

  @NonNull
  public final LinearLayout groupSettings;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final LinearLayout scanContact;

  @NonNull
  public final LinearLayout selectContacts;

  @NonNull
  public final LinearLayout sortToLastName;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final LinearLayout titleBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView txtAddToGroup;

  @NonNull
  public final AppCompatTextView txtCreateContact;

  @NonNull
  public final AppCompatTextView txtGroupSettings;

  @NonNull
  public final AppCompatTextView txtScanContact;

  @NonNull
  public final AppCompatTextView txtSelectContacts;

  @NonNull
  public final AppCompatTextView txtSortToLastName;

  /**
   * Parameters are in alphabetical order of field name. Many neighbouring ones share a type, such
   * as scanContact, selectContacts and sortToLastName, or the five txt text views, so an ordering
   * slip in a caller would compile and silently swap views.
   */
  protected ActivityMyContactsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout addToGroup, FrameLayout container, AppCompatTextView count,
      LinearLayout createContact, DrawerLayout drawerLayout, AppCompatImageView fab, View fabBGLayout,
      LinearLayout groupSettings, NavigationView navigationView, LinearLayout scanContact,
      LinearLayout selectContacts, LinearLayout sortToLastName, AppCompatTextView title,
      LinearLayout titleBar, Toolbar toolbar, AppCompatTextView txtAddToGroup,
      AppCompatTextView txtCreateContact, AppCompatTextView txtGroupSettings,
      AppCompatTextView txtScanContact, AppCompatTextView txtSelectContacts,
      AppCompatTextView txtSortToLastName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addToGroup = addToGroup;
    this.container = container;
    this.count = count;
    this.createContact = createContact;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.fabBGLayout = fabBGLayout;
    this.groupSettings = groupSettings;
    this.navigationView = navigationView;
    this.scanContact = scanContact;
    this.selectContacts = selectContacts;
    this.sortToLastName = sortToLastName;
    this.title = title;
    this.titleBar = titleBar;
    this.toolbar = toolbar;
    this.txtAddToGroup = txtAddToGroup;
    this.txtCreateContact = txtCreateContact;
    this.txtGroupSettings = txtGroupSettings;
    this.txtScanContact = txtScanContact;
    this.txtSelectContacts = txtSelectContacts;
    this.txtSortToLastName = txtSortToLastName;
  }

  @NonNull
  public static ActivityMyContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Routes to the four-argument overload with the default component, so inflation has one path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_my_contacts, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityMyContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout ID is fixed here, so this call can produce only a binding over
    // activity_my_contacts.
    return ViewDataBinding.<ActivityMyContactsBinding>inflateInternal(inflater, R.layout.activity_my_contacts, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMyContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // The parentless variant; the caller is responsible for placing the returned root in a
    // container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_my_contacts, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityMyContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false leaves the new tree detached and without
    // parent-derived layout params.
    return ViewDataBinding.<ActivityMyContactsBinding>inflateInternal(inflater, R.layout.activity_my_contacts, null, false, component);
  }

  public static ActivityMyContactsBinding bind(@NonNull View view) {
    // Uses the default component, like the parameterless inflate overloads.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityMyContactsBinding bind(@NonNull View view, @Nullable Object component) {
    // Builds the binding for a view that already exists by naming this layout; the cast holds only
    // when the view came from activity_my_contacts.
    return (ActivityMyContactsBinding)bind(component, view, R.layout.activity_my_contacts);
  }
}
