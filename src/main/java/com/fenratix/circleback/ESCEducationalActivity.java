/*
 * Shows the first ESC help page full screen, marks the help as seen and keeps the system bars
 * hidden. Handler posts of this Runnable re-apply immersive mode 300 ms after focus returns or 500
 * ms after a volume key. Removing callbacks before each post keeps at most one pending, and onStop
 * drops it.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.fenratix.circleback.fragment.ESCEducationalFragment;
import com.fenratix.circleback.util.CBPreferences;

public class ESCEducationalActivity extends CBActivity implements Runnable
{
	/**
	 * Created with the activity, so posts run on the main thread where window flags may be
	 * changed.
	 */
	private final Handler _handler = new Handler();

	@Override
	public void onBackPressed()
	{
		//Intentionally disable
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		CBPreferences.saveEscHelpSeen( true );

		// On a fresh start the static page index is reset to the first page before its fragment is added.
		if( savedInstanceState == null )
		{
			ESCEducationalFragment.screenIndex = 1;
			getFragmentManager().beginTransaction().add( R.id.container, ESCEducationalFragment.newInstance( R.layout.fragment_help_esc1 ), "current_frag" ).commit();
		}
		setImmersiveMode();
		this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange( int visibility )
			{
				// Re-enter immersive mode once the status bar is shown again.
				if( ( visibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 )
				{
					setImmersiveMode();
				}
			}
		} );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		// Losing focus cancels a pending re-apply; regaining it schedules one after 300 ms.
		if( hasFocus )
		{
			_handler.removeCallbacks( this );
			_handler.postDelayed( this, 300 );
		}
		else
		{
			_handler.removeCallbacks( this );
		}
	}

	public void onKeyDown( int keyCode )
	{
		// Volume keys can bring the bars back, so immersive mode is re-applied 500 ms later.
		if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP )
		{
			_handler.removeCallbacks( this );
			_handler.postDelayed( this, 500 );
		}
	}

	@Override
	public void onStop()
	{
		_handler.removeCallbacks( this );
		super.onStop();
	}

	@Override
	public void run()
	{
		setImmersiveMode();
	}

	public void setImmersiveMode()
	{
		setImmersiveMode( this );
	}

	/**
	 * Hides navigation and status bars, lays content out behind them, and keeps the mode sticky so
	 * a swipe shows the bars only briefly.
	 */
	public void setImmersiveMode( Activity activity )
	{
		activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
				View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
	}
}
