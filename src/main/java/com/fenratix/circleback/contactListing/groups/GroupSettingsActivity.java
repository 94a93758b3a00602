/*
 * Shows and edits the settings of one contact group, looked up in CBData by the "groupId" intent
 * extra, and closes as soon as that lookup fails. onCreate sets which controls appear from the
 * group's isShared flag, draws the color palette, and wires each button. Save, delete and leave
 * each open a progress dialog, call GroupManager with an OnGroupUpdated callback, and in every
 * callback close that dialog, set a result and finish. The progressDialog field carries the dialog
 * from showProgress to hideProgress. onActivityResult passes the duplicate screen's result back to
 * this screen's caller, and rebuilds the sharing pages after members are added.
 */
package com.fenratix.circleback.contactListing.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.bean.groups.MetaInformation;
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.contactListing.groups.share.AddMemberActivity;
import com.fenratix.circleback.contactListing.groups.share.SharePagerAdapter;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.ActivityGroupSettingsBinding;
import com.fenratix.circleback.databinding.ItemColorListBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingsActivity extends AppCompatActivity {

    public static final int REQUEST_CODE_GROUP_EDIT = 13;
    private ActivityGroupSettingsBinding mBinding;
    /**
     * Starts as "" and is set only when the group has a meta entry. For a group named "Work" with
     * no meta entry, pressing save without edits compares "Work" with "", so an update is still
     * sent.
     */
    private String previousName = "";
    /**
     * Both colors stay null unless the group has a meta entry, and a null selectedColor makes save
     * skip the color check.
     */
    private String previousColor;
    private String selectedColor;

    /**
     * Palette filled from R.array.colors in onCreate; setupColors draws one swatch per entry, in
     * array order.
     */
    private ArrayList<String> allColors = new ArrayList<>();
    /**
     * Holds the dialog opened by showProgress until hideProgress dismisses it; null when none is
     * showing.
     */
    private ProgressDialog progressDialog;
    private GroupBean groupBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_group_settings);

        // Final so the duplicate and add-member listeners below can capture it.
        final String groupId = getIntent().getStringExtra("groupId");
        groupBean = CBData.getInstance().getGroupById(groupId);
        // Returning here keeps the rest of onCreate, which reads groupBean fields throughout, from
        // running on a missing group.
        if (groupBean == null) {
            finish();
            return;
        }

        JSONObject jObject = new JSONObject();

        try {
            jObject.put("type", "settings");
            jObject.put("view", "list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Records that the settings screen was opened, before any user action.
        CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jObject);

        // For shared groups the name field cannot be edited and leave is the only group action
        // shown; swatch clicks are also ignored further down.
        if (groupBean.isShared) {
            mBinding.save.setVisibility(View.GONE);
            mBinding.addMember.setVisibility(View.GONE);
            mBinding.deleteGroup.setVisibility(View.GONE);
            mBinding.duplicateGroup.setVisibility(View.GONE);
            mBinding.leaveGroup.setVisibility(View.VISIBLE);
            mBinding.addMember.setVisibility(View.GONE);
            mBinding.edit.setEnabled(false);
            mBinding.edit.setFocusable(false);
            mBinding.edit.setClickable(false);
        } else {
            mBinding.save.setVisibility(View.VISIBLE);
            mBinding.addMember.setVisibility(View.VISIBLE);
            mBinding.deleteGroup.setVisibility(View.VISIBLE);
            mBinding.duplicateGroup.setVisibility(View.VISIBLE);
            mBinding.leaveGroup.setVisibility(View.GONE);
            mBinding.edit.setEnabled(true);
            mBinding.edit.setFocusable(true);
            mBinding.edit.setClickable(true);
        }


        String[] colorArray = getResources().getStringArray(R.array.colors);
        Collections.addAll(allColors, colorArray);
        String color = "";
        if (groupBean != null) {
            mBinding.edit.setText(groupBean.name);
            // Only the first meta entry is read for the color. With no entry, no swatches are
            // drawn and the label keeps its default drawable.
            if (!groupBean.metaInformation.isEmpty()) {
                color = CBUtil.getColorByGroupInfo(groupBean.metaInformation.get(0));
                previousColor = color;
                selectedColor = color;
                previousName = groupBean.name;
                setupColors(color);

                // The cast needs the label's drawable to be a GradientDrawable, and
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                GradientDrawable shape = (GradientDrawable) mBinding.label.getDrawable();
                shape.setColor(Color.parseColor(color));
            }
        }


        mBinding.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBinding.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean shouldUpdate = false;
                // The comparison ignores case, so renaming "work" to "Work" is not treated as a
                // change and sends no update.
                if (!mBinding.edit.getText().toString().equalsIgnoreCase(previousName)) {
                    shouldUpdate = true;
                    groupBean.name = mBinding.edit.getText().toString();
                }
                // The whole metaInformation list is replaced with one entry built from the chosen
                // color, so any other entries are dropped.
                if (selectedColor != null && !selectedColor.equalsIgnoreCase(previousColor)) {
                    shouldUpdate = true;
                    MetaInformation information = CBUtil.getGroupColorInfo(selectedColor);
                    groupBean.metaInformation.clear();
                    groupBean.metaInformation.add(information);

                }
                if (shouldUpdate) {
                    showProgress("Updating group " + groupBean.name);
                    // The bean has already been changed in place. Offline and success both return
                    // RESULT_OK, while failure returns RESULT_CANCELED.
                    GroupManager.INSTANCE.updateGroup(groupBean, new OnGroupUpdated() {
                        @Override
                        public void onOffline(String groupId) {
                            hideProgress();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onSuccess(String groupId) {

                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("type", "edit");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jObject);

                            hideProgress();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailed(String groupId) {
                            hideProgress();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });

                } else {
                    // Nothing differs from the loaded values, so the screen closes without calling
                    // GroupManager.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }

            }
        });

        mBinding.deleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteGroup();
            }
        });

        mBinding.leaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveGroup();
            }
        });


        mBinding.duplicateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Gathers the contact ids of the group's members, which go to CreateGroupActivity
                // as the "ids" extra.
                ArrayList<String> cbData = new ArrayList<>();
                java.util.List<CBContactBean> values = GroupManager.INSTANCE.getContacts(groupId);
                for (CBContactBean bean : values) {
                    cbData.add(bean.contactId);
                }

                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("type", "duplicate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jObject);

                // Opened with request code 12; onActivityResult then forwards whatever that screen
                // returns and closes this one.
                Intent intent = new Intent(GroupSettingsActivity.this, CreateGroupActivity.class);
                intent.putExtra("copyName", groupBean.name);
                // This reads metaInformation.get(0) when the group has a meta entry, and passes no
                // color ("") otherwise.
                intent.putExtra("copyColor", groupBean.metaInformation.isEmpty() ? ""
                        : CBUtil.getColorByGroupInfo(groupBean.metaInformation.get(0)));
                intent.putExtra("ids", cbData);
                startActivityForResult(intent, 12);

            }
        });


        // Runs after the visibility setup so the pager is built with the group's shared state.
        setShareAdapter();


        mBinding.addMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adding members needs the network, so when offline only a toast is shown and
                // nothing is launched.
                if (CBUtil.isNetworkAvailable()) {
                    Intent intent = new Intent(GroupSettingsActivity.this, AddMemberActivity.class);
                    intent.putExtra("groupId", groupId);
                    startActivityForResult(intent, 123);
                } else {
                    Toast.makeText(GroupSettingsActivity.this, "Group sharing is only available over the internet. Connect to a network and try again.",
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    /**
     * Builds the sharing tabs from a new SharePagerAdapter and links the tab strip to the pager.
     * NUM_ITEMS is static, so setting it affects every adapter created later in the process, and
     * this method only ever sets it to 1, never raises it.
     */
    private void setShareAdapter() {
        // Shared groups only show a single page
        if (groupBean.isShared) {
            SharePagerAdapter.NUM_ITEMS = 1;
        }
        // Runs again after members are added (request 123 returning RESULT_OK), so the pages are
        // rebuilt for the current members.
        SharePagerAdapter adapterViewPager = new SharePagerAdapter(getSupportFragmentManager(), groupBean.groupId, groupBean.isShared);
        mBinding.viewPager.setAdapter(adapterViewPager);
        mBinding.tabs.setupWithViewPager(mBinding.viewPager);
    }

    /**
     * Rebuilds the whole palette row with selColor marked. A tap on a swatch stores its color in
     * selectedColor and calls this method again. For a palette of three colors, tapping the second
     * removes all three views and adds three new ones with the second shown as selected.
     */
    private void setupColors(String selColor) {
        // Without clearing first, each redraw after a tap would add a second copy of every swatch.
        mBinding.colors.removeAllViews();
        for (int i = 0; i < allColors.size(); i++) {

            final String color = allColors.get(i);

            final ItemColorListBinding binding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.item_color_list, mBinding.colors, false);

            // Case-insensitive, so "#FF0000" from the group info matches "#ff0000" in the palette.
            if (color.equalsIgnoreCase(selColor)) {
                // The selected drawable is tinted with a color filter, while the others set the
                // GradientDrawable fill directly.
                binding.colorView.setImageResource(R.drawable.bg_group_color_selected);
                binding.colorView.setColorFilter(Color.parseColor(color));
            } else {
                binding.colorView.setImageResource(R.drawable.bg_group_color);
                GradientDrawable shape = (GradientDrawable) binding.colorView.getDrawable();
                shape.setColor(Color.parseColor(color));
            }
            binding.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on a shared group's palette change nothing, matching the disabled name
                    // field.
                    if (!groupBean.isShared) {
                        selectedColor = color;
                        setupColors(color);
                    }
                }
            });

            mBinding.colors.addView(binding.getRoot());
        }
    }

    /**
     * Asks for confirmation and deletes only on the positive button. Offline and success both
     * remove the group from CBData and return RESULT_OK. Failure leaves the local copy in place
     * and returns RESULT_CANCELED.
     */
    private void deleteGroup() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        showProgress("Deleting group " + groupBean.name);
                        GroupManager.INSTANCE.deleteGroup(groupBean.groupId, new OnGroupUpdated() {
                            @Override
                            public void onOffline(String groupId) {
                                // The local record is removed even without a server reply, so the
                                // caller sees the group gone at once.
                                CBData.getInstance().deleteGroup(groupId);
                                hideProgress();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onSuccess(String groupId) {

                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put("type", "remove");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jObject);


                                // Runs after the analytics event so the event is logged before the
                                // local record is removed.
                                CBData.getInstance().deleteGroup(groupId);
                                hideProgress();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailed(String groupId) {
                                hideProgress();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });

                        break;

                    // Cancel does nothing more than let the dialog close, and the screen stays
                    // open.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(CBFont.getMuseo300Font(getString(R.string.delete_message_group)))
                .setTitle(CBFont.getMuseo300Font(getString(R.string.delete_title_group)))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.delete), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).show();


    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while the request runs; each
     * call replaces the stored reference.
     */
    private void showProgress(String message) {
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(message), true, false);

    }

    /**
     * The null check makes this do nothing when no dialog is showing, and clearing the field stops
     * a later call from dismissing the same dialog twice.
     */
    private void hideProgress() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 is the duplicate screen. Its result code is not checked, and RESULT_OK with
        // its data is always passed on before closing.
        if (requestCode == 12) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 123) {

            // A cancelled add-member screen leaves the current pages as they are.
            if (resultCode == RESULT_OK) {
                setShareAdapter();
            }

        }
    }

    /**
     * Same flow as deleteGroup, but it calls GroupManager.leaveGroup and logs the same "remove"
     * analytics type. On offline or success it first removes the group's shared contacts, then the
     * group, from CBData.
     */
    private void leaveGroup() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        showProgress("Leaving group " + groupBean.name);
                        GroupManager.INSTANCE.leaveGroup(groupBean.groupId, new OnGroupUpdated() {
                            @Override
                            public void onOffline(String groupId) {
                                // Contacts are removed before the group record, in the same order
                                // as in onSuccess.
                                CBData.getInstance().deleteSharedGroupContacts(groupId);
                                CBData.getInstance().deleteGroup(groupId);
                                hideProgress();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onSuccess(String groupId) {

                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put("type", "remove");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jObject);
                                CBData.getInstance().deleteSharedGroupContacts(groupId);
                                CBData.getInstance().deleteGroup(groupId);
                                hideProgress();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailed(String groupId) {
                                // On failure nothing is removed locally, and the caller receives
                                // RESULT_CANCELED.
                                hideProgress();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(CBFont.getMuseo300Font(getString(R.string.leave_group_message)))
                .setTitle(CBFont.getMuseo300Font(getString(R.string.leave_group)))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.leave), dialogClickListener)
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), dialogClickListener).show();


    }

}
