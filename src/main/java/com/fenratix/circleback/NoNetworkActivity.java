/*
 * Covers the app while no network is available. The back key is swallowed, and the screen finishes
 * itself as soon as a resume finds the network available again.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

public class NoNetworkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);

        ((TextView)findViewById(R.id.no_network_text_title)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.no_network_text_sub)).setTypeface(CBFont.TYPEFACE.museoSans300());

        if (getActionBar() != null)
            getActionBar().setTitle(CBFont.forActionBar("CircleBack"));
    }

    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _event) {
        // Consuming back means the user cannot leave this screen that way. Only a restored
        // connection closes it.
        if (_keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return super.onKeyDown(_keyCode, _event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs when the screen first opens and on each return to it, so the screen closes
        // as soon as a resume finds a connection.
        if (CBUtil.isNetworkAvailable())
            finish();
    }
}
