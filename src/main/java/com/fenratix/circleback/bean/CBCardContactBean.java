/*
 * Builds the update card view for a contact with pending suggestions, and orders such contacts.
 * getCardForContact inflates the card layout and fills in the badge and name. It then shows either
 * a job added by a suggestion, highlighting the fields that change, or the current job unless a
 * matching removal suggestion blanks it. Empty job fields, and the label if nothing is left, are
 * then removed from the layout. The returned row carries a CardHolder tag with its views and
 * contact, and compareTo sorts by sortDate, then sortName.
 */
package com.fenratix.circleback.bean;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class CBCardContactBean implements Comparable<CBCardContactBean> {

	public String title;
	public String initials;
	public String name;
	public String organization;
	public int badgeCount;
	public String cb_id;
	public long sortDate;
	public String sortName;
	/**
	 * Must be non-null, because the card builder reads its jobInfos without a check.
	 */
	public CBSuggestionBean suggestion;

	private static final String ADD = "Add";
	private static final String REMOVE = "Remove";

	/**
	 * Changes data by replacing a null organization or title with an empty string, which the
	 * comparisons below rely on.
	 */
	public static View getCardForContact(Context context, CBCardContactBean data, int position) {

		View row = View.inflate(context, R.layout.card_siq, null);
		CardHolder holder = new CardHolder();

		holder.updateCount = (TextView) row.findViewById(R.id.update_count);
		holder.name = (TextView) row.findViewById(R.id.name);
		holder.jobLabel = (TextView) row.findViewById(R.id.job_label);
		holder.jobTitle = (TextView) row.findViewById(R.id.job_title);
		holder.cardContent = (LinearLayout) row.findViewById(R.id.card_content);
		holder.jobCompany = (TextView) row.findViewById(R.id.job_company);

		/*
		 * Set the type face for fonts.
		 */

		holder.updateCount.setTypeface(CBFont.TYPEFACE.museoSans300());
		holder.name.setTypeface(CBFont.TYPEFACE.museoSans700());
		holder.jobLabel.setTypeface(CBFont.TYPEFACE.museoSans300());
		holder.jobTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
		holder.jobCompany.setTypeface(CBFont.TYPEFACE.museoSans500());

		holder.position = position;

		// The singular string is used only for exactly 1; a count of 3 gives "3 " followed by the
		// plural string.
		holder.updateCount.setText(data.badgeCount + " " + ((data.badgeCount == 1) ? context.getResources().getString(R.string.update) : context.getResources().getString(R.string.updates)));
		holder.name.setText(data.name);
		holder.contact = data;

		CBSuggestionJobBean dispJob = null;
		boolean existValue = false;

		// Find the first suggestion that adds a job.

		CBSuggestionBean suggestions = data.suggestion;
		CBSuggestionJobBean[] addedSuggestion = null;
		// Only the first suggestion whose operation equals "Add", ignoring case, is used; later
		// ones are skipped.
		if (suggestions.jobInfos != null) {

			for (int index = 0; index < suggestions.jobInfos.size(); index++) {
				if (ADD.equalsIgnoreCase(suggestions.jobInfos.get(index).suggestionOperation)) {
					addedSuggestion = new CBSuggestionJobBean[1];
					addedSuggestion[0] = suggestions.jobInfos.get(index);
					break;
				}
			}
		}

		if (addedSuggestion != null) {
			dispJob = addedSuggestion[0];
		}

		if (data.organization == null)
			data.organization = "";
		if (data.title == null)
			data.title = "";
		if (dispJob != null) {
			holder.jobCompany.setText(dispJob.companySuggestedValue);
			holder.jobTitle.setText(dispJob.titleSuggestedValue);
			// The trimmed suggested value is compared with the current one, and a difference
			// highlights the field; the suggested company and title must be non-null here.
			if (!dispJob.companySuggestedValue.trim().equals(data.organization)) {
				holder.jobCompany.setBackgroundResource(R.drawable.siq_highlight);
			}
			if (!dispJob.titleSuggestedValue.trim().equals(data.title)) {
				holder.jobTitle.setBackgroundResource(R.drawable.siq_highlight);
			}
		} else {
			// No job is added. Look for a suggestion removing the current
			// company and title.
			CBSuggestionJobBean[] removeSuggestion = null;

			// With an empty organization and an empty title, neither field is set in this branch.
			if (!data.organization.isEmpty() || !data.title.isEmpty()) {
				// A removal counts only when its current company and title both match the
				// contact's; a null current value matches an empty field.
				if (suggestions.jobInfos != null) {

					for (int index = 0; index < suggestions.jobInfos.size(); index++) {
						if (REMOVE.equalsIgnoreCase(suggestions.jobInfos.get(index).suggestionOperation)) {
							CBSuggestionJobBean job = suggestions.jobInfos.get(index);

							if ((job.companyCurrentValue != null && job.companyCurrentValue.equals(data.organization)) || (job.companyCurrentValue == null && data.organization.isEmpty())) {
								if ((job.titleCurrentValue != null && job.titleCurrentValue.equals(data.title)) || (job.titleCurrentValue == null && data.title.isEmpty())) {
									removeSuggestion = new CBSuggestionJobBean[1];
									removeSuggestion[0] = suggestions.jobInfos.get(index);
									break;
								}
							}

						}
					}
				}

				existValue = removeSuggestion != null;

				// A matching removal blanks both fields, so the checks below remove them from the
				// card.
				holder.jobCompany.setText(existValue ? "" : data.organization);
				holder.jobTitle.setText(existValue ? "" : data.title);

			}

		}

		// Blank or whitespace-only fields are removed from the layout and their holder references
		// set to null, so the checks below can tell which fields are left.
		if (holder.jobCompany.getText().toString().trim().isEmpty()) {
			LinearLayout layout = (LinearLayout) row.findViewById(R.id.main_card_content);
			layout.removeView(holder.jobCompany);
			holder.jobCompany = null;
		}

		if (holder.jobTitle.getText().toString().trim().isEmpty()) {
			LinearLayout layout = (LinearLayout) row.findViewById(R.id.main_card_content);
			layout.removeView(holder.jobTitle);
			holder.jobTitle = null;
		}

		// With no fields left the label is dropped too; with one left the label switches to that
		// field's string; with both left the layout's own label text stays.
		if (holder.jobCompany == null && holder.jobTitle == null) {
			LinearLayout layout = (LinearLayout) row.findViewById(R.id.main_card_content);
			layout.removeView(holder.jobLabel);
		}

		else if (holder.jobCompany == null && holder.jobTitle != null) {
			holder.jobLabel.setText(context.getResources().getString(R.string.title_only));
		} else if (holder.jobCompany != null && holder.jobTitle == null) {
			holder.jobLabel.setText(context.getResources().getString(R.string.comp_only));
		}

		// The tag lets callers get the holder back from the row, with its position and contact.
		row.setTag(holder);

		return row;
	}

	public static class CardHolder {
		private TextView updateCount;
		private TextView name;
		private TextView jobLabel;
		private TextView jobTitle;
		private TextView jobCompany;
		public int position;
		public boolean removed;
		public CBCardContactBean contact;
		public LinearLayout cardContent;
	}

	/**
	 * Sorts ascending by sortDate and breaks ties with sortName, which must be non-null on this
	 * contact when the dates are equal.
	 */
	@Override
	public int compareTo(CBCardContactBean another) {
		if (this.sortDate < another.sortDate)
			return -1;
		else if (this.sortDate == another.sortDate)
			return this.sortName.compareTo(another.sortName);
		else
			return 1;
	}
}
