/*
 * Callback for a tapped drawer row; the drawer also passes null.
 */
package com.fenratix.circleback.contactListing.drawer;

public interface OnItemClicked<T> {
    void onItemClicked(T item);
}
