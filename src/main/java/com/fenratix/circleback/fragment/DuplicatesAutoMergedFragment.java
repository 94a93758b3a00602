/*
 * Lists the contacts that were merged automatically, as a cursor-backed list where rows flagged as
 * unmergeable open an unmerge screen. onCreateView looks up the views. onActivityCreated queries
 * the auto-merged rows, attaches the adapter and click handler, and then calls finishLoad.
 * finishLoad switches between the list and the empty panel and passes the count to the hosting
 * DuplicatesActivity as a title. A RESULT_OK from the unmerge screen requeries, swaps the cursor
 * and runs finishLoad again. The count field is shared by finishLoad and setFilterTitle, so it
 * must be refreshed from the new cursor before either of them runs.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenratix.circleback.DuplicateAutoMergedActivity;
import com.fenratix.circleback.DuplicatesActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class DuplicatesAutoMergedFragment extends Fragment {


    /**
     * Request code matched in onActivityResult to tell the unmerge screen's result apart.
     */
    private static final int DUPE_AUTOMERGED_REQUEST = 6;
    /**
     * Row count of the current cursor, or 0 when the query returned null; it drives the empty
     * state and the title.
     */
    private int count;

    private Cursor cursor;
    private ListView list;
    private DupesAdapter adapter;
    private View loading;
    private View noDupes;
    private TextView centerText;
    private TextView centerTextNone;
    private Button dashboardButton;


    public DuplicatesAutoMergedFragment() { }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_duplicates_automerged, null);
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
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override public void onDestroyView() {
        // changeCursor(null) closes the adapter's current cursor, so it does not outlive the view;
        // the field is then cleared so no closed cursor is kept.
        if (adapter != null)
            adapter.changeCursor(null);
        cursor = null;
        super.onDestroyView();
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        JSONObject param = new JSONObject();

        centerText.setTypeface(CBFont.TYPEFACE.museoSans300());
        centerTextNone.setTypeface(CBFont.TYPEFACE.museoSans500());
        dashboardButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getActivity().finish();
            }
        });

        // The query may return null; count then becomes 0 and the adapter starts with no cursor.
        cursor = CBData.getInstance().getAutoMergedContacts();
        count = cursor == null ? 0 : cursor.getCount();

        // Flags of 0 register no content observer, so the list changes only when onActivityResult
        // swaps in a new cursor.
        adapter = new DupesAdapter(getActivity(), cursor, 0);
        list.setAdapter(adapter);
        // An unmergeable row opens its unmerge preview; the result reloads the list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor row = (Cursor)adapter.getItem(position);
                // Rows whose unmergeable column is anything other than 1 ignore the tap.
                if (row.getInt(row.getColumnIndex(CBData.CONTACTS_IS_UNMERGEABLE)) == 1) {
                    Intent intent = new Intent(getActivity(), DuplicateAutoMergedActivity.class);
                    // The unmerge screen gets the row's CB id column, read as a string.
                    intent.putExtra(DuplicateAutoMergedActivity.KEY_CIRCLEBACK_ID, row.getString(row.getColumnIndex(CBData.CONTACTS_CB_ID)));
                    startActivityForResult(intent, DUPE_AUTOMERGED_REQUEST);
                }
            }
        });

        finishLoad();
    }


    /**
     * The loading view is hidden in both branches; with count 0 the empty panel, its message and
     * the dashboard button become visible. The title is set last, so the count must already be up
     * to date.
     */
    private void finishLoad() {

        if (count > 0) {
            noDupes.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.INVISIBLE);
        } else {
            noDupes.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            centerTextNone.setText(R.string.dupes_no_automerged);
            dashboardButton.setVisibility(View.VISIBLE);
        }

        setFilterTitle();
    }


    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.duplicates_automerged_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so control reaches super, which returns its default result.
                getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void setFilterTitle() {
        // For example, count 1 gives "1 Auto-Merged Duplicate", while 0 or 3 gives "0 Auto-Merged
        // Duplicates" or "3 Auto-Merged Duplicates".
        String title = count + " Auto-Merged Duplicate" + (count == 1 ? "" : "s");
        CBAnalytics.getInstance().setSuperProperties("dupes-automerged", String.valueOf(count));
        // The title is set only when hosted by DuplicatesActivity; filter slot 1 belongs to this
        // list and slot 0 to the suggested list.
        if (getActivity() != null  &&  getActivity() instanceof DuplicatesActivity)
            ((DuplicatesActivity)getActivity()).setFilterOption(1, title);
    }


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case DUPE_AUTOMERGED_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // changeCursor closes the previous cursor. count is recomputed before
                    // finishLoad so the empty state and the title match the new rows.
                    cursor = CBData.getInstance().getAutoMergedContacts();
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    count = cursor == null ? 0 : cursor.getCount();
                    finishLoad();
                }
                break;
        }
    }






    /**
     * newView inflates a row and caches its views in a ViewHolder tag; bindView fills that holder
     * from the cursor's current row, so every field must be set on every bind to clear values left
     * by a recycled row.
     */
    public class DupesAdapter extends CursorAdapter {

        private final LayoutInflater cursorInflater;


        public DupesAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);

            cursorInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            // masterID is used only in the fallback below that looks up the stored contact's first
            // email.
            int masterID = cursor.getInt(cursor.getColumnIndex("_id"));
            final String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            final String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            final String organization = cursor.getString(cursor.getColumnIndex("organization"));
            // Null names become "", so the emptiness checks below treat null and whitespace-only
            // names alike.
            final String trimmedFirstName = firstName == null ? "" : firstName.trim();
            final String trimmedLastName = lastName == null ? "" : lastName.trim();

            // NAME
            if (trimmedFirstName.isEmpty()  &&  trimmedLastName.isEmpty()) {
                // With no names, the title is the bold organization; otherwise it is the first
                // email of the stored contact; otherwise it is blank. The subtitle is always blank
                // here.
                if (!CBUtil.isEmpty(organization))
                    holder.textViewTitle.setText(CBFont.getMuseo700Font(organization));
                else {
                    CBContactBean bean = CBData.getContact(CBData.getInstance().getContactID(masterID));
                    if (bean != null  &&  bean.emails != null) {
                        if (bean.emails.size() > 0)
                            holder.textViewTitle.setText(bean.emails.get(0).value);
                        else
                            holder.textViewTitle.setText("");
                    } else
                        holder.textViewTitle.setText("");
                }
                holder.subtitle.setText("");
            } else if (!trimmedFirstName.isEmpty()  &&  !trimmedLastName.isEmpty()) {
                // With both names, sort order 0 bolds the first name and 1 bolds the last. For
                // example, "Ann" and "Lee" with order 1 show "Ann Lee" with only "Lee" bold; any
                // other order bolds neither.
                holder.textViewTitle.setText(TextUtils.concat(CBPreferences.getContactSortOrder() == 0 ? CBFont.getMuseo700Font(trimmedFirstName) : trimmedFirstName, " ", CBPreferences.getContactSortOrder() == 1 ? CBFont.getMuseo700Font(trimmedLastName) : trimmedLastName));
                holder.subtitle.setText(organization);
            } else {
                // Exactly one name is non-empty, so the concatenation is that name alone, shown in
                // bold.
                holder.textViewTitle.setText(CBFont.getMuseo700Font(trimmedFirstName + trimmedLastName));
                holder.subtitle.setText(organization);
            }

            // AVATAR
            String initials = "";
            // Initials come from the trimmed names: "ann" and "lee" give "AL", only "lee" gives
            // "L", and no names give "".
            if (!CBUtil.isEmpty(trimmedFirstName))
                initials += trimmedFirstName.substring(0,1).toUpperCase();
            if (!CBUtil.isEmpty(trimmedLastName))
                initials += trimmedLastName.substring(0,1).toUpperCase();
            holder.avatarInitials.setText(initials);

            String photoURI = cursor.getString(cursor.getColumnIndex("photoUrl"));
            // A photo loads as a 44dp circle. Otherwise any pending load is cancelled so a
            // recycled row cannot receive an earlier contact's photo. With no initials the company
            // graphic is shown; otherwise the image is cleared so the initials show.
            if (photoURI != null  &&  !photoURI.isEmpty()) {
                Picasso.get().load(photoURI)
                        .resize(CBUtil.convertDpToPixels(44, context), CBUtil.convertDpToPixels(44, context))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photoView);
            } else {
                if (initials.isEmpty()) {
                    Picasso.get().cancelRequest(holder.photoView);
                    holder.photoView.setImageResource(R.drawable.graphic_company);
                } else {
                    Picasso.get().cancelRequest(holder.photoView);
                    holder.photoView.setImageDrawable(null);
                }
            }

            // A row with an empty subtitle moves its title down 10dp. The reset to 0 keeps a
            // recycled row from keeping that offset.
            if (holder.subtitle.getText().length() == 0)
                holder.textViewTitle.setTranslationY(CBUtil.convertDpToPixels(10, context));
            else
                holder.textViewTitle.setTranslationY(0);

            // The separator line is hidden only on the first row.
            holder.line.setVisibility(cursor.getPosition() == 0 ? View.INVISIBLE : View.VISIBLE);
        }


        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            RelativeLayout view = (RelativeLayout)cursorInflater.inflate(R.layout.row_duplicates_automerged_list, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.textViewTitle = (TextView)view.findViewById(R.id.title);
            holder.subtitle = (TextView)view.findViewById(R.id.subtitle);
            holder.avatarInitials = (TextView)view.findViewById(R.id.avatar_text);
            holder.photoView = (ImageView)view.findViewById(R.id.photo);
            holder.line = view.findViewById(R.id.line);
            holder.lock = view.findViewById(R.id.lock_icon);

            // The row layout holds views this list does not use; removing them here means bindView
            // never sees them.
            view.removeView(view.findViewById(R.id.header));
            view.removeView(view.findViewById(R.id.selected));
            view.removeView(view.findViewById(R.id.suggestion));
            view.removeView(view.findViewById(R.id.suggestion_badge));
            view.removeView(view.findViewById(R.id.suggestion_badge_text));

            holder.textViewTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
            holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
            holder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());

            view.setTag(holder);
            return view;
        }






        /**
         * Holds the row's views, found once in newView and read back through the view tag in
         * bindView.
         */
        private class ViewHolder {
            TextView textViewTitle;
            TextView subtitle;
            TextView avatarInitials;
            ImageView photoView;
            View line;
            View lock;
        }
    }







}
