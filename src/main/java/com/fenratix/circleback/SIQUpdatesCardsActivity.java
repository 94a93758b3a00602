/*
 * Lists contacts that have pending suggested updates as cards built from a database cursor, and
 * lets the user open one card into an animated detail pane. The pane shows suggested additions,
 * current work entries, out-of-date values and a separate card for other emails and phones. From
 * the pane the user can accept (doApply), reject (ignoreSuggestions), delete, or open an advanced
 * screen. Successful and offline outcomes go through removeSelectedCard, whose closeCardQuick
 * rebuilds the list from a fresh cursor and reopens a card while
 * CBContactsManager.contactsWithUpdates is positive. The fields openedCard, openedContactBean,
 * isDetailVisible and isAnimating carry the detail state shared by click handlers, animators and
 * network callbacks.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenratix.circleback.bean.CBCardContactBean;
import com.fenratix.circleback.bean.CBContactBeanUpdates;
import com.fenratix.circleback.bean.CBSuggestionBean;
import com.fenratix.circleback.bean.CBSuggestionEmailBean;
import com.fenratix.circleback.bean.CBSuggestionJobBean;
import com.fenratix.circleback.bean.CBSuggestionPhoneBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.data.CBSuggestionData;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SIQUpdatesCardsActivity extends CBActivity
{

	/**
	 * Intent extra key; navigateToNextCard puts the same local contact id under this key and
	 * KEY_CIRCLEBACK_ID.
	 */
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
	public static final String KEY_CIRCLEBACK_ID = "CIRCLEBACK_ID";
	/**
	 * Matched case-sensitively against email and phone suggestion operations; job operations are
	 * compared with equalsIgnoreCase instead.
	 */
	private static final String ADD = "Add";
	private static final String SIQ = "SiQ";
	/**
	 * Substrings looked for in a lower-cased email or phone type to decide whether an existing
	 * entry stays on the main card or moves to the personal card.
	 */
	private static final String WORK = "work";
	private static final String FAX = "fax";

	/**
	 * True from the start of openCard until a closing animation ends; it guards openCard,
	 * removeSelectedCard, the overflow menu and the back key.
	 */
	boolean isDetailVisible;
	/**
	 * Set while the open or close animators run; onKeyDown consumes every key while it is true.
	 */
	boolean isAnimating;
	/**
	 * Sorted contact beans. Their order matches the list views, because contactsDatasetChanged
	 * builds one card per index in this order.
	 */
	public ArrayList<CBCardContactBean> contacts = new ArrayList<>();;
	/**
	 * List views in display order, indexed by selectedContactPosition when a card is reopened; it
	 * is cleared only in closeCardQuick before a rebuild.
	 */
	public ArrayList<View> cards = new ArrayList<>();;

	LinearLayout scrollContent, detailsScrollContent;
	View detailsNav, bottomNav, detailsContainer, overflowButton, personalCard, screen;
	View btnReject, btnAccept;
	/**
	 * A new card view built for the detail pane, not the list view that was tapped; its tag holder
	 * gives the contact and the row container.
	 */
	View openedCard;
	/**
	 * Built when the open animation ends, from a fresh CBData.getContact copy, so accept, reject
	 * and the overflow menu do nothing until then.
	 */
	CBContactBeanUpdates openedContactBean;
	/**
	 * Reset for each opened card so the suggestion is merged into the contact bean once, even if
	 * the save is retried after an error.
	 */
	private boolean suggestionsApplied;
	/**
	 * openedCardOffset is the top margin that puts the detail copy at the tapped card's on-screen
	 * height; the slide animations move between it and zero.
	 */
	int openedCardOffset, statusbarHeight, screenColor, listColor;
	public boolean isUpdateEdit = false;
	/**
	 * Starts from CBContactsManager.contactsWithUpdates, drops by one per removed card, and feeds
	 * the three subtitle texts.
	 */
	public int totalCount = 0;
	/**
	 * Maps contact id to its list view so removeSelectedCard can find the view to remove.
	 */
	Map<String, View> cardMap = new HashMap<>();
	/**
	 * Replaced by a new query result on each rebuild; parseContactsCursor closes it after reading.
	 */
	private Cursor cursor = null;
	/**
	 * Index of the last tapped card (holder.position); after a rebuild closeCardQuick reopens the
	 * card at this index.
	 */
	private int selectedContactPosition;
	ProgressDialog progressDialog;
	/**
	 * True for "accept and edit" from the menu and false for the accept button; it picks the
	 * analytics event and whether the edit screen opens after saving.
	 */
	boolean isApplyAndEdit;

	/**
	 * Sets up fonts, views and listeners, then queries the cursor, parses and sorts the contacts
	 * before drawing cards and the subtitle. Cards must exist before the accept and reject buttons
	 * can act on an opened one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_siq_updates_cards);
        // The help screen opens on top of this activity, which still finishes its own setup
        // underneath.
        if(!CBPreferences.isSiqHelpSeen())
        {
            Intent intent = new Intent(this, SIQEducationalActivity.class);
            startActivity(intent);
        }

		// The count picks both the centre text variant and the review button's label and target
		// below.
		int contact_count = CBSigCapData.getInstance().getContactCount();

		TextView tvCenterText = (TextView) findViewById(R.id.centertext);
		tvCenterText.setTypeface(CBFont.TYPEFACE.museoSans300());
		if(contact_count == 0)
		{
			tvCenterText.setText(R.string.siq_continuously_new);
		}
		else
		{
			tvCenterText.setText(String.format(getString(R.string.siq_continuously_new_esc), contact_count));
		}

		((TextView) findViewById(R.id.siq_cards_title)).setTypeface(CBFont.TYPEFACE.museoSans500());
		((TextView) findViewById(R.id.siq_cards_subtitle)).setTypeface(CBFont.TYPEFACE.museoSans300());

		((TextView) findViewById(R.id.siq_cards_title_no_update)).setTypeface(CBFont.TYPEFACE.museoSans500());
		((TextView) findViewById(R.id.siq_cards_subtitle_no_update)).setTypeface(CBFont.TYPEFACE.museoSans300());

		((TextView) findViewById(R.id.siq_details_title)).setTypeface(CBFont.TYPEFACE.museoSans500());
		((TextView) findViewById(R.id.siq_details_subtitle)).setTypeface(CBFont.TYPEFACE.museoSans300());

		scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
		detailsScrollContent = (LinearLayout) findViewById(R.id.siq_details_scroll_content);
		detailsContainer = findViewById(R.id.siq_card_details_container);
		screen = findViewById(R.id.siq_details_screen);
		detailsNav = findViewById(R.id.siq_details_nav);
		bottomNav = findViewById(R.id.siq_bottom_nav);
		// The top of the visible display frame is re-read on every layout change; openCard
		// subtracts it so the card offset is measured below the status bar.
		screen.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				Rect rectangle = new Rect();
				SIQUpdatesCardsActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
				statusbarHeight = rectangle.top;
			}
		});
		// These two colors are blended into the status bar color while the detail pane fades in
		// and out.
		listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
		screenColor = getResources().getColor(R.color.colorCardScreenBackground);

		Button reviewButton = (Button) findViewById(R.id.dashboard_button);
		reviewButton.setTypeface(CBFont.TYPEFACE.museoSans300());
		reviewButton.setText(contact_count == 0 ? R.string.siq_checkout_esc : R.string.siq_review_esc);
		reviewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					// Returns result 12 to the caller and finishes before starting the next
					// screen; contact_count, captured at create time, chooses that screen.
					setResult(12);
					finish();
					startActivity(new Intent(SIQUpdatesCardsActivity.this, (contact_count == 0) ? SigCapWelcomeActivity.class : ESCCardsActivity.class));
			}
		});

		overflowButton = findViewById(R.id.overflow_button);
		overflowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu needs openedContactBean, which exists only after the open animation has
				// finished.
				if (!isDetailVisible || openedContactBean == null)
				{
					return;
				}

				PopupMenu popup = new PopupMenu(SIQUpdatesCardsActivity.this, overflowButton);
				popup.inflate(R.menu.menu_popup_siq_card_detail);

				// The name goes into the delete item's title; for example, an empty first name
				// with last name "Lee" yields " Lee", with a leading space.
				String contactName = "";
				if(!CBUtil.isEmpty(openedContactBean.suggestionContact.firstName))
				contactName += openedContactBean.suggestionContact.firstName;
				if(!CBUtil.isEmpty(openedContactBean.suggestionContact.lastName))
				{
					contactName +=" "+openedContactBean.suggestionContact.lastName;
				}
				popup.getMenu().findItem(R.id.actionDelete).setTitle(CBFont.getMuseo500RedFont(SIQUpdatesCardsActivity.this.getString(R.string.delete)+" "+contactName));
				popup.getMenu().findItem(R.id.actionApplyUpdate).setTitle(CBFont.getMuseo500BlueFont(R.string.accept_and_edit));
				popup.getMenu().findItem(R.id.actionAdvanced).setTitle(CBFont.getMuseo500BlueFont(R.string.advanced));

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						return menuItemClick(item);
					}
				});
				popup.show();
			}
		});

		// Contacts with updates are read once here and again in closeCardQuick after each removal.
		cursor = CBData.getInstance().getContactsForSIQCards();
		totalCount = CBContactsManager.contactsWithUpdates;

		// The empty overlay is shown, but parsing still runs; parseContactsCursor skips a null
		// cursor.
		if(cursor == null || totalCount ==0 || cursor.getCount()==0)
		{
			showNoUpdates();
		}

		parseContactsCursor(cursor);
		// Uses the natural ordering of CBCardContactBean.
		Collections.sort(contacts);
		contactsDatasetChanged();
		setSubtitle();

		btnAccept = findViewById(R.id.button_accept);
		btnAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The plain accept path, so navigateToNextCard will not launch the edit screen.
				isApplyAndEdit = false;
				doApply();
			}
		});

		btnReject = findViewById(R.id.button_reject);
		btnReject.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reject needs an opened card and its built bean; a contact without a suggestion
				// is left unchanged.
				if (openedContactBean == null || openedCard == null)
					return;

				CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) openedCard.getTag();
				CBSuggestionBean suggestion = holder.contact.suggestion;
				if(suggestion==null)
					return;

				// The progress dialog disables the action buttons. Both online and offline results
				// remove the card, only the online result logs a "reject" analytics event, and an
				// error re-enables the buttons.
				SIQUpdatesCardsActivity.this.showProgress();
				CBCrudManager.INSTANCE.ignoreSuggestions(suggestion.suggestionId, suggestion.contactId, new OnNetworkActions() {
					@Override public void online(CBContactBean result) {
						SIQUpdatesCardsActivity.this.hideProgress();
						removeSelectedCard();

						JSONObject eventObj = new JSONObject();
						try{
							eventObj.put("type", "reject");
							eventObj.put("view", "details");
						}catch(JSONException e){
							e.printStackTrace();
						}

						CBAnalytics.getInstance().addMixpanelWithParam("update action", eventObj);
					}

					@Override public void offline() {
						SIQUpdatesCardsActivity.this.hideProgress();
						removeSelectedCard();
					}

					@Override
					public void onError(String error)
					{
						Toast.makeText(SIQUpdatesCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
						SIQUpdatesCardsActivity.this.hideProgress();
						btnReject.setEnabled(true);
						btnAccept.setEnabled(true);
						overflowButton.setEnabled(true);
					}
				});
			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		isUpdateEdit = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isUpdateEdit = false;
	}

	/**
	 * The list subtitle is blank when the count is zero; for example, totalCount 3 gives "3 " plus
	 * the contacts string in all three labels.
	 */
	private void setSubtitle()
	{
		((TextView) findViewById(R.id.siq_cards_subtitle)).setText(totalCount != 0 ? totalCount + " " + getResources().getString(R.string.contacts) : "");
		((TextView) findViewById(R.id.siq_cards_subtitle_no_update)).setText(totalCount + " " + getResources().getString(R.string.contacts));
		((TextView) findViewById(R.id.siq_details_subtitle)).setText(totalCount + " " + getResources().getString(R.string.remaining));
	}

	private void showNoUpdates()
	{
		findViewById(R.id.noUpdates).setVisibility(View.VISIBLE);
	}

	/**
	 * Appends one bean per row without clearing contacts, so callers that rebuild must clear it
	 * first. The cursor is closed once it is exhausted, and a null cursor adds nothing.
	 */
	public void parseContactsCursor(Cursor cursor)
	{
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				CBCardContactBean contactBean = new CBCardContactBean();

				String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
				String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
				if (firstName == null)
					firstName = "";
				if (lastName == null)
					lastName = "";

				// Examples: "Ann" and "Lee" give "Ann Lee" with initials "AL"; "Ann" and null give
				// "Ann " with initials "A"; both empty give "".
				contactBean.name = firstName + ((firstName.isEmpty() && lastName.isEmpty()) ? "" : " ") + lastName;
				contactBean.initials = (firstName.isEmpty() ? "" : firstName.substring(0, 1).toUpperCase()) + (lastName.isEmpty() ? "" : lastName.substring(0, 1).toUpperCase());
				contactBean.cb_id = cursor.getString(cursor.getColumnIndex("contactId"));
				contactBean.organization = cursor.getString(cursor.getColumnIndex("organization"));
				contactBean.title = cursor.getString(cursor.getColumnIndex("title"));
				contactBean.badgeCount = cursor.getInt(cursor.getColumnIndex("suggestionCount"));

				// Sort preference 0 uses the first-name sort key; any other value uses the
				// last-name key.
				int index = CBPreferences.getContactSortOrder() == 0 ?
						cursor.getColumnIndex("sortKeyFirst") : cursor.getColumnIndex("sortKeyLast");
				contactBean.sortName = cursor.getString(index);
				contactBean.sortDate = cursor.getLong(cursor.getColumnIndex("suggestionSortDate"));

				// The suggestion is looked up once per contact and reused later by openCard,
				// doApply and the reject handler.
				contactBean.suggestion = CBSuggestionData.getSuggestion(contactBean.cb_id);
				contacts.add(contactBean);
			}
			cursor.close();
		}
	}

	/**
	 * Merges a suggestion into the contact bean in place before saving. "Add" entries append new
	 * jobs, emails or phones; other operations remove existing entries matching the current value.
	 * A job matches when company and title each match exactly, or are both empty. Example: a
	 * suggestion with company "Acme" and empty title removes a job with organization "Acme" and
	 * null title.
	 */
	private void updateContactBean(CBContactBeanUpdates globalBean, CBSuggestionBean suggestion)
	{
		if (suggestion.jobInfos != null && suggestion.jobInfos.size() > 0)
		{
			for (CBSuggestionJobBean sJob : suggestion.jobInfos)
			{
				if ("Add".equalsIgnoreCase(sJob.suggestionOperation))
				{
					// The list is created on demand so the first added job has somewhere to go.
					if (globalBean.suggestionContact != null && globalBean.suggestionContact.jobs == null)
					{
						globalBean.suggestionContact.jobs = new ArrayList<>();
					}
					CBContactJobBean jobBean = new CBContactJobBean();
					jobBean.organization = sJob.companySuggestedValue;
					jobBean.title = sJob.titleSuggestedValue;

					if (globalBean.suggestionContact != null && globalBean.suggestionContact.jobs != null)
					{
						globalBean.suggestionContact.jobs.add(jobBean);
					}
				}
				else
				{
					if (globalBean.suggestionContact == null || globalBean.suggestionContact.jobs != null)
					{
						// Removal goes through the iterator, so every matching job is dropped
						// without a concurrent-modification error.
						Iterator<CBContactJobBean> job = globalBean.suggestionContact != null ? globalBean.suggestionContact.jobs.iterator() : null;
						if (job != null)
						{
							while (job.hasNext())
							{
								CBContactJobBean jobBean = job.next();
								boolean isNull1 = CBUtil.isEmpty(sJob.companyCurrentValue) && CBUtil.isEmpty(jobBean.organization);
								boolean isNull2 = CBUtil.isEmpty(sJob.titleCurrentValue) && CBUtil.isEmpty(jobBean.title);

								boolean equals1 = sJob.companyCurrentValue != null && sJob.companyCurrentValue.equals(jobBean.organization);
								boolean equals2 = sJob.titleCurrentValue != null && sJob.titleCurrentValue.equals(jobBean.title);

								if ((isNull1 || equals1) && (isNull2 || equals2))
								{
									job.remove();
								}
							}
						}
					}
				}

			}

		}

		if (suggestion.emails != null && suggestion.emails.size() > 0)
		{
			for (CBSuggestionEmailBean sEmail : suggestion.emails)
			{
				// An email "Add" appends the suggested type and value; any other operation removes
				// every existing email whose value equals currentValue, duplicates included.
				if (ADD.equals(sEmail.suggestionOperation))
				{
					if (globalBean.suggestionContact != null && globalBean.suggestionContact.emails == null)
					{
						globalBean.suggestionContact.emails = new ArrayList<>();
					}

					CBEmailBean emailBean = new CBEmailBean();
					emailBean.type = sEmail.suggestedType;
					emailBean.value = sEmail.suggestedValue;

					if (globalBean.suggestionContact != null && globalBean.suggestionContact.emails != null)
					{
						globalBean.suggestionContact.emails.add(emailBean);
					}
				}
				else
				{
					if (globalBean.suggestionContact == null || globalBean.suggestionContact.emails != null)
					{
						Iterator<CBEmailBean> emails = globalBean.suggestionContact != null ? globalBean.suggestionContact.emails.iterator() : null;
						if (emails != null)
						{
							while (emails.hasNext())
							{
								CBEmailBean emailBean = emails.next();
								if (emailBean.value != null && emailBean.value.equals(sEmail.currentValue))
								{
									emails.remove();
								}
							}

						}
					}
				}
			}

		}

		if (suggestion.phones != null && suggestion.phones.size() > 0)
		{
			for (CBSuggestionPhoneBean sPhone : suggestion.phones)
			{
				// Phones follow the same add and remove rules as emails, matching on the raw value
				// string.
				if (ADD.equals(sPhone.suggestionOperation))
				{
					if (globalBean.suggestionContact != null && globalBean.suggestionContact.phones == null)
					{
						globalBean.suggestionContact.phones = new ArrayList<>();
					}

					CBPhoneBean phoneBean = new CBPhoneBean();
					phoneBean.type = sPhone.suggestedType;
					phoneBean.value = sPhone.suggestedValue;

					if (globalBean.suggestionContact != null && globalBean.suggestionContact.phones != null)
					{
						globalBean.suggestionContact.phones.add(phoneBean);
					}
				}
				else
				{
					if (globalBean.suggestionContact == null || globalBean.suggestionContact.phones != null)
					{
						Iterator<CBPhoneBean> phones = globalBean.suggestionContact != null ? globalBean.suggestionContact.phones.iterator() : null;
						if (phones != null)
						{
							while (phones.hasNext())
							{
								CBPhoneBean phoneBean = phones.next();
								if (phoneBean.value != null && phoneBean.value.equals(sPhone.currentValue))
								{
									phones.remove();
								}
							}
						}
					}
				}
			}
		}
		// The suggestion id is copied onto the contact so the saved bean carries it.
		if(globalBean.suggestionContact != null)
			globalBean.suggestionContact.suggestionId = suggestion.suggestionId;
	}

	/**
	 * Runs after a successful reject, accept, delete or advanced edit. It drops the opened contact
	 * from contacts, cardMap and the list, lowers totalCount, refreshes the subtitles and starts
	 * closeCardQuick. It does nothing unless the detail pane is open.
	 */
	public void removeSelectedCard()
	{
		if (!isDetailVisible || openedCard == null)
		{
			return;
		}

		try
		{
			// The count drops before the lookups, so it is lowered even when the view lookup below
			// ends the method early.
			totalCount--;
			CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) openedCard.getTag();
			// indexOf matches by the bean's equals; the bounds check skips removal when it returns
			// -1.
			int position = contacts.indexOf(holder.contact);
			if (0 <= position && position < contacts.size())
				contacts.remove(position);

			View card = cardMap.get(holder.contact.cb_id);
			if (card != null)
			{
				cardMap.remove(holder.contact.cb_id);
				scrollContent.removeView(card);
			}
			else
			{
				return;
			}

		}
		catch(Exception e){}

		if (totalCount == 0)
		{
			showNoUpdates();
		}

		setSubtitle();
		closeCardQuick();
	}

	/**
	 * Rebuilds every list view from contacts. The loop index becomes each card's holder.position,
	 * which selectedContactPosition and closeCardQuick rely on.
	 */
	private void contactsDatasetChanged()
	{
		scrollContent.removeAllViews();
		for (int i = 0; i < contacts.size(); i++)
		{
			View card = CBCardContactBean.getCardForContact(this, contacts.get(i), i);
			addContactCard(card, contacts.get(i).cb_id);
		}
	}

	/**
	 * Each card is registered in the layout, the positional cards list and the id map, so all
	 * three stay in step until the next clear.
	 */
	private void addContactCard(View card, String cb_id)
	{
		scrollContent.addView(card);
		cards.add(card);
		cardMap.put(cb_id, card);
		card.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) v.getTag();
				// The tapped position is stored before opening so closeCardQuick can reopen the
				// card at the same index after a rebuild.
				selectedContactPosition = holder.position;
				openCard(v);
			}
		});
	}

	/**
	 * Opens one card at a time: it bails out if a card is already open or showing. A copy of the
	 * card is placed in the detail pane at the tapped card's height. The screen overlay fades in
	 * over 200 ms, then the card slides to the top over 300 ms, and then the detail rows are
	 * built.
	 */
	private void openCard(final View view)
	{
		CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) view.getTag();
		if (holder == null)
			return;
		if (isDetailVisible)
			return;
		if (openedCard != null)
		{
			return;
		}

		detailsScrollContent.removeAllViews();
		// Layout transitions are off so placing the card at its offset is not animated; they are
		// turned on again only when the personal card is added.
		detailsScrollContent.setLayoutTransition(null);

		detailsContainer.setVisibility(View.VISIBLE);
		isDetailVisible = true;

		openedCard = CBCardContactBean.getCardForContact(this, holder.contact, holder.position);
		openedCard.setClickable(false);
		int offsetTopInPx = getResources().getDimensionPixelOffset(R.dimen.card_offset_nav);

		int location[] = new int[2];
		view.getLocationOnScreen(location);

		// Example: a card at screen y 700, a status bar of 60 and a nav offset of 100 give a
		// margin of 540, which the slide animates from 540 to 0.
		openedCardOffset = location[1] - statusbarHeight - offsetTopInPx;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, openedCardOffset, 0, 0);
		detailsScrollContent.addView(openedCard, params);

		// First stage: screen alpha follows the fraction while the status bar color blends from
		// the list color to the screen color, with the list color recomputed from
		// contactsWithUpdates on each frame.
		ValueAnimator green = ValueAnimator.ofFloat(0.0f, 1.0f);
		green.setDuration(200);
		green.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float ratio = animation.getAnimatedFraction();

				screen.setAlpha(ratio);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					listColor = CBContactsManager.contactsWithUpdates > 0 ? getResources().getColor(R.color.colorCardScreenBackground) : getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
					int color = blendColors(listColor, screenColor, ratio);
					getWindow().setStatusBarColor(color);
				}
			}
		});

		final LinearLayout.LayoutParams openedParams = (LinearLayout.LayoutParams) openedCard.getLayoutParams();
		// Second stage, started only from the first animator's end listener, so the slide follows
		// the fade.
		ValueAnimator topMargin = ValueAnimator.ofInt(openedCardOffset, 0);
		topMargin.setDuration(300);
		final ValueAnimator finalTopMargin = topMargin;
		topMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				openedParams.topMargin = ((Integer) animation.getAnimatedValue());
				openedCard.requestLayout();

				float ratio = animation.getAnimatedFraction();
				detailsNav.setAlpha(ratio);
				bottomNav.setAlpha(ratio);
			}
		});

		green.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				finalTopMargin.start();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});

		topMargin.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				// The buttons stay disabled from the start of the slide until the rows are built
				// at its end.
				btnReject.setEnabled(false);
				btnAccept.setEnabled(false);
				overflowButton.setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				isAnimating = false;

				// Builds the detail rows in this order: suggested emails (highlighted), existing
				// work emails, suggested phones, existing work or fax phones, then, if anything is
				// being removed, a divider, removed jobs, removed emails, removed phones and a
				// spacer. Other existing emails and phones go to a separate personal card.
				CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) openedCard.getTag();
				CBSuggestionBean suggestionBean = holder.contact.suggestion;
				openedContactBean = new CBContactBeanUpdates();
				suggestionsApplied = false;
				// A fresh copy of the stored contact is loaded on each open and suggestionsApplied
				// is reset, so accepting merges the suggestion into this copy only once.
				openedContactBean.suggestionContact = CBData.getContact(holder.contact.cb_id);

				ArrayList<CBSuggestionEmailBean> deletedEmails = new ArrayList<>();
				ArrayList<CBEmailBean> newEmails = new ArrayList<>();

				if (suggestionBean.emails != null && suggestionBean.emails.size() > 0)
				{
					for (CBSuggestionEmailBean sEmail : suggestionBean.emails)
					{
						// Any non-"Add" email operation is treated as a removal and shown struck
						// through in the removal section.
						if (!ADD.equals(sEmail.suggestionOperation))
						{
							deletedEmails.add(sEmail);
							continue;
						}

						View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
						TextView title = (TextView) row.findViewById(R.id.title);
						title.setTypeface(CBFont.TYPEFACE.museoSans500());
						title.setText(sEmail.suggestedValue);
						title.setBackgroundResource(R.drawable.siq_highlight);
						TextView label = (TextView) row.findViewById(R.id.label);
						label.setTypeface(CBFont.TYPEFACE.museoSans300());
						label.setText(sEmail.suggestedType.toLowerCase());

						holder.cardContent.addView(row);
					}
				}

				// Existing emails are skipped when blank or slated for removal. A type containing
				// "work" keeps the row on the main card; any other type, or a null type, sends it
				// to the personal card, e.g. "Work" stays and "home" moves.
				if (openedContactBean != null && openedContactBean.suggestionContact != null && openedContactBean.suggestionContact.emails != null)
				{
					for (CBEmailBean emailBean : openedContactBean.suggestionContact.emails)
					{
						if (emailBean.value == null || emailBean.value.trim().isEmpty())
							continue;

						boolean isDeleted = false;
						for (CBSuggestionEmailBean email : deletedEmails)
						{
							if (emailBean.value != null && emailBean.value.equals(email.currentValue))
								isDeleted = true;
						}

						if (isDeleted)
							continue;

						if (emailBean.type != null && emailBean.type.toLowerCase().contains(WORK))
						{
							View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
							TextView title = (TextView) row.findViewById(R.id.title);
							title.setTypeface(CBFont.TYPEFACE.museoSans500());
							title.setText(emailBean.value);

							TextView label = (TextView) row.findViewById(R.id.label);
							label.setTypeface(CBFont.TYPEFACE.museoSans300());
							label.setText(emailBean.type.toLowerCase());

							holder.cardContent.addView(row);
						}
						else
						{
							newEmails.add(emailBean);
						}
					}
				}

				ArrayList<CBSuggestionPhoneBean> deletedPhones = new ArrayList<>();
				ArrayList<CBPhoneBean> newPhones = new ArrayList<>();

				if (suggestionBean.phones != null && suggestionBean.phones.size() > 0)
				{
					for (CBSuggestionPhoneBean sPhone : suggestionBean.phones)
					{
						// Phones are split the same way as emails; non-"Add" operations are queued
						// as removals.
						if (!ADD.equals(sPhone.suggestionOperation))
						{
							deletedPhones.add(sPhone);
							continue;
						}

						View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
						TextView title = (TextView) row.findViewById(R.id.title);
						title.setTypeface(CBFont.TYPEFACE.museoSans500());
						title.setText(CBUtil.format(sPhone.suggestedValue));
						title.setBackgroundResource(R.drawable.siq_highlight);
						TextView label = (TextView) row.findViewById(R.id.label);
						label.setTypeface(CBFont.TYPEFACE.museoSans300());
						label.setText(sPhone.suggestedType.toLowerCase());

						holder.cardContent.addView(row);
					}
				}

				if (openedContactBean != null && openedContactBean.suggestionContact != null && openedContactBean.suggestionContact.phones != null)
				{
					for (CBPhoneBean phoneBean : openedContactBean.suggestionContact.phones)
					{
						if (phoneBean.value == null || phoneBean.value.trim().isEmpty())
							continue;

						boolean isDeleted = false;
						for (CBSuggestionPhoneBean phone : deletedPhones)
						{
							if (phoneBean.value != null && phoneBean.value.equals(phone.currentValue))
								isDeleted = true;
						}

						if (isDeleted)
							continue;

						// A type containing "work" or "fax" keeps the phone on the main card; for
						// example "Work Fax" stays while "mobile" or a null type goes to the
						// personal card.
						if(phoneBean.type!=null &&
								( phoneBean.type.toLowerCase().contains(WORK)||
										phoneBean.type.toLowerCase().contains(FAX)
								))
						{
							View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
							TextView title = (TextView) row.findViewById(R.id.title);
							title.setTypeface(CBFont.TYPEFACE.museoSans500());
							title.setText(CBUtil.format(phoneBean.value));

							TextView label = (TextView) row.findViewById(R.id.label);
							label.setTypeface(CBFont.TYPEFACE.museoSans300());
							label.setText(phoneBean.type.toLowerCase());

							holder.cardContent.addView(row);
						}
						else
						{
							newPhones.add(phoneBean);
						}
					}
				}

				ArrayList<CBSuggestionJobBean> deleteJobs = new ArrayList<>();

				ArrayList<String> newJobTitleSet = new ArrayList<>();
				ArrayList<String> newJobCompanySet = new ArrayList<>();

				// Job operations are compared case-insensitively. Suggested titles and companies
				// are collected so a value being removed and re-added at once is not shown as
				// struck out.
				if (suggestionBean.jobInfos != null)
				{
					for (CBSuggestionJobBean suggestionJob : suggestionBean.jobInfos)
					{
						if ("add".equalsIgnoreCase(suggestionJob.suggestionOperation))
						{
							if (!suggestionJob.titleSuggestedValue.isEmpty())
							{
								newJobTitleSet.add(suggestionJob.titleSuggestedValue);
							}
							if (!suggestionJob.companySuggestedValue.isEmpty())
							{
								newJobCompanySet.add(suggestionJob.companySuggestedValue);
							}
						}
						if ("remove".equalsIgnoreCase(suggestionJob.suggestionOperation))
						{
							deleteJobs.add(suggestionJob);
						}
					}
				}

				// The divider appears only when at least one removal of any kind exists.
				boolean isDivider = deleteJobs.size() > 0 || deletedEmails.size() > 0 || deletedPhones.size() > 0;
				View divider = null;
				if (isDivider)
				{
					divider = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card_div, null);
					TextView title = (TextView) divider.findViewById(R.id.out_of_date);
					title.setTypeface(CBFont.TYPEFACE.museoSans500());
					holder.cardContent.addView(divider);
				}

				boolean hasDeleted = false;
				for (CBSuggestionJobBean suggestionJob : deleteJobs)
				{
					View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card_deleted_job, null);
					TextView title = (TextView) row.findViewById(R.id.title);
					title.setTypeface(CBFont.TYPEFACE.museoSans500());
					title.setText(CBFont.getStrikethrough(suggestionJob.titleCurrentValue));
					boolean isTitle = true;
					// Example: removing title "CEO" while an add suggests "CEO" hides the title
					// line; a blank current title is hidden too.
					if (suggestionJob.titleCurrentValue != null && (suggestionJob.titleCurrentValue.trim().isEmpty() || newJobTitleSet.contains(suggestionJob.titleCurrentValue.trim())))
					{
						((LinearLayout) row.findViewById(R.id.deleted_card_content)).removeView(title);
						isTitle = false;
					}

					title = (TextView) row.findViewById(R.id.company);
					title.setTypeface(CBFont.TYPEFACE.museoSans500());
					title.setText(CBFont.getStrikethrough(suggestionJob.companyCurrentValue));

					boolean isCompany = true;
					if (suggestionJob.companyCurrentValue != null && (suggestionJob.companyCurrentValue.trim().isEmpty() || newJobCompanySet.contains(suggestionJob.companyCurrentValue.trim())))
					{
						((LinearLayout) row.findViewById(R.id.deleted_card_content)).removeView(title);
						isCompany = false;
					}

					TextView label = (TextView) row.findViewById(R.id.label);
					label.setTypeface(CBFont.TYPEFACE.museoSans300());
					// The label reflects which parts remain; when both were hidden the row is not
					// added at all.
					if (isCompany && isTitle)
						label.setText(R.string.comp_and_job);
					else if (isCompany)
						label.setText(R.string.comp_only);
					else if (isTitle)
						label.setText(R.string.title_only);
					else
						((LinearLayout) row.findViewById(R.id.deleted_card_content)).removeView(label);

					if (isCompany || isTitle)
					{
						hasDeleted = true;
						holder.cardContent.addView(row);
					}
				}

				// Drops the divider when the only removals were jobs and every one of their rows
				// was hidden.
				if (isDivider && !hasDeleted && deletedEmails.size() == 0 && deletedPhones.size() == 0)
					holder.cardContent.removeView(divider);

				for (CBSuggestionEmailBean email : deletedEmails)
				{
					View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card_deleted, null);
					TextView title = (TextView) row.findViewById(R.id.title);
					title.setTypeface(CBFont.TYPEFACE.museoSans500());
					title.setText(CBFont.getStrikethrough(email.currentValue));
					TextView label = (TextView) row.findViewById(R.id.label);
					label.setTypeface(CBFont.TYPEFACE.museoSans300());
					label.setText(R.string.delete_email);

					holder.cardContent.addView(row);
				}

				for (CBSuggestionPhoneBean phone : deletedPhones)
				{
					View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card_deleted, null);
					TextView title = (TextView) row.findViewById(R.id.title);
					title.setTypeface(CBFont.TYPEFACE.museoSans500());
					title.setText(CBFont.getStrikethrough(CBUtil.format(phone.currentValue)));
					TextView label = (TextView) row.findViewById(R.id.label);
					label.setTypeface(CBFont.TYPEFACE.museoSans300());
					label.setText(R.string.delete_phone);

					holder.cardContent.addView(row);
				}

				if (isDivider)
				{
					View empty = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card_empty, null);
					holder.cardContent.addView(empty);
				}

				// The personal card goes below the opened card, with a LayoutTransition set so its
				// appearance is animated.
				if (newEmails.size() > 0 || newPhones.size() > 0)
				{
					personalCard = View.inflate(SIQUpdatesCardsActivity.this, R.layout.card_siq_personal, null);
					((TextView) personalCard.findViewById(R.id.personal_info)).setTypeface(CBFont.TYPEFACE.museoSans500());
					((TextView) personalCard.findViewById(R.id.personal_info_sub)).setTypeface(CBFont.TYPEFACE.museoSans300Italic());

					detailsScrollContent.setLayoutTransition(new LayoutTransition());
					detailsScrollContent.addView(personalCard);
					LinearLayout content = (LinearLayout) personalCard.findViewById(R.id.main_card_content);

					for (CBEmailBean email : newEmails)
					{
						View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
						TextView title = (TextView) row.findViewById(R.id.title);
						title.setTypeface(CBFont.TYPEFACE.museoSans500());
						title.setText(email.value);
						TextView label = (TextView) row.findViewById(R.id.label);
						label.setTypeface(CBFont.TYPEFACE.museoSans300());
						label.setText(email.type != null ? email.type.toLowerCase() : "");

						content.addView(row);
					}
					for (CBPhoneBean phone : newPhones)
					{
						View row = View.inflate(SIQUpdatesCardsActivity.this, R.layout.row_siq_card, null);
						TextView title = (TextView) row.findViewById(R.id.title);
						title.setTypeface(CBFont.TYPEFACE.museoSans500());
						title.setText(CBUtil.format(phone.value));
						TextView label = (TextView) row.findViewById(R.id.label);
						label.setTypeface(CBFont.TYPEFACE.museoSans300());
						label.setText(phone.type != null ? phone.type.toLowerCase() : "");

						content.addView(row);
					}
				}

					// The actions become usable only now, once openedContactBean and all rows
					// exist.
					btnReject.setEnabled(true);
					btnAccept.setEnabled(true);
					overflowButton.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});

		// The flag is set before starting so a key press in the first frame is already consumed.
		isAnimating = true;
		green.start();

	}

	/**
	 * Closes the pane after an action by fading the navs, pane, screen and status bar color
	 * together over 350 ms, without sliding back. When updates remain it then re-queries, rebuilds
	 * the list and opens the card at selectedContactPosition. Example: with 5 rows and position 4
	 * the index wraps to 0; with position 2 it stays 2, which after the removal is the following
	 * card.
	 */
	private void closeCardQuick()
	{
		ValueAnimator cardMargin = ValueAnimator.ofFloat(1.0f, 0.0f);
		cardMargin.setDuration(350);

		cardMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float aFloat = (float) animation.getAnimatedValue();

				detailsNav.setAlpha(aFloat);
				bottomNav.setAlpha(aFloat);
				detailsScrollContent.setAlpha(aFloat);
				screen.setAlpha(aFloat);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					listColor = CBContactsManager.contactsWithUpdates > 0 ? getResources().getColor(R.color.colorCardScreenBackground) : getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
					int color = blendColors(listColor, screenColor, aFloat);
					getWindow().setStatusBarColor(color);
				}

			}
		});

		cardMargin.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				try
				{
					if (personalCard != null)
					{
						detailsScrollContent.removeView(personalCard);
					}
					detailsScrollContent.removeView(openedCard);

					openedCard = null;
					isDetailVisible = false;
					detailsContainer.setVisibility(View.INVISIBLE);

					// Pane alpha is restored so the next open is visible; the screen and nav
					// alphas are restored by the open animators themselves.
					detailsScrollContent.setAlpha(1.0f);
					isAnimating = false;

					if (CBContactsManager.contactsWithUpdates > 0)
					{
						if (cursor.getCount() <= selectedContactPosition + 1)
						{
							selectedContactPosition = 0;
						}

						// The three collections are cleared because parseContactsCursor and
						// addContactCard only append.
						contacts.clear();
						cards.clear();
						cardMap.clear();

						// re-create contacts
						cursor = CBData.getInstance().getContactsForSIQCards();
						parseContactsCursor(cursor);
						Collections.sort(contacts);

						contactsDatasetChanged();
						View card = cards.get(selectedContactPosition);
						openCard(card);
					}
				}
				catch(
						Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});

		cardMargin.start();
		isAnimating = true;
	}

	/**
	 * Back-key close: the opened card's rows and the personal card are removed right away, then
	 * animateCloseCard runs after 500 ms on a Handler bound to the current thread's looper.
	 */
	private void closeCard()
	{
		if (!isDetailVisible || openedCard == null)
			return;

		((CBCardContactBean.CardHolder) openedCard.getTag()).cardContent.removeAllViews();
		if (personalCard != null)
			detailsScrollContent.removeView(personalCard);
		personalCard = null;

		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				animateCloseCard();
			}
		};

		Handler mHandler = new Handler();
		mHandler.postDelayed(task, 500);
	}

	/**
	 * The holder's removed flag makes the reverse animation run once per opened card, even if
	 * several delayed tasks were posted by repeated back presses during the 500 ms wait.
	 */
	private void animateCloseCard()
	{

		if (openedCard == null)
		{
			return;
		}
		else
		{
			CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) openedCard.getTag();
			if (holder.removed)
				return;
			holder.removed = true;
		}

		final LinearLayout.LayoutParams openedParams = (LinearLayout.LayoutParams) openedCard.getLayoutParams();
		// Reverse of opening: the margin slides from 0 back to openedCardOffset over 200 ms while
		// the navs fade out, then the screen fades.
		ValueAnimator topMargin = ValueAnimator.ofInt(0, openedCardOffset);
		topMargin.setDuration(200);

		topMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				openedParams.topMargin = ((Integer) animation.getAnimatedValue());
				openedCard.requestLayout();

				float ratio = 1.0f - animation.getAnimatedFraction();
				detailsNav.setAlpha(ratio);
				bottomNav.setAlpha(ratio);
			}
		});

		ValueAnimator green = ValueAnimator.ofFloat(1.0f, 0.0f);
		green.setDuration(200);

		green.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float aFloat = (float) animation.getAnimatedValue();

				screen.setAlpha(aFloat);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					// Unlike opening and closeCardQuick, the target color here is always the list
					// top color.
					listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
					int color = blendColors(listColor, screenColor, aFloat);
					getWindow().setStatusBarColor(color);
				}
			}
		});

		topMargin.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				final ValueAnimator finalTopMargin = green;
				finalTopMargin.start();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});

		green.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Only the detail state is reset here; the list is not rebuilt and no next card is
				// opened.
				detailsScrollContent.removeView(openedCard);
				openedCard = null;

				isDetailVisible = false;
				detailsContainer.setVisibility(View.INVISIBLE);
				isAnimating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});

		topMargin.start();
		isAnimating = true;
	}

	/**
	 * Mixes each RGB channel linearly and truncates the result; alpha is dropped, as Color.rgb
	 * yields an opaque color. Example: red 255 in color1 and 0 in color2 at ratio 0.25 gives 255 ×
	 * 0.75 = 191.25, so 191.
	 */
	private int blendColors(int color1, int color2, float ratio)
	{
		final float inverseRatio = 1f - ratio;
		float r = Color.red(color2) * ratio + Color.red(color1) * inverseRatio;
		float g = Color.green(color2) * ratio + Color.green(color1) * inverseRatio;
		float b = Color.blue(color2) * ratio + Color.blue(color1) * inverseRatio;
		return Color.rgb((int) r, (int) g, (int) b);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// All keys are consumed during animations so a back press cannot act on a half-open or
		// half-closed pane.
		if (isAnimating)
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With the detail pane open, back closes it instead of leaving the activity.
			if (isDetailVisible)
			{
				closeCard();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void showProgress()
	{
		// An indeterminate, non-cancelable dialog; the buttons disabled here are re-enabled on
		// error paths or when the next card finishes opening.
		progressDialog = ProgressDialog.show(SIQUpdatesCardsActivity.this, "",
				CBFont.getMuseo300Font(R.string.applying_message), true, false);

		btnReject.setEnabled(false);
		btnAccept.setEnabled(false);
		overflowButton.setEnabled(false);
	}

	public void hideProgress()
	{
		// The dialog is not dismissed once the activity is finishing; the field is cleared only
		// after a dismiss.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 222 is the request code used when launching the advanced screen; any result other than
		// OK re-enables the buttons that menuItemClick disabled.
		if (requestCode == 222)
		{
			if (resultCode == RESULT_OK)
				removeSelectedCard();
			else
			{
				btnReject.setEnabled(true);
				btnAccept.setEnabled(true);
				overflowButton.setEnabled(true);
			}
		}
	}

	private boolean menuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.actionAdvanced:
			{
				// The buttons stay disabled until onActivityResult handles the advanced screen's
				// result.
				btnReject.setEnabled(false);
				btnAccept.setEnabled(false);
				overflowButton.setEnabled(false);

				Intent intent = new Intent(this, SIQUpdateAdvancedCardActivity.class);
				// The server-side contact id is passed under the "index" extra.
				intent.putExtra("index", openedContactBean.suggestionContact.contactId);
				startActivityForResult(intent, 222);
				return true;
			}
			case R.id.actionApplyUpdate:
			{
				isApplyAndEdit = true;
				doApply();
				return true;
			}
			case R.id.actionDelete:
			{
				// One listener serves both dialog buttons; only the positive button deletes.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							doDelete();
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(CBFont.getMuseo300Font(R.string.delete_message))
						.setTitle(CBFont.getMuseo700Font(R.string.delete_title))
						.setPositiveButton(CBFont.getMuseo300Font(R.string.delete), listener)
						.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), listener)
						.show();

				return true;
			}
		}
		return false;
	}

	/**
	 * Merges the opened card's suggestion into openedContactBean and saves it. Online and offline
	 * results both continue through checkRateAlert to navigateToNextCard; an error shows a toast
	 * and re-enables the buttons so the user can retry.
	 */
	private void doApply()
	{
		if (openedContactBean == null || openedCard == null)
			return;

		CBCardContactBean.CardHolder holder = (CBCardContactBean.CardHolder) openedCard.getTag();
		CBSuggestionBean suggestion = holder.contact.suggestion;

		showProgress();

		// The contact bean is mutated once, before the first request is sent; a retry after an
		// error sends the same bean.
		if (!suggestionsApplied) {
			updateContactBean(openedContactBean, suggestion);
			suggestionsApplied = true;
		}
		CBCrudManager.INSTANCE.saveSuggestions(suggestion.suggestionId, openedContactBean.suggestionContact, new OnNetworkActions() {
			@Override public void online(CBContactBean result) {
				// Plain accept logs an "accept" event here; apply-and-edit logs an "edit" event in
				// navigateToNextCard instead.
				if (!isApplyAndEdit) {
					JSONObject eventObj = new JSONObject();
					try{
						eventObj.put("type", "accept");
						eventObj.put("view", "details");
					}catch(JSONException e){
						e.printStackTrace();
					}

					CBAnalytics.getInstance().addMixpanelWithParam("update action", eventObj);
				}
				hideProgress();
				checkRateAlert();
			}

			@Override public void offline() {
				hideProgress();
				checkRateAlert();
			}

			@Override
			public void onError(String error)
			{
				Toast.makeText(SIQUpdatesCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
				SIQUpdatesCardsActivity.this.hideProgress();
				btnReject.setEnabled(true);
				btnAccept.setEnabled(true);
				overflowButton.setEnabled(true);
			}
		});
	}

	/**
	 * Shows the rate prompt when it is enabled and the stored end time is 0 or already past;
	 * otherwise it goes straight to navigateToNextCard. After "no thanks" stores a future time,
	 * accepts skip the prompt until that time passes.
	 */
	private void checkRateAlert()
	{
		if (CBPreferences.getShowRateDialog())
		{
			if (CBPreferences.getRateVisibleEndTime() == 0
					|| (CBPreferences.getRateVisibleEndTime() > 0
					&& CBPreferences.getRateVisibleEndTime() < System.currentTimeMillis()))
			{
				showRateAlert();
			}
			else
			{
				navigateToNextCard();
			}
		}
		else
		{
			navigateToNextCard();
		}
	}

	private void showRateAlert()
	{
		// Not cancelable, so one of the two buttons always runs and the flow always reaches
		// navigateToNextCard.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enjoying_app);
		builder.setMessage(R.string.tap_on_rate_message);
		builder.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choosing rate turns the prompt off for good, advances the list and then opens
				// the rating page.
				CBPreferences.setShowRateDialog(false);
				dialog.dismiss();
				navigateToNextCard();
				redirectToRate();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// ask again in three days
				long currentTime = System.currentTimeMillis() + 259200000L;
				CBPreferences.setRateVisibleTime(currentTime);
				dialog.dismiss();
				navigateToNextCard();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * On the fetch-complete action it unregisters itself so it handles one event, then hides
	 * progress and removes the opened card.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("broadcast_fetch_complete"))
			{
				LocalBroadcastManager.getInstance(SIQUpdatesCardsActivity.this).unregisterReceiver(broadcastReceiver);
				hideProgress();
				removeSelectedCard();
			}
		}
	};


	/**
	 * removeSelectedCard starts the close animation first. For apply-and-edit, an "edit" event is
	 * logged and the edit screen opens with the contact's local id. openedContactBean still names
	 * the accepted contact here, because removeSelectedCard does not reset it.
	 */
	private void navigateToNextCard()
	{
		removeSelectedCard();
		if (isApplyAndEdit)
		{
			JSONObject eventObj = new JSONObject();
			try
			{
				eventObj.put("type", "edit");
				eventObj.put("count", 1);
				eventObj.put("view", "Detail");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			CBAnalytics.getInstance().addMixpanelWithParam("contact action", eventObj);
			int circlebackId = CBData.getInstance().getContactLocalID(openedContactBean.suggestionContact.contactId);
			Intent intent = new Intent(SIQUpdatesCardsActivity.this, ContactEditActivity.class);
			intent.putExtra(KEY_CONTACT_ID, circlebackId);
			intent.putExtra(KEY_CIRCLEBACK_ID, circlebackId);
			startActivity(intent);
		}
	}
	private void redirectToRate()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CBConfig.APP_STORE_URL));
		// The intent is started only when some activity can handle the link, which avoids an
		// ActivityNotFoundException; otherwise a toast is shown.
		if (intent.resolveActivity(getPackageManager()) != null)
		{
			startActivity(intent);
		}
		else
		{
			Toast.makeText(this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the opened contact. Online and offline results both lower the global update count
	 * and delete the local row before removing the card. The lowered count decides whether
	 * closeCardQuick reopens another card.
	 */
	private void doDelete()
	{
		if (openedContactBean == null)
		{
			Toast.makeText(this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
			return;
		}

		showProgress();

		ArrayList<String> contactIds = new ArrayList<String>();
		// The delete call takes a list, here holding only the opened contact's id.
		contactIds.add(openedContactBean.suggestionContact.contactId);

		CBCrudManager.INSTANCE.deleteContact(contactIds, new OnNetworkActions() {
			@Override public void online(CBContactBean result) {
				CBContactsManager.contactsWithUpdates--;
				CBData.getInstance().deleteContact(openedContactBean.suggestionContact.contactId);
				hideProgress();
				removeSelectedCard();
			}

			@Override public void offline() {
				CBContactsManager.contactsWithUpdates--;
				CBData.getInstance().deleteContact(openedContactBean.suggestionContact.contactId);
				hideProgress();
				removeSelectedCard();
			}

			@Override
			public void onError(String error)
			{
				Toast.makeText(SIQUpdatesCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
				hideProgress();
				btnReject.setEnabled(true);
				btnAccept.setEnabled(true);
				overflowButton.setEnabled(true);
			}
		});
	}

}
