package com.fenratix.circleback;

import android.app.ListActivity;

/**
 * Base of the app's list screens (getListView()). Not a CBActivity: CBAccountManager checks both.
 */
public abstract class CBListActivity extends ListActivity {
}
