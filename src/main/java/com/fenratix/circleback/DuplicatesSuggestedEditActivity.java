/*
 * Shows the suggested duplicate groups as a checkable list and lets the user merge, ignore or
 * delete the checked groups. getDupeSuggestions rebuilds dupeSets from the duplicates held by
 * CBDataManager, and finishLoad either attaches a fresh DupesAdapter and row listener or closes
 * the activity once no groups remain. A row click flips the bean's isChecked flag and adjusts
 * checkedCount, which decides whether the merge button and overflow menu respond. Each action
 * gathers the group ids and contact cbIds of the checked sets, hands them to the data layer, sets
 * RESULT_OK and reloads. Merges run one call per set, and pendingMerges makes the reload happen
 * once, after the last callback.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBDupeContactBean;
import com.fenratix.circleback.bean.CBDupeSetBean;
import com.fenratix.circleback.bean.CBDupeSuggestionBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBDataMergeManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DuplicatesSuggestedEditActivity extends CBListActivity
{
	private ListView list;
	private TextView titleText, mergeButton;
	/**
	 * Backing list for the adapter, which reads rows from it by position. It is cleared and
	 * refilled in place on every reload.
	 */
	private final ArrayList<CBDupeSetBean> dupeSets = new ArrayList<CBDupeSetBean>();
	private ProgressDialog progressDialog;
	private View mergeButtonBg;
	/**
	 * Number of rows currently checked. The row listener keeps it in step with the beans'
	 * isChecked flags, and each action resets it to 0 before reloading.
	 */
	private int checkedCount;
	/**
	 * Merge callbacks still outstanding. mergeSingleComplete counts it down and reloads when it
	 * reaches 0.
	 */
	private int pendingMerges;
	private ImageButton overflowButton;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_duplicates_suggested_edit );
		if( getActionBar() != null )
		{
			getActionBar().setTitle( CBFont.forActionBar( R.string.duplicates ) );
			getActionBar().setSubtitle( CBFont.forActionBarSubtitle( R.string.suggested ) );
		}
		list = getListView();
		list.setDivider( null );
		final TextView centertext = ( TextView ) findViewById( R.id.centertext );
		centertext.setTypeface( CBFont.TYPEFACE.museoSans300() );
		titleText = ( TextView ) findViewById( R.id.duplicatesSuggestedTitle );
		titleText.setTypeface( CBFont.TYPEFACE.museoSans500() );
		mergeButton = ( TextView ) findViewById( R.id.applyText );
		mergeButton.setTypeface( CBFont.TYPEFACE.museoSans500() );
		mergeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mergeSelectedSuggestions();
			}
		} );
		mergeButtonBg = findViewById( R.id.duplicateEditButtonLayout );
		overflowButton = ( ImageButton ) findViewById( R.id.overflow_button );
		overflowButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				PopupMenu popupMenu = new PopupMenu( DuplicatesSuggestedEditActivity.this, overflowButton );
				popupMenu.inflate( R.menu.menu_popup_dupe_edit );
				popupMenu.getMenu().findItem( R.id.actionIgnore ).setTitle( CBFont.getMuseo500Font( R.string.ignore_selected ) );
				popupMenu.getMenu().findItem( R.id.actionDelete ).setTitle( CBFont.getMuseo500RedFont( R.string.delete_selected ) );
				popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick( MenuItem item )
					{
						switch( item.getItemId() )
						{
							case R.id.actionIgnore:
								ignoreSelectedSuggestions();
								break;
							case R.id.actionDelete:
								deleteSelectedContacts();
								break;
							default:
								return false;
						}
						return true;
					}
				} );
				popupMenu.show();
			}
		} );
		// Both controls start inert and become clickable through duplicateEditButtonLayoutEnabled
		// once a row is checked.
		mergeButton.setClickable( false );
		overflowButton.setClickable( false );
		getDupeSuggestions();
	}

	private void getDupeSuggestions()
	{
		dupeSets.clear();
		for( final CBDupeSuggestionBean dupeSuggestionBean : CBDataManager.INSTANCE.getDuplicates() )
		{
			// Each suggestion's contact list becomes a set bean. Its group id is copied across
			// because every action identifies the suggestion by that id.
			final CBDupeSetBean dupeSetBean = CBData.getInstance().getDupeSet( dupeSuggestionBean.contactList );
			dupeSetBean.groupId = dupeSuggestionBean.dupeSuggestionGroupId;
			dupeSets.add( dupeSetBean );
		}
		finishLoad();
	}

	private void finishLoad()
	{
		final View loading = findViewById( R.id.loading );
		// With no groups left the screen closes, so handling the last suggestion also ends the
		// activity and returns any result set earlier.
		if( !dupeSets.isEmpty() )
		{
			list.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id )
				{
					// The tag is the ViewHolder that DupesAdapter.getView attaches to every row it
					// inflates.
					final DupesAdapter.ViewHolder holder = ( DupesAdapter.ViewHolder ) view.getTag();
					final boolean newState = !holder.checkBox.isChecked();
					holder.checkBox.setChecked( newState );
					dupeSets.get( position ).isChecked = newState;
					// For example, with two rows checked the count is 2; unchecking one leaves 1
					// and the controls stay enabled, while unchecking the last brings it to 0 and
					// disables them.
					checkedCount += newState ? 1 : -1;
					duplicateEditButtonLayoutEnabled( checkedCount > 0 );
					titleText.setText( checkedCount + " Selected" );
				}
			} );
			titleText.setText( checkedCount + " Selected" );
			list.setAdapter( new DupesAdapter( this ) );
			loading.setVisibility( View.INVISIBLE );
		}
		else
		{
			finish();
		}
	}

	private void deleteSelectedContacts()
	{
		int i;
		final ArrayList<String> uuidsToDelete = new ArrayList<String>();
		final ArrayList<String> groupIdsToDelete = new ArrayList<String>();
		// Every contact of every checked set is collected. Two checked sets of 2 and 3 contacts
		// give 5 uuids and 2 group ids, and the message shows 2.
		for( i = 0; i < dupeSets.size(); i++ )
		{
			if( dupeSets.get( i ).isChecked )
			{
				groupIdsToDelete.add( dupeSets.get( i ).groupId );
				for( int j = 0; j < dupeSets.get( i ).contacts.size(); j++ )
				{
					uuidsToDelete.add( dupeSets.get( i ).contacts.get( j ).cbId );
				}
			}
		}
		JSONObject additional = new JSONObject();
		try
		{
			additional.put( "type", "delete" );
			additional.put( "view", "list" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		CBAnalytics.getInstance().addMixpanelWithParam( "dupes suggested action", additional );
		showProgress( String.format( getString( R.string.deleting_message_multiple ), groupIdsToDelete.size() ) );
		CBCrudManager.INSTANCE.deleteContact( uuidsToDelete, new OnNetworkActions()
		{
			// Online and offline completions are handled alike: the suggestions are removed
			// locally and the list is rebuilt, which closes the screen if none remain.
			@Override
			public void online( final CBContactBean contact )
			{
				CBDataManager.INSTANCE.removeDuplicateByIds( groupIdsToDelete );
				setResult( Activity.RESULT_OK );
				checkedCount = 0;
				findViewById( R.id.loading ).setVisibility( View.VISIBLE );
				getDupeSuggestions();
				hideProgress();
				duplicateEditButtonLayoutEnabled( false );
			}

			@Override
			public void offline()
			{
				CBDataManager.INSTANCE.removeDuplicateByIds( groupIdsToDelete );
				setResult( Activity.RESULT_OK );
				checkedCount = 0;
				findViewById( R.id.loading ).setVisibility( View.VISIBLE );
				getDupeSuggestions();
				hideProgress();
				duplicateEditButtonLayoutEnabled( false );
			}

			// On error the selection and checkedCount are left as they were, so the user can
			// retry.
			@Override
			public void onError( final String error )
			{
				Toast.makeText( DuplicatesSuggestedEditActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT ).show();
				hideProgress();
			}
		} );
	}

	/**
	 * Ignoring is recorded locally through CBDataManager with no network callback, so the reload
	 * runs at once and no progress dialog is shown.
	 */
	private void ignoreSelectedSuggestions()
	{
		final ArrayList<String> groupIdsToIgnore = new ArrayList<String>();
		int i = 0;
		for( final CBDupeSetBean dupeSet : dupeSets )
		{
			if( dupeSet.isChecked )
			{
				groupIdsToIgnore.add( dupeSets.get( i ).groupId );
			}
			i++;
		}
		CBDataManager.INSTANCE.ignoreDuplicates( groupIdsToIgnore );
		JSONObject additional = new JSONObject();
		try
		{
			additional.put( "type", "ignore" );
			additional.put( "view", "list" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		CBAnalytics.getInstance().addMixpanelWithParam( "dupes suggested action", additional );
		setResult( Activity.RESULT_OK );
		checkedCount = 0;
		duplicateEditButtonLayoutEnabled( false );
		getDupeSuggestions();
	}

	private void mergeSelectedSuggestions()
	{
		int i;
		final ArrayList<ArrayList<String>> uuidLists = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<String>> groupIdLists = new ArrayList<ArrayList<String>>();
		showProgress( R.string.merging_dupes_message );
		// Each checked set gets its own uuid list and a one-element group id list, so one set maps
		// to exactly one merge call.
		for( i = 0; i < dupeSets.size(); i++ )
		{
			if( dupeSets.get( i ).isChecked )
			{
				final ArrayList<String> uuidsToMerge = new ArrayList<String>();
				final ArrayList<String> groupIdsToDelete = new ArrayList<String>();
				groupIdsToDelete.add( dupeSets.get( i ).groupId );
				for( int j = 0; j < dupeSets.get( i ).contacts.size(); j++ )
				{
					uuidsToMerge.add( dupeSets.get( i ).contacts.get( j ).cbId );
				}
				uuidLists.add( uuidsToMerge );
				groupIdLists.add( groupIdsToDelete );
			}
		}
		// The total is stored before any merge starts, so a callback that fires from inside
		// mergeContacts still counts down from the full number.
		pendingMerges = uuidLists.size();
		for( i = 0; i < uuidLists.size(); i++ )
		{
			// Each checked set goes to the merge manager on its own and becomes one contact.
			mergeSingleSuggestion( uuidLists.get( i ), groupIdLists.get( i ) );
		}
	}

	private void mergeSingleSuggestion( final ArrayList<String> uuidsToMerge, final ArrayList<String> groupIdsToDelete )
	{
		CBDataMergeManager.getInstance().mergeContacts( uuidsToMerge, groupIdsToDelete, new CBDataMergeManager.MergeListener()
		{
			@Override
			public void onMergeCompleted( String newClientId )
			{
				setResult( Activity.RESULT_OK );
				mergeSingleComplete();
				JSONObject additional = new JSONObject();
				try
				{
					additional.put( "type", "merge" );
					additional.put( "view", "list" );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				CBAnalytics.getInstance().addMixpanelWithParam( "dupes suggested action", additional );
			}

			@Override
			public void onMergeFailed()
			{
				// A failed merge shows a message and still reloads, without setting RESULT_OK.
				Toast.makeText( DuplicatesSuggestedEditActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT ).show();
				mergeSingleComplete();
			}
		} );
	}

	private void mergeSingleComplete()
	{
		// With three sets checked, pendingMerges starts at 3; the first two callbacks leave 2 and
		// 1 and return early, and the third reaches 0 and runs the reload and hides the dialog.
		pendingMerges--;
		if( pendingMerges > 0 )
		{
			return;
		}
		checkedCount = 0;
		findViewById( R.id.loading ).setVisibility( View.VISIBLE );
		getDupeSuggestions();
		hideProgress();
		duplicateEditButtonLayoutEnabled( false );
	}

	/**
	 * Grey background and inert controls when disabled; the merge button and overflow menu are
	 * always toggled together.
	 */
	private void duplicateEditButtonLayoutEnabled( boolean isEnabled )
	{
		mergeButtonBg.setBackgroundColor( isEnabled ? getResources().getColor( R.color.colorBottomButton ) : getResources().getColor( R.color.colorCCCCCC ) );
		mergeButton.setClickable( isEnabled );
		overflowButton.setClickable( isEnabled );
	}

	public void showProgress( int resId )
	{
		// Indeterminate and not cancelable, so the user waits for the callback that calls
		// hideProgress.
		progressDialog = ProgressDialog.show( this, "", CBFont.getMuseo300Font( resId ), true, false );
	}

	public void showProgress( String text )
	{
		progressDialog = ProgressDialog.show( this, "", CBFont.getMuseo300Font( text ), true, false );
	}

	public void hideProgress()
	{
		// The field is cleared afterwards, so a repeated call does nothing.
		if( progressDialog != null )
		{
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	protected void onDestroy()
	{
		// A dialog still showing is dismissed so it does not outlive the activity's window.
		if( progressDialog != null )
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public class DupesAdapter extends ArrayAdapter<CBDupeSetBean>
	{
		public DupesAdapter( Context context )
		{
			// Resource id 0 is passed because getView inflates its own row layout, and dupeSets is
			// given as the list so the row count follows it.
			super( context, 0, dupeSets );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			final CBDupeSetBean dupeSetBean = dupeSets.get( position );
			ViewHolder holder;
			if( convertView == null )
			{
				convertView = LayoutInflater.from( getContext() ).inflate( R.layout.row_dupe_suggestion_edit, parent, false );
				holder = new ViewHolder();
				holder.title = ( TextView ) convertView.findViewById( R.id.title );
				holder.title.setTypeface( CBFont.TYPEFACE.museoSans500() );
				holder.subtitle = ( TextView ) convertView.findViewById( R.id.subtitle );
				holder.subtitle.setTypeface( CBFont.TYPEFACE.museoSans300() );
				holder.badgeText = ( TextView ) convertView.findViewById( R.id.suggestion_badge_text );
				holder.badgeText.setTypeface( CBFont.TYPEFACE.museoSans500() );
				holder.avatarOneInitials = ( TextView ) convertView.findViewById( R.id.avatarOneText );
				holder.avatarOneInitials.setTypeface( CBFont.TYPEFACE.museoSans300() );
				holder.avatarTwoInitials = ( TextView ) convertView.findViewById( R.id.avatarTwoText );
				holder.avatarTwoInitials.setTypeface( CBFont.TYPEFACE.museoSans300() );
				holder.photoOne = ( ImageView ) convertView.findViewById( R.id.photoOne );
				holder.photoTwo = ( ImageView ) convertView.findViewById( R.id.photoTwo );
				holder.checkBox = ( CheckBox ) convertView.findViewById( R.id.checkbox );
				convertView.setTag( holder );
			}
			else
			{
				holder = ( ViewHolder ) convertView.getTag();
			}
			// The divider line is hidden on the first row only.
			convertView.findViewById( R.id.line ).setVisibility( position == 0 ? View.INVISIBLE : View.VISIBLE );

			// Text and photos are set only when the set has contacts; the first contact supplies
			// the title and first avatar.
			if( dupeSetBean.contacts != null && !dupeSetBean.contacts.isEmpty() )
			{
				holder.title.setText( dupeSetBean.contacts.get( 0 ).name );
				String subtitleText = "";
				for( final CBDupeContactBean contact : dupeSetBean.contacts )
				{
					// Names are joined with commas; contacts named A and B give the subtitle "A,
					// B".
					subtitleText = subtitleText + ( subtitleText.isEmpty() ? "" : ", " ) + contact.name;
				}
				holder.subtitle.setText( subtitleText );

				holder.badgeText.setText( String.valueOf( dupeSetBean.contacts.size() ) );
				holder.avatarOneInitials.setText( dupeSetBean.contacts.get( 0 ).initials );
				// A set with a single contact leaves the second avatar's initials blank.
				holder.avatarTwoInitials.setText( dupeSetBean.contacts.size() > 1 ? dupeSetBean.contacts.get( 1 ).initials : "" );

				if( !CBUtil.isEmpty( dupeSetBean.contacts.get( 0 ).photoURI ) )
				{
					// The photo is resized to a 34 dp square, center-cropped and drawn as a
					// circle.
					Picasso.get().load( dupeSetBean.contacts.get( 0 ).photoURI ).resize( CBUtil.convertDpToPixels( 34f, DuplicatesSuggestedEditActivity.this ), CBUtil.convertDpToPixels( 34f, DuplicatesSuggestedEditActivity.this ) ).centerCrop().transform( new CBCircleTransform() ).into( holder.photoOne );
				}
				else
				{
					// Any pending load is cancelled so a recycled row does not later receive the
					// previous row's photo.
					Picasso.get().cancelRequest( holder.photoOne );
					holder.photoOne.setImageDrawable( null );
				}
				if( dupeSetBean.contacts.size() > 1 && !CBUtil.isEmpty( dupeSetBean.contacts.get( 1 ).photoURI ) )
				{
					Picasso.get().load( dupeSetBean.contacts.get( 1 ).photoURI ).resize( CBUtil.convertDpToPixels( 34f, DuplicatesSuggestedEditActivity.this ), CBUtil.convertDpToPixels( 34f, DuplicatesSuggestedEditActivity.this ) ).centerCrop().transform( new CBCircleTransform() ).into( holder.photoTwo );
				}
				else
				{
					Picasso.get().cancelRequest( holder.photoTwo );
					holder.photoTwo.setImageDrawable( null );
				}
			}
			// Recycled rows take their checked state from the bean, not from the reused view.
			holder.checkBox.setChecked( dupeSetBean.isChecked );
			return convertView;
		}

		/**
		 * Caches the row's views once per inflation, so scrolling avoids repeated findViewById
		 * calls.
		 */
		private class ViewHolder
		{
			TextView badgeText;
			TextView avatarOneInitials;
			TextView avatarTwoInitials;
			ImageView photoOne;
			ImageView photoTwo;
			CheckBox checkBox;
			TextView title;
			TextView subtitle;
		}
	}
}
