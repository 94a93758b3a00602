/*
 * Shows one suggested set of duplicate contacts as a checkable list and lets the user either
 * ignore the whole set or merge the checked contacts into one. onCreate reads the group id and
 * contact ids from the launching intent, loads the set, marks every entry checked and binds
 * DupeAdapter, whose check toggles keep isCheckedList and count in step. The merge action builds a
 * confirm panel in showConfirm, where the user picks a name, photo and job from the checked
 * entries. mergeContact sends those choices as a ManualMergeModel and, on success, may show a
 * rating prompt before opening the merged contact and finishing. The selection fields,
 * isCheckedList and count are shared by all of these and are rebuilt whenever a viewed contact
 * returns RESULT_OK.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenratix.circleback.bean.CBDupeContactBean;
import com.fenratix.circleback.bean.CBDupeSetBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.data.CBDataMergeManager;
import com.fenratix.circleback.data.ManualMergeModel;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.widgets.CBTwinButtonBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list screen whose list is the duplicate set, obtained through getListView; the confirm panel
 * overlays that list and is slid in and out by animation instead of opening a new screen.
 */
public class DuplicateSuggestedActivity extends CBListActivity {

    private TextView duplicateSuggestedTitle;
    private TextView confirmMergeButton;
    private View confirmMergeButtonBg;
    private View listContainer;
    private CBTwinButtonBar buttonBar;
    private View confirmLayout;
    /**
     * True from the moment showConfirm makes the panel visible until hideConfirm's animation ends;
     * onKeyDown uses it to turn Back into closing the panel.
     */
    private boolean isConfirmVisible;

    /**
     * Duplicate group id from the intent; it is passed to ignoreDuplicates and sent as the merge
     * model's groupId.
     */
    private String dupid;
    /**
     * Contact ids from the intent, kept so the same set can be reloaded in onActivityResult.
     */
    private ArrayList<String> contactIds;
    /**
     * The loaded set; the order of its contacts list defines every index used by isCheckedList,
     * the adapter positions and the selected fields.
     */
    private CBDupeSetBean contacts;

    /**
     * selectedJob, selectedName and selectedPhoto hold an index into contacts.contacts, or -1 when
     * nothing is picked; each has an is*Selected flag because a section can be satisfied without
     * an index (nothing to choose, or the No photo choice).
     */
    private int selectedJob;
    private boolean isJobSelected;
    private int selectedName;
    private boolean isNameSelected;
    private int selectedPhoto;
    private boolean isPhotoSelected;

    /**
     * One flag per entry in contacts.contacts, true when that contact takes part in the merge; the
     * confirm panel only offers values taken from checked entries.
     */
    private boolean[] isCheckedList;
    private ProgressDialog progressDialog;
    /**
     * Number of checked entries; the merge action is clickable only when it exceeds 1, and the
     * value is shown in the merging progress message.
     */
    private int count;

    /**
     * Wires the button bar and the confirm button first, then loads the set; with a missing dupid,
     * fewer than two ids or no set found, it returns early and leaves the list unbound with
     * isCheckedList null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_suggested);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.duplicates));
            actionBar.setSubtitle(CBFont.forActionBarSubtitle(R.string.suggested));
        }

        confirmLayout = findViewById(R.id.duplicateMergeConfirmLayout);

        // Button two opens the confirm panel; button one ignores the whole group.
        buttonBar = (CBTwinButtonBar) findViewById(R.id.duplicateMergeButtonLayout);
        buttonBar.setButtonTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirm();
            }
        });

        buttonBar.setButtonOneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore needs the network; when it is available, the screen logs the action,
                // calls ignoreDuplicates, reports RESULT_OK and finishes right away.
                if (CBUtil.isNetworkAvailable()) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "ignore");
                        obj.put("view", "contact detail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("Dupes Suggested Action", obj);
                    ArrayList<String> dupidlist = new ArrayList<>();
                    // ignoreDuplicates takes a list, so the single group id is wrapped in one.
                    dupidlist.add(dupid);
                    CBDataManager.INSTANCE.ignoreDuplicates(dupidlist);

                    setResult(RESULT_OK);

                    finish();
                } else {
                    Toast.makeText(DuplicateSuggestedActivity.this, "Ignore is only available over the network", Toast.LENGTH_SHORT).show();
                }
            }
        });

        duplicateSuggestedTitle = (TextView) findViewById(R.id.duplicateSuggestedTitle);
        duplicateSuggestedTitle.setTypeface(CBFont.TYPEFACE.museoSans300Italic());

        listContainer = findViewById(R.id.list_container);

        confirmMergeButton = (TextView) confirmLayout.findViewById(R.id.duplicateConfirmButtonMerge);
        confirmMergeButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        confirmMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the merge choice, then mergeContact reads the selections made in the
                // confirm panel; without a network only a toast is shown and the panel stays open.
                if (CBUtil.isNetworkAvailable()) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "merge");
                        obj.put("view", "contact detail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CBAnalytics.getInstance().addMixpanelWithParam("dupes suggested action", obj);
                    mergeContact ();
                } else {
                    Toast.makeText(DuplicateSuggestedActivity.this, "Merge is only available over the network", Toast.LENGTH_SHORT).show();
                }

            }
        });

        confirmMergeButtonBg = confirmLayout.findViewById(R.id.duplicateConfirmButtonMergeBg);

        Intent intent = getIntent();
        dupid = intent.getStringExtra("dupid");
        contactIds = intent.getStringArrayListExtra("contacts");

        // Needs a group id and at least two contact ids; otherwise the screen stays without an
        // adapter.
        if (CBUtil.isEmpty(dupid) || contactIds == null || contactIds.size() < 2) {
            return;
        }

        // getDupeSet may return null, in which case the screen is also left unbound.
        contacts = CBData.getInstance().getDupeSet(contactIds);

        if (contacts == null) return;

        // Every entry starts checked, so count starts at the set size and merging all of them is
        // the default.
        isCheckedList = new boolean[contacts.contacts.size()];
        for (int i = 0; i < isCheckedList.length; i++) {
            isCheckedList[i] = true; // default all to true
        }

        ListView listView = getListView();
        // The divider is removed because each row draws its own line, hidden for position 0 in
        // getView.
        listView.setDivider(null);
        listView.setAdapter(new DupeAdapter(this));
        // Tapping a row opens that contact's detail with its menu hidden; request code 2 is
        // matched in onActivityResult to reload the set when that screen returns RESULT_OK.
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", "view");
                    obj.put("state", "pass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("Dupes Suggested Action", obj);

                Intent intent = new Intent(DuplicateSuggestedActivity.this, ContactDetailActivity.class);
                intent.putExtra("CONTACT_ID", DuplicateSuggestedActivity.this.contacts.contacts.get(position).id);
                intent.putExtra("HIDE_MENU", true);

                startActivityForResult(intent, 2);
            }
        });
        // count mirrors the number of true flags; with two contacts it is 2, so
        // updateMergeActionText makes the merge action clickable.
        count = contacts.contacts.size();
        updateMergeActionText();
    }

    /**
     * Rebuilds the panel on every opening, then slides it in. Up to three sections are appended to
     * scrollContent in order: photo (only if a checked entry has a photo URI), primary name
     * (always), and job (only if a checked entry has a title or organization). rowIndex tracks the
     * next child of scrollContent, so each inflated row is fetched with getChildAt, since inflate
     * with a parent returns the parent rather than the new row.
     */
    private void showConfirm() {
        final ViewGroup scrollContent = (ViewGroup) confirmLayout.findViewById(R.id.scroll_content);
        // Clearing first keeps rowIndex aligned with child positions when the panel is opened
        // again.
        scrollContent.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Names already shown, so several checked contacts with the same name produce one row,
        // tagged with the first such contact's index.
        ArrayList<String> foundNames = new ArrayList<>();

        // Reset selections
        selectedJob = -1;
        // Every opening starts with nothing picked; sections with a single choice or no choice are
        // satisfied automatically further down.
        selectedName = -1;
        selectedPhoto = -1;
        isNameSelected = false;
        isJobSelected = false;
        isPhotoSelected = false;

        ViewGroup row;
        int rowIndex = 0;

        // Stops at the first checked contact with a photo URI; photos of unchecked contacts are
        // ignored.
        boolean hasPhotoToShow = false;
        int i = 0;
        for (CBDupeContactBean dupeContactBean : contacts.contacts) {
            if (!CBUtil.isEmpty(dupeContactBean.photoURI) && isCheckedList[i]) {
                hasPhotoToShow = true;
                break;
            }
            i++;
        }

        if (hasPhotoToShow) {
            // The photo section adds two rows to scrollContent, a title and a horizontal
            // container; photos go into the container with their own counter, index.
            inflater.inflate(R.layout.row_dupe_confirm_title, scrollContent);
            row = (ViewGroup) scrollContent.getChildAt(rowIndex);
            rowIndex++;

            TextView title = (TextView) row.findViewById(R.id.duplicateConfirmRowTitleText);
            title.setTypeface(CBFont.TYPEFACE.museoSans500Italic());
            title.setText(R.string.dup_row_select_photo);

            inflater.inflate(R.layout.row_dupe_confirm_photos, scrollContent);
            row = (ViewGroup) scrollContent.getChildAt(rowIndex);
            rowIndex++;

            final ViewGroup photosScrollContent = (ViewGroup) row.findViewById(R.id.dupePhotosScrollContent);
            title.setTypeface(CBFont.TYPEFACE.museoSans500Italic());
            title.setText(R.string.dup_row_select_photo);

            ImageView avatar;
            ImageView selected;
            TextView noPhoto;

            int index = 0;
            ViewGroup lastPhotoView = null;
            i = 0;
            // Second pass over all contacts: i follows the position in contacts.contacts while
            // index counts only photos added, so the tag stores the contact position and
            // getChildAt uses index.
            for (CBDupeContactBean dupeContactBean : contacts.contacts) {
                if (!CBUtil.isEmpty(dupeContactBean.photoURI) && isCheckedList[i]) {
                    inflater.inflate(R.layout.row_dupe_confirm_photo, photosScrollContent);
                    final ViewGroup photoView = (ViewGroup) photosScrollContent.getChildAt(index);
                    avatar = (ImageView) photoView.findViewById(R.id.photo);
                    Picasso.get().load(dupeContactBean.photoURI)
                            .resize(CBUtil.convertDpToPixels(44, this), CBUtil.convertDpToPixels(44, this))
                            .centerCrop()
                            .transform(new CBCircleTransform())
                            .into(avatar);
                    selected = (ImageView) photoView.findViewById(R.id.selected);
                    photoView.setTag(Integer.valueOf(i));
                    // Tapping a marked photo clears it; tapping another clears every mark in the
                    // container and marks this one, so at most one photo is marked.
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View rowPhotos) {
                            final View selected = photoView.findViewById(R.id.selected);
                            if (selected.getVisibility() == View.VISIBLE) {
                                resetConfirmPhotos(photosScrollContent);
                                selectedPhoto = -1;
                                isPhotoSelected = false;
                            } else {
                                resetConfirmPhotos(photosScrollContent);
                                selected.setVisibility(View.VISIBLE);
                                selectedPhoto = (Integer) photoView.getTag();
                                isPhotoSelected = true;
                            }
                            refreshConfirmButton();
                        }
                    });
                    selected.setVisibility(View.INVISIBLE);
                    lastPhotoView = photoView;
                    index++;
                }
                i++;
            }

            // Add "No photo" choice
            inflater.inflate(R.layout.row_dupe_confirm_photo, photosScrollContent);
            // The No photo choice sits at index, one past the last photo; its tag holds i, which
            // equals the number of contacts after the loop, but its click handler never reads that
            // tag.
            final ViewGroup photoView = (ViewGroup) photosScrollContent.getChildAt(index);
            avatar = (ImageView) photoView.findViewById(R.id.avatar);
            avatar.setImageDrawable(getResources().getDrawable(R.drawable.drawable_circle_gray));
            noPhoto = (TextView) photoView.findViewById(R.id.noPhoto);
            noPhoto.setVisibility(View.VISIBLE);
            noPhoto.setTypeface(CBFont.TYPEFACE.museoSans300());
            selected = (ImageView) photoView.findViewById(R.id.selected);
            photoView.setTag(Integer.valueOf(i));
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rowPhotos) {
                    final View selected = photoView.findViewById(R.id.selected);
                    if (selected.getVisibility() == View.VISIBLE) {
                        resetConfirmPhotos(photosScrollContent);
                        isPhotoSelected = false;
                    } else {
                        resetConfirmPhotos(photosScrollContent);
                        selected.setVisibility(View.VISIBLE);
                        isPhotoSelected = true;
                    }
                    // Either way selectedPhoto is -1, so choosing No photo leaves the merge model
                    // without a photoId while still satisfying the photo section.
                    selectedPhoto = -1;
                    refreshConfirmButton();
                }
            });
            selected.setVisibility(View.INVISIBLE);

            // Auto select if only one photo is available
            if (index + 1 == 2) {
                // index counts real photos, so index + 1 counts choices including No photo; one
                // photo gives 1 + 1 == 2 and that photo is preselected, while two photos give 3
                // and the user must choose.
                lastPhotoView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                selectedPhoto = (Integer) lastPhotoView.getTag();
                isPhotoSelected = true;
            }
        } else {
            // With no photos to choose, the photo section counts as satisfied and selectedPhoto
            // stays -1.
            isPhotoSelected = true;
        }

        // The name section always appears and is the only one that must end with an index picked.
        inflater.inflate(R.layout.row_dupe_confirm_title, scrollContent);
        row = (ViewGroup) scrollContent.getChildAt(rowIndex);
        rowIndex++;

        TextView title = (TextView) row.findViewById(R.id.duplicateConfirmRowTitleText);
        title.setTypeface(CBFont.TYPEFACE.museoSans500Italic());
        title.setText(R.string.dup_row_select_primary);

        int index = 0;
        ViewGroup lastAdded = null;
        // firstNameRow is the child index of the first name row; a divider is inflated before
        // every later name row, and it also advances rowIndex so getChildAt still lands on the
        // name row.
        final int firstNameRow = rowIndex;
        i = 0;
        for (CBDupeContactBean dupeContactBean : contacts.contacts) {
            // Duplicate names are skipped: checked contacts named A, A, B give two rows tagged 0
            // and 2, so a name always maps to the first contact carrying it.
            if (isCheckedList[i] && !foundNames.contains(dupeContactBean.name)) {
                if (rowIndex != firstNameRow) { // Check if we should add a divider
                    inflater.inflate(R.layout.row_duplicates_divider, scrollContent);
                    rowIndex++;
                }

                inflater.inflate(R.layout.row_dupe_confirm_name, scrollContent);
                row = (ViewGroup) scrollContent.getChildAt(rowIndex);
                // A click resets every name row in scrollContent, found by the row id, before
                // marking this one, so exactly one name is checked.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View rowNames) {
                        resetConfirmNames(scrollContent);
                        ((TextView) rowNames.findViewById(R.id.duplicateConfirmRowTitleText)).setTypeface(CBFont.TYPEFACE.museoSans500());
                        rowNames.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);

                        selectedName = (Integer) rowNames.getTag();
                        isNameSelected = true;
                        refreshConfirmButton();
                    }
                });
                row.setTag(Integer.valueOf(i));

                title = (TextView) row.findViewById(R.id.duplicateConfirmRowTitleText);
                row.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
                title.setTypeface(CBFont.TYPEFACE.museoSans300());
                title.setText(dupeContactBean.name);

                index++;
                lastAdded = row;
                rowIndex++;
                foundNames.add(dupeContactBean.name);
            }
            i++;
        }

        // Auto select if only one possible selection
        if (index == 1) {
            ((TextView) lastAdded.findViewById(R.id.duplicateConfirmRowTitleText)).setTypeface(CBFont.TYPEFACE.museoSans500());
            lastAdded.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);

            // index is 1 when only one checked contact remains or all checked contacts share one
            // name; that name is preselected. With index 0, lastAdded stays null, isNameSelected
            // stays false and the merge button stays disabled.
            selectedName = (Integer) lastAdded.getTag();
            isNameSelected = true;
        }

        // hasPhotoToShow is reused here to mean that a checked contact has a title or
        // organization.
        hasPhotoToShow = false;
        i = 0;
        for (CBDupeContactBean dupeContactBean : contacts.contacts) {
            if (!CBUtil.isEmpty(dupeContactBean.organization) || !CBUtil.isEmpty(dupeContactBean.title)) {
                if (isCheckedList[i]) {
                    hasPhotoToShow = true;
                    break;
                }
            }
            i++;
        }

        if (hasPhotoToShow) {
            inflater.inflate(R.layout.row_dupe_confirm_title, scrollContent);
            row = (ViewGroup) scrollContent.getChildAt(rowIndex);
            rowIndex++;

            title = (TextView) row.findViewById(R.id.duplicateConfirmRowTitleText);
            title.setTypeface(CBFont.TYPEFACE.museoSans500Italic());
            title.setText(R.string.dup_row_select_job);

            index = 0;
            lastAdded = null;
            // Same divider scheme as the names; unlike names, job rows are not deduplicated, so
            // two contacts with equal title and organization each get a row.
            final int firstJobRow = rowIndex;
            i = 0;
            for (CBDupeContactBean dupeContactBean : contacts.contacts) {
                if (!CBUtil.isEmpty(dupeContactBean.organization) || !CBUtil.isEmpty(dupeContactBean.title)) {
                    if (isCheckedList[i]) {
                        if (rowIndex != firstJobRow) { // Check if we should add a divider
                            inflater.inflate(R.layout.row_duplicates_divider, scrollContent);
                            rowIndex++;
                        }

                        inflater.inflate(R.layout.row_dupe_confirm_job, scrollContent);
                        row = (ViewGroup) scrollContent.getChildAt(rowIndex);
                        rowIndex++;
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View rowJob) {
                                resetConfirmJobs(scrollContent);
                                ((TextView) rowJob.findViewById(R.id.duplicateConfirmRowTitleText)).setTypeface(CBFont.TYPEFACE.museoSans500());
                                rowJob.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);

                                selectedJob = (Integer) rowJob.getTag();
                                isJobSelected = true;
                                refreshConfirmButton();
                            }
                        });

                        title = (TextView) row.findViewById(R.id.duplicateConfirmRowTitleText);
                        title.setTypeface(CBFont.TYPEFACE.museoSans300());
                        row.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
                        // Shows title and organization on two lines when both exist, otherwise
                        // whichever one is present; a title of Engineer with no organization gives
                        // Engineer with no newline.
                        title.setText(((CBUtil.isEmpty(dupeContactBean.title) ? "" : dupeContactBean.title)
                                + (!CBUtil.isEmpty(dupeContactBean.organization) && !CBUtil.isEmpty(dupeContactBean.title) ? "\n" : "")
                                + (CBUtil.isEmpty(dupeContactBean.organization) ? "" : dupeContactBean.organization)));
                        row.setTag(Integer.valueOf(i));

                        index++;
                        lastAdded = row;
                    }
                }
                i++;
            }

            // Auto select if only one possible selection
            if (index == 1) {
                ((TextView) lastAdded.findViewById(R.id.duplicateConfirmRowTitleText)).setTypeface(CBFont.TYPEFACE.museoSans500());
                lastAdded.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);

                // With a single job row it is preselected, as with names.
                selectedJob = (Integer) lastAdded.getTag();
                isJobSelected = true;
            }
        } else {
            // No job data among checked contacts counts as satisfied; selectedJob stays -1, so
            // mergeContact sets no job fields.
            isJobSelected = true;
        }

        // Sets the merge button state once, after any automatic selections above.
        refreshConfirmButton();

        // height is the distance from the top of the layout to the bottom of the button bar; the
        // panel starts pushed down by that amount before it is shown.
        final int height = buttonBar.getTop() + buttonBar.getHeight();
        confirmLayout.setTranslationY(height);
        confirmLayout.setVisibility(View.VISIBLE);
        isConfirmVisible = true;

        // Over 250 ms factor goes from 0 to 1: the button bar moves up by height, the title and
        // list move up by an eighth of it while fading out, and the panel slides from height to 0;
        // a height of 800 px gives a 100 px rise for the title and list.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float factor = (float) valueAnimator.getAnimatedValue();
                buttonBar.setTranslationY(-height * factor);
                duplicateSuggestedTitle.setTranslationY(-height * factor * 0.125f);
                listContainer.setTranslationY(-height * factor * 0.125f);
                duplicateSuggestedTitle.setAlpha(1f - factor);
                listContainer.setAlpha(1f - factor);
                confirmLayout.setTranslationY(height * (1f - factor));
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                buttonBar.setTranslationY(-height);
                confirmLayout.setTranslationY(0);
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    /**
     * The merge button is enabled only when all three sections are satisfied; mergeContact reads
     * selectedName directly, and isNameSelected is what signals that it holds an index.
     */
    private void refreshConfirmButton() {
        if (isNameSelected && isJobSelected && isPhotoSelected) {
            confirmMergeButtonBg.setBackgroundColor(getResources().getColor(R.color.colorBottomButton));
            confirmMergeButton.setClickable(true);
        } else {
            confirmMergeButtonBg.setBackgroundColor(getResources().getColor(R.color.colorCCCCCC));
            confirmMergeButton.setClickable(false);
        }
    }

    /**
     * Clears the mark on every photo choice in the container, matched by the row id, which also
     * covers the No photo choice because it uses the same layout.
     */
    private void resetConfirmPhotos(ViewGroup photosScrollContent) {
        final int photosChildCount = photosScrollContent.getChildCount();
        for (int i = 0; i < photosChildCount; i++) {
            final View photoView = photosScrollContent.getChildAt(i);
            if (photoView.getId() == R.id.rowDupeConfirmPhoto) {
                photoView.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Walks only the direct children of scrollContent and resets those with the name-row id,
     * leaving title, divider, photo and job rows untouched.
     */
    private void resetConfirmNames(ViewGroup confirmListContent) {
        final int namesChildCount = confirmListContent.getChildCount();
        for (int i = 0; i < namesChildCount; i++) {
            final View nameView = confirmListContent.getChildAt(i);
            if (nameView.getId() == R.id.rowDupeConfirmName) {
                TextView title = (TextView) nameView.findViewById(R.id.duplicateConfirmRowTitleText);
                title.setTypeface(CBFont.TYPEFACE.museoSans300());
                nameView.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same walk as resetConfirmNames, but for rows with the job-row id.
     */
    private void resetConfirmJobs(ViewGroup confirmListContent) {
        final int jobsChildCount = confirmListContent.getChildCount();
        for (int i = 0; i < jobsChildCount; i++) {
            final View jobView = confirmListContent.getChildAt(i);
            if (jobView.getId() == R.id.rowDupeConfirmJob) {
                TextView title = (TextView) jobView.findViewById(R.id.duplicateConfirmRowTitleText);
                title.setTypeface(CBFont.TYPEFACE.museoSans300());
                jobView.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs the opening animation in reverse, from factor 1 to 0; at the end it restores every
     * translation and alpha exactly, clears isConfirmVisible and hides the panel. Selections are
     * left in place, but showConfirm resets them on the next opening.
     */
    private void hideConfirm() {
        final int height = buttonBar.getTop() + buttonBar.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float factor = (float) valueAnimator.getAnimatedValue();
                buttonBar.setTranslationY(-height * factor);
                duplicateSuggestedTitle.setTranslationY(-height * factor * 0.125f);
                listContainer.setTranslationY(-height * factor * 0.125f);
                duplicateSuggestedTitle.setAlpha(1f - factor);
                listContainer.setAlpha(1f - factor);
                confirmLayout.setTranslationY(height * (1f - factor));
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                buttonBar.setTranslationY(0);
                duplicateSuggestedTitle.setTranslationY(0);
                listContainer.setTranslationY(0);
                duplicateSuggestedTitle.setAlpha(1f);
                listContainer.setAlpha(1f);

                isConfirmVisible = false;
                confirmLayout.setVisibility(View.INVISIBLE);
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    /**
     * Merging needs at least two checked contacts; with one or none the merge action is disabled.
     */
    private void updateMergeActionText() {
        buttonBar.setButtonTwoClickable(count > 1);
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled; the reference is kept so
     * hideProgress can dismiss it.
     */
    public void showProgress() {
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.ignoring_message), true,
                false);
    }

    public void showMergeProgress() {
        // The message is formatted with the current count, so three checked contacts put "3" into
        // the merging string.
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(String.format(getString(R.string.merging_message), "" + count)), true,
                false);
    }

    /**
     * Dismisses only while the dialog is still showing and the activity is not finishing, and
     * always drops the reference, so a second call does nothing.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Builds the merge request from the checked contacts and the confirm choices and hands it to
     * CBDataMergeManager; the progress dialog stays up until the listener reports back. Only cbIds
     * of checked entries go into contactIds, the name always comes from selectedName, and the
     * photo and job fields are set only when their index is not -1.
     */
    private void mergeContact() {
        showMergeProgress();
        ManualMergeModel model = new ManualMergeModel();

        for (int i = 0; i < contacts.contacts.size(); i++) {
            if (isCheckedList[i]) {
                model.contactIds.add(contacts.contacts.get(i).cbId);
            }
        }

        model.firstName = contacts.contacts.get(selectedName).firstName;
        model.lastName = contacts.contacts.get(selectedName).lastName;

        if (selectedPhoto != -1) {
            model.photoId = contacts.contacts.get(selectedPhoto).photoID;
        }

        if (selectedJob != -1) {
            model.jobTitle = contacts.contacts.get(selectedJob).title;
            model.organization = contacts.contacts.get(selectedJob).organization;
        }

        model.groupId = dupid;

        // On success the returned contact id drives finishMerge; on failure a toast is shown and
        // the screen stays open with the panel, so the user can try again.
        CBDataMergeManager.getInstance().mergeContacts(model, new CBDataMergeManager.MergeListener() {
            @Override
            public void onMergeCompleted(String contactId) {
                hideProgress();
                finishMerge(contactId);
            }

            @Override
            public void onMergeFailed() {
                Toast.makeText(DuplicateSuggestedActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    private void finishMerge(String contactId) {
        // This follows the hideProgress call in onMergeCompleted; the second call finds the
        // reference already null.
        hideProgress();

        // Check to see if we should show a Rate this App alert dialog
        checkRateAlert(contactId);
    }

    /**
     * Shows the rating prompt when it is enabled and the stored end time is 0 or already past;
     * otherwise it goes straight on to the merged contact. After No thanks the end time lies three
     * days ahead, so merges before then skip the prompt.
     */
    private void checkRateAlert(String contactId) {
        if (CBPreferences.getShowRateDialog()) {
            // Check to see if we are right time to show dialog
            if (CBPreferences.getRateVisibleEndTime() == 0 ||
                    (CBPreferences.getRateVisibleEndTime() > 0 &&
                            CBPreferences.getRateVisibleEndTime() < System.currentTimeMillis())) {
                showRateAlert(contactId);
            } else {
                navigateToNextCard(contactId);
            }
        } else {
            navigateToNextCard(contactId);
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be pressed, and both continue
     * to navigateToNextCard.
     */
    private void showRateAlert(final String contactId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enjoying_app);
        builder.setMessage(getString(R.string.tap_on_rate_message));
        builder.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Prevent from showing this screen again
                CBPreferences.setShowRateDialog(false);

                dialog.dismiss();
                // navigateToNextCard starts the detail screen and finishes this one before the
                // store link is opened, so the store view is launched last.
                navigateToNextCard(contactId);
                redirectToRate();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show again after 3 days (259200000 ms)
                CBPreferences.setRateVisibleTime(System.currentTimeMillis() + 259200000);

                dialog.dismiss();
                navigateToNextCard(contactId);
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the merged contact's detail only when a local id above 0 is found for it; in every
     * case the screen reports RESULT_OK and finishes.
     */
    private void navigateToNextCard(String contactId) {
        if (CBData.getInstance().getContactLocalID(contactId) > 0) {
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra("CONTACT_ID", CBData.getInstance().getContactLocalID(contactId));

            startActivity(intent);
        }

        setResult(RESULT_OK);

        finish();
    }

    private void redirectToRate() {
        // Checks that some activity can handle the store link before starting it; otherwise a
        // toast is shown instead.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CBConfig.APP_STORE_URL));
        if (rateIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(rateIntent);
        } else {
            Toast.makeText(this, CBFont.getMuseo300Font(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the confirm panel is shown closes the panel instead of the screen; any other
        // key, or Back with the panel hidden, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isConfirmVisible) {
            hideConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a contact detail opened from the list returns RESULT_OK, the set is reloaded from
        // the same ids; if it no longer exists the screen closes with RESULT_OK, otherwise all
        // entries are checked again, count is reset and a new adapter is bound.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            CBDupeSetBean reloaded = CBData.getInstance().getDupeSet(contactIds);
            if (reloaded == null) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            contacts = reloaded;
            isCheckedList = new boolean[contacts.contacts.size()];
            for (int i = 0; i < isCheckedList.length; i++) {
                isCheckedList[i] = true; // default all to true
            }
            count = contacts.contacts.size();
            getListView().setAdapter(new DupeAdapter(this));
            updateMergeActionText();
        }
    }

    /**
     * Adapter over the contacts list that exists when it is built, so a new adapter is created
     * whenever contacts is replaced. Each row shows name, organization, initials and photo, and
     * its selected image doubles as the check toggle.
     */
    public class DupeAdapter extends ArrayAdapter<CBDupeContactBean> {

        DupeAdapter(Context context) {
            super(context, 0, contacts.contacts);
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ViewHolder holder;
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_duplicate_single, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                holder.title.setTypeface(CBFont.TYPEFACE.museoSans500());
                holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
                holder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans300());
                holder.avatarInitials = (TextView) rowView.findViewById(R.id.avatar_text);
                holder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
                holder.photo = (ImageView) rowView.findViewById(R.id.photo);
                holder.selected = (ImageView) rowView.findViewById(R.id.selected);
                // The listener is attached once per created row and reads the position from the
                // view's tag, which getView refreshes on every bind, so a recycled row toggles the
                // entry it currently shows.
                holder.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (view == null) return;
                        final int pos = (Integer) view.getTag();

                        ValueAnimator valueAnimator;
                        // Fades the check out or in over 250 ms and adjusts count before flipping
                        // the flag; unchecking one of three leaves count 2 and merging allowed,
                        // and unchecking one more leaves 1 and disables it.
                        if (isCheckedList[pos]) {
                            valueAnimator = ValueAnimator.ofFloat(1, 0);
                            count--;
                        } else {
                            valueAnimator = ValueAnimator.ofFloat(0, 1);
                            count++;
                        }

                        valueAnimator.setDuration(250);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                view.setAlpha((float) valueAnimator.getAnimatedValue());
                            }
                        });
                        valueAnimator.start();

                        isCheckedList[pos] = !isCheckedList[pos];

                        updateMergeActionText();
                    }
                });
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            rowView.findViewById(R.id.line).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

            // Guards the position against a replaced or shorter set before any bean is read.
            if (contacts == null || contacts.contacts == null || position < 0 || position >= contacts.contacts.size()) {
                return rowView;
            }

            CBDupeContactBean dupeContactBean = contacts.contacts.get(position);

            holder.title.setText(dupeContactBean.name);
            holder.subtitle.setText(dupeContactBean.organization);
            holder.avatarInitials.setText(dupeContactBean.initials);
            if (!CBUtil.isEmpty(dupeContactBean.photoURI)) {
                Picasso.get().load(dupeContactBean.photoURI)
                        .resize(CBUtil.convertDpToPixels(44, DuplicateSuggestedActivity.this), CBUtil.convertDpToPixels(44, DuplicateSuggestedActivity.this))
                        .centerCrop()
                        .transform(new CBCircleTransform())
                        .into(holder.photo);
            } else {
                // A row without a photo cancels any pending load into the recycled ImageView, so
                // an older request cannot fill it later.
                Picasso.get().cancelRequest(holder.photo);
                holder.photo.setImageDrawable(null);
            }

            if (holder.subtitle.getText().length() == 0) {
                // Without an organization the title is shifted down 10 dp into the space the empty
                // subtitle leaves.
                holder.title.setTranslationY(CBUtil.convertDpToPixels(10, DuplicateSuggestedActivity.this));
            } else {
                holder.title.setTranslationY(0);
            }

            holder.selected.setTag(Integer.valueOf(position));
            // The check image's alpha shows the state, 1 when checked and 0 when not, matching the
            // end values of the toggle animation.
            holder.selected.setAlpha(isCheckedList[position] ? 1 : 0);

            return rowView;
        }

        /**
         * Holds a row's child views so binding skips findViewById; it is stored as the row's tag.
         */
        private class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView avatarInitials;
            ImageView photo;
            ImageView selected;
        }
    }

}
