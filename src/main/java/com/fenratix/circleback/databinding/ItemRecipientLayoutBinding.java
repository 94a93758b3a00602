/*
 * Exposes the email TextView and remove ImageView of a recipient row, with no bound variables.
 * inflate builds the view tree from item_recipient_layout, optionally attached to a parent, and
 * bind wraps a view that is already inflated. Each overload without a component passes the default
 * component on. Nothing here sets the email text or a remove handler; that is left to whoever
 * holds the public fields.
 */
package com.fenratix.circleback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.R;

public abstract class ItemRecipientLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView remove;

  /**
   * The implementing class passes a local field count of 0, since no observable is registered.
   */
  protected ItemRecipientLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView email, ImageView remove) {
    super(_bindingComponent, _root, _localFieldCount);
    this.email = email;
    this.remove = remove;
  }

  @NonNull
  public static ItemRecipientLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRecipientLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches to root only when attachToRoot is true; root may be null.
    return ViewDataBinding.<ItemRecipientLayoutBinding>inflateInternal(inflater, R.layout.item_recipient_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ItemRecipientLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRecipientLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached.
    return ViewDataBinding.<ItemRecipientLayoutBinding>inflateInternal(inflater, R.layout.item_recipient_layout, null, false, component);
  }

  @NonNull
  public static ItemRecipientLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemRecipientLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemRecipientLayoutBinding)bind(component, view, R.layout.item_recipient_layout);
  }
}
