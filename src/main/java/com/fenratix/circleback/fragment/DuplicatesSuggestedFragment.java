/*
 * Lists suggested duplicate groups taken from CBDataManager, where each group's contact IDs are
 * turned into a CBDupeSetBean through CBData and shown by an ArrayAdapter over dupeSets.
 * getDupeSuggestions refreshes dupes and count, rebuilds dupeSets in processDupes, and then
 * finishLoad chooses between the list and an empty-state message and sets the host's title.
 * Tapping a row opens the detail screen for that group, and the edit item sends the whole list as
 * JSON to an edit screen. A RESULT_OK from either screen reruns getDupeSuggestions. dupes and
 * dupeSets share indexes, and both the click handler and the adapter depend on that.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.DuplicateSuggestedActivity;
import com.fenratix.circleback.DuplicatesActivity;
import com.fenratix.circleback.DuplicatesSuggestedEditActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBDupeContactBean;
import com.fenratix.circleback.bean.CBDupeSetBean;
import com.fenratix.circleback.bean.CBDupeSuggestionBean;
import com.fenratix.circleback.core.CBContactsManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DuplicatesSuggestedFragment extends Fragment {


    /**
     * Both request codes get the same handling in onActivityResult, which reloads on RESULT_OK.
     */
    private static final int DUPE_SUGGESTION_REQUEST = 4;
    private static final int DUPE_EDIT_REQUEST = 5;
    /**
     * Read when the fragment is constructed and again in getDupeSuggestions; it decides whether
     * the edit menu item is visible.
     */
    private int count = CBDataManager.INSTANCE.getDuplicates().size();

    private ListView list;
    private View loading;
    private List<CBDupeSuggestionBean> dupes = CBDataManager.INSTANCE.getDuplicates();
    /**
     * The adapter is built over this same list, which is cleared and refilled in place rather than
     * replaced, so the adapter sees new sets.
     */
    private final ArrayList<CBDupeSetBean> dupeSets = new ArrayList<>();
    private View noDupes;
    private TextView centerText;
    private TextView centerTextNone;
    private Button dashboardButton;
    /**
     * Kept so finishLoad can toggle the edit item after the menu exists; cleared in onDestroy.
     */
    private Menu _menu;


    public DuplicatesSuggestedFragment() { }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_duplicates_suggested, null);
        list = (ListView)view.findViewById(R.id.list);
        list.setDivider(null);
        centerText = (TextView)view.findViewById(R.id.centertext);
        centerTextNone = (TextView)view.findViewById(R.id.centertextnone);
        dashboardButton = (Button)view.findViewById(R.id.dupesDashboardButton);
        noDupes = view.findViewById(R.id.noDupes);
        loading = view.findViewById(R.id.loading);
        return view;
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        centerText.setTypeface(CBFont.TYPEFACE.museoSans300());
        centerTextNone.setTypeface(CBFont.TYPEFACE.museoSans500());
        dashboardButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getActivity().finish();
            }
        });

        getDupeSuggestions();
    }


    private void finishLoad() {
        // Returns early when the fragment is detached, because the branches below use the activity
        // and its resources.
        if (getActivity() == null)
            return;

        if (dupes != null  &&  dupes.size() > 0) {

            // Index i reads dupes.get(i) because processDupes appends exactly one set per
            // suggestion, in order.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), DuplicateSuggestedActivity.class);
                    intent.putExtra("dupid", dupes.get(i).dupeSuggestionGroupId);
                    intent.putStringArrayListExtra("contacts", dupes.get(i).contactList);
                    startActivityForResult(intent, DUPE_SUGGESTION_REQUEST);
                }
            });
            list.setAdapter(new DupesAdapter(getActivity()));
            CBAnalytics.getInstance().setSuperProperties("dupes-suggested", String.valueOf(dupes.size()));
            // For example, 1 gives "1 Suggested Duplicate" and 2 gives "2 Suggested Duplicates".
            setFilterTitle(dupes.size() + " Suggested Duplicate" + (dupes.size() > 1 ? "s" : ""));
            noDupes.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.INVISIBLE);
        } else {
            noDupes.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            setFilterTitle("0 Suggested Duplicates");

            // When the auto-merged count is positive, both branches format it into the same
            // message. They differ only in the text shown when it is zero, where the dashboard
            // button also appears.
            if (CBContactsManager.wereContactsMerged) {
                int automergedCount = CBData.getInstance().getAutoMergedContactCount();
                if (automergedCount > 0) {
                    centerTextNone.setText(String.format(getResources().getString(R.string.dupes_no_suggested), automergedCount));
                } else {
                    centerTextNone.setText(R.string.dupes_none);
                    dashboardButton.setVisibility(View.VISIBLE);
                }
            } else {
                int automergedCount = CBData.getInstance().getAutoMergedContactCount();
                if (automergedCount > 0) {
                    centerTextNone.setText(String.format(getResources().getString(R.string.dupes_no_suggested), automergedCount));
                } else {
                    centerTextNone.setText(R.string.dupes_no_suggeested_no_automerged);
                    dashboardButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // The edit item is shown only when count is nonzero. On the first load the menu may not
        // exist yet, and onCreateOptionsMenu then applies the same rule.
        if (_menu != null  &&  _menu.findItem(R.id.edit) != null)
            _menu.findItem(R.id.edit).setVisible(count != 0);
    }


    /**
     * One CBDupeSetBean is built per suggestion from its contact list. On the first load no
     * DupesAdapter is attached yet, so nothing is notified and finishLoad creates the adapter
     * afterwards.
     */
    private void processDupes() {
        if (dupes == null) return;
        dupeSets.clear();
        for (CBDupeSuggestionBean dupe : dupes) {
            dupeSets.add(CBData.getInstance().getDupeSet(dupe.contactList));
        }
        if (list.getAdapter() instanceof DupesAdapter)
            ((DupesAdapter)list.getAdapter()).notifyDataSetChanged();
    }


    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.duplicates_suggested_menu, menu);
        _menu = menu;
        // This applies the same rule finishLoad uses, for when the menu is created after the data
        // loads.
        menu.findItem(R.id.edit).setVisible(count != 0);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                // The break keeps home from falling into the edit case.
                break;
            case R.id.edit:
                Intent intent = new Intent(getActivity(), DuplicatesSuggestedEditActivity.class);
                intent.putExtra("DUPES", new GsonBuilder().disableHtmlEscaping().create().toJson(dupes));
                startActivityForResult(intent, DUPE_EDIT_REQUEST);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void setFilterTitle(String title) {
        // Filter slot 0 belongs to this list; the auto-merged list uses slot 1.
        if (getActivity() != null  &&  getActivity() instanceof DuplicatesActivity)
            ((DuplicatesActivity)getActivity()).setFilterOption(0, title);
    }


    private void getDupeSuggestions() {
        dupes = CBDataManager.INSTANCE.getDuplicates();
        // count comes from a second getDuplicates call, not from dupes.
        count = CBDataManager.INSTANCE.getDuplicates().size();
        processDupes();
        finishLoad();
    }


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DUPE_SUGGESTION_REQUEST:
            case DUPE_EDIT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The loading view shows during the reload, and finishLoad hides it again.
                    noDupes.setVisibility(View.INVISIBLE);
                    loading.setVisibility(View.VISIBLE);
                    getDupeSuggestions();
                }
        }
    }


    @Override public void onDestroy() {
        // The menu reference is dropped so finishLoad stops using a menu from a destroyed
        // fragment.
        _menu = null;
        super.onDestroy();
    }












    /**
     * Rows come from dupeSets; each row shows the first contact's name, all names joined, the
     * group size and avatars for the first two contacts.
     */
    public class DupesAdapter extends ArrayAdapter<CBDupeSetBean> {


        public DupesAdapter(Context context) {
            super(context, 0, dupeSets);
        }


        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            CBDupeSetBean dupe = dupeSets.get(position);
            // A set with fewer than two contacts always gets a fresh row that is returned
            // unfilled, because the binding below reads contacts 0 and 1. Any other set reuses
            // convertView's holder.
            if (convertView == null  ||  dupe.contacts.size() < 2) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.row_dupe_suggestion, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.title.setTypeface(CBFont.TYPEFACE.museoSans500());
                holder.subtitle = (TextView)convertView.findViewById(R.id.subtitle);
                holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans300());
                holder.badgeText = (TextView)convertView.findViewById(R.id.suggestion_badge_text);
                holder.badgeText.setTypeface(CBFont.TYPEFACE.museoSans500());
                holder.avatarOneInitials = (TextView)convertView.findViewById(R.id.avatarOneText);
                holder.avatarOneInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
                holder.avatarTwoInitials = (TextView)convertView.findViewById(R.id.avatarTwoText);
                holder.avatarTwoInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
                holder.photoOne = (ImageView)convertView.findViewById(R.id.photoOne);
                holder.photoTwo = (ImageView)convertView.findViewById(R.id.photoTwo);
                convertView.setTag(holder);
                if (dupe.contacts.size() < 2) return convertView;
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The separator line is hidden only on the first row.
            convertView.findViewById(R.id.line).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.title.setText(dupe.contacts.get(0).name);
            String substring = "";
            // The names are joined with ", ", so "Ann", "Ann Lee" and "A. Lee" give "Ann, Ann Lee,
            // A. Lee" and a badge of 3.
            for (CBDupeContactBean contact : dupe.contacts) { substring += (substring.isEmpty() ? "" : ", ") + contact.name; }
            holder.subtitle.setText(substring);
            holder.badgeText.setText(String.valueOf(dupe.contacts.size()));
            holder.avatarOneInitials.setText(dupe.contacts.get(0).initials);
            holder.avatarTwoInitials.setText(dupe.contacts.get(1).initials);
            Activity activity = getActivity();

            // A photo loads as a 34dp circle. Otherwise any pending load is cancelled and the
            // image cleared, so a recycled row cannot show a photo from another group.
            if (!CBUtil.isEmpty(dupe.contacts.get(0).photoURI)) {
                Picasso.get().load(dupe.contacts.get(0).photoURI)
                        .resize(CBUtil.convertDpToPixels(34, activity), CBUtil.convertDpToPixels(34, activity))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photoOne);
            } else {
                Picasso.get().cancelRequest(holder.photoOne);
                holder.photoOne.setImageDrawable(null);
            }
            if (!CBUtil.isEmpty(dupe.contacts.get(1).photoURI)) {
                Picasso.get().load(dupe.contacts.get(1).photoURI)
                        .resize(CBUtil.convertDpToPixels(34, activity), CBUtil.convertDpToPixels(34, activity))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photoTwo);
            } else {
                Picasso.get().cancelRequest(holder.photoTwo);
                holder.photoTwo.setImageDrawable(null);
            }

            return convertView;
        }





        /**
         * Holds the row's views, found once when the row is inflated and reused through the view
         * tag.
         */
        private class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView badgeText;
            TextView avatarOneInitials;
            TextView avatarTwoInitials;
            ImageView photoOne;
            ImageView photoTwo;
        }
    }




}
