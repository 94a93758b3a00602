/*
 * Onboarding screen that offers to connect the logged-in user's email account of a given type, or
 * to skip to the dashboard. onCreate reads the TYPE extra, shows the login email with its plus
 * extension stripped, and picks graphics and benefit text for that type. Connect opens
 * SingleSignOnLoginActivity with extras for that type. Skip logs an event, opens the dashboard,
 * finishes, stores a remind-later flag and starts flashback. Back is ignored, so the screen is
 * left through its buttons.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;

public class ESCBenefitsActivity extends CBActivity
{
	private int domainType;

	@Override
	public void onBackPressed()
	{
		//Intentionally disable
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_esc_benefits );

		ActionBar actionBar = getActionBar();
		if( actionBar != null )
		{
			actionBar.setTitle( CBFont.forActionBar( R.string.connect_your_email ) );
			actionBar.setHomeButtonEnabled( false );
			actionBar.setDisplayHomeAsUpEnabled( false );
		}

		// A missing extra gives 0, which, like any value other than 1 to 3, matches no case below
		// and leaves the layout's default graphics and text.
		domainType = getIntent().getIntExtra( "TYPE", 0 );

		final ImageView mGraphicTypeImage = findViewById( R.id.connect_graphic_type );
		final ImageView mGraphicBenefitImage = findViewById( R.id.graphic_benefit_domain );
		TextView connectEmail = findViewById( R.id.connect_email );
		// The same stripped login email is passed to the sign-on screen as its email extra.
		connectEmail.setText( CBFont.getMuseo300Font( String.format( getString( R.string.connect_contact_saver_email ), CBUtil.emailWithStrippedPlusExtension( CBPreferences.getLoginUser() ) ) ) );
		Button connectDomain = findViewById( R.id.connect_domain );

		connectDomain.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				setConnectedNetwork( domainType );
			}
		} );

		Button mSkipButton = findViewById( R.id.skip );
		mSkipButton.setTypeface( CBFont.TYPEFACE.museoSans500() );

		mSkipButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				skipAction();
			}
		} );

		TextView titleBenefits = findViewById( R.id.title_benefits );
		titleBenefits.setTypeface( CBFont.TYPEFACE.museoSans300() );
		TextView titleBenefitESC = findViewById( R.id.title_benefit_esc );
		titleBenefitESC.setTypeface( CBFont.TYPEFACE.museoSans300() );
		TextView titleBenefitDomain = findViewById( R.id.title_benefit_domain );
		titleBenefitDomain.setTypeface( CBFont.TYPEFACE.museoSans300() );

		// 1 = Gmail, 2 = Microsoft, 3 = Exchange
		switch( domainType )
		{
			case 1:
				mGraphicTypeImage.setImageResource( R.drawable.graphic_cb_plus_google );
				mGraphicBenefitImage.setImageResource( R.drawable.graphic_gmail_benefit );
				titleBenefitDomain.setText( R.string.connect_benefit_gmail );
				break;
			case 2:
				mGraphicTypeImage.setImageResource( R.drawable.graphic_cb_plus_microsoft );
				mGraphicBenefitImage.setImageResource( R.drawable.graphic_microsoft_benefit );
				titleBenefitDomain.setText( R.string.connect_benefit_microsoft );
				break;
			case 3:
				mGraphicTypeImage.setImageResource( R.drawable.graphic_cb_plus_exchange );
				mGraphicBenefitImage.setImageResource( R.drawable.graphic_exchange_benefit );
				titleBenefitDomain.setText( R.string.connect_benefit_exchange );
				break;
		}

		connectDomain.setText( CBFont.getMuseo300Font( getString( R.string.connect_your_email ) ) );
	}

	private void setConnectedNetwork( int domainType )
	{
		Intent intent = new Intent( this, SingleSignOnLoginActivity.class );
		// The email is sent without its plus extension, and the ESC opt flag is always true from
		// this screen.
		intent.putExtra( getString( R.string.view_key ), "mxlookup new" );
		intent.putExtra( getString( R.string.domain_type ), domainType );
		intent.putExtra( getString( R.string.email ), CBUtil.emailWithStrippedPlusExtension( CBPreferences.getLoginUser() ) );
		intent.putExtra( getString( R.string.esc_opt_value ), true );

		// Only types 1 to 3 add a context type extra; any other type starts the sign-on screen
		// without one.
		switch( domainType )
		{
			case 1:
				intent.putExtra( getString( R.string.context_type_value ), 10 );
				break;
			case 2:
				intent.putExtra( getString( R.string.context_type_value ), 320 );
				break;
			case 3:
				intent.putExtra( getString( R.string.context_type_value ), 260 );
				break;
		}
		startActivity( intent );
	}

	private void skipAction()
	{
		AppEventsLogger logger = AppEventsLogger.newLogger( this );
		logger.logEvent( "onboarding completed" );

		// This screen finishes after starting the dashboard, so it is not left on the back stack;
		// the preference and flashback start run after that.
		Intent i = new Intent( this, DashboardActivity.class );
		startActivity( i );
		this.finish();
		CBPreferences.saveBenefitsRemindLater();
		CBSigCapManager.startFlashback();
	}
}
