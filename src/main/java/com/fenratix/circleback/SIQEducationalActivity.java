/*
 * Shows the SIQ help screens full screen. On first creation it marks the help as seen, resets the
 * fragment's shared static screen index to 1 and adds the first help layout to the container. The
 * system bars are hidden again from three triggers: a visibility listener, window focus, and
 * volume key presses. Each trigger ends in setImmersiveMode, either directly or through the
 * delayed run() callback. The back key is ignored.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.fenratix.circleback.fragment.SIQEducationalFragment;
import com.fenratix.circleback.util.CBPreferences;

public class SIQEducationalActivity extends CBActivity implements Runnable {

    /**
     * Posts this activity as a Runnable; every post is preceded by removeCallbacks, so at most one
     * delayed run is pending.
     */
    private final Handler _handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        CBPreferences.saveSiqHelpSeen(true);

        // Start with the first edu screen
        if (savedInstanceState == null) {
      // Static state read by the fragment class, reset so a new visit starts on the first screen.
      SIQEducationalFragment.screenIndex = 1;
        getFragmentManager()
          .beginTransaction()
            .add(R.id.container, SIQEducationalFragment.newInstance(R.layout.fragment_help_siq1),
             "current_frag")
            .commit();
        }

       setImmersiveMode();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared fullscreen flag means the bars became visible again, so the flags are
                // reapplied straight away.
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setImmersiveMode();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        if (hasFocus) {
            _handler.removeCallbacks(this);
            // Waits 300 ms after focus returns; losing focus cancels the pending run.
            _handler.postDelayed(this, 300);
        } else {
            _handler.removeCallbacks(this);
        }
    }

    public void onKeyDown(int keyCode){
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            _handler.removeCallbacks(this);
            // Volume keys re-arm the timer with a longer 500 ms delay.
            _handler.postDelayed(this, 500);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        onKeyDown(keyCode);
        // The super result is still returned, so the key keeps its normal effect.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        // Cancels pending runs so the flags are not set on a stopped activity.
        _handler.removeCallbacks(this);
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        return;
    }

    @Override
    public void run() {
        setImmersiveMode();
    }

    public void setImmersiveMode() {
        setImmersiveMode(this);
    }

    public void setImmersiveMode(Activity activity){

        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
    }
}
