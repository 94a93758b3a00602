/*
 * Collects a group name and a label color, checks them, then either creates the group at once or
 * passes name and color on to ContactSelectionActivity. Direct creation happens when the screen
 * was opened from AddToGroupActivity or as a copy (a "copyName" extra prefills the name with a "
 * Copy" suffix and preselects "copyColor"); both read contact ids from the "ids" extra. Creation
 * chains GroupManager.createGroup into addContactsToGroup, shows a blocking progress dialog
 * meanwhile, and finishes with title, count and groupId as the result. When selection is
 * delegated, onActivityResult relays the selection screen's outcome straight to this screen's
 * caller.
 */
package com.fenratix.circleback.contactListing.groups;

import android.app.ProgressDialog;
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
import com.fenratix.circleback.contactListing.groups.creation.GroupManager;
import com.fenratix.circleback.contactListing.groups.creation.OnGroupUpdated;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.ActivityCreateGroupBinding;
import com.fenratix.circleback.databinding.ItemColorListBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends AppCompatActivity {
    /**
     * Request code used to launch ContactSelectionActivity; onActivityResult recognises it to
     * forward that screen's result.
     */
    public static final int REQUEST_CODE_GROUP_CREATION = 12;
    private ActivityCreateGroupBinding mBinding;
    private ProgressDialog progressDialog;
    /**
     * Empty means no color chosen yet, which makes save show a toast; it is set by a swatch tap or
     * by the copy extra.
     */
    private String selectedColor = "";
    /**
     * Only used to build the prefilled copy name; save reads the edit field, not this value.
     */
    private String selectedName = "";
    /**
     * True when launched from AddToGroupActivity; together with isCopy it decides whether save
     * creates the group here or delegates contact selection.
     */
    private boolean fromAddToGroup;
    private boolean isCopy;

    /**
     * Palette from R.array.colors; each entry must be accepted by Color.parseColor or building the
     * swatches throws.
     */
    private ArrayList<String> allColors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_create_group);

        mBinding.groupName.setTypeface(CBFont.TYPEFACE.museoSans500());

        mBinding.save.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.edit.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtSelect.setTypeface(CBFont.TYPEFACE.museoSans500());

        String[] colors = getResources().getStringArray(R.array.colors);
        Collections.addAll(allColors, colors);
        fromAddToGroup = getIntent().getBooleanExtra("fromAddToGroup", false);

        if (getIntent().hasExtra("copyName")) {
            isCopy = true;

            selectedName = getIntent().getStringExtra("copyName");
            selectedColor = getIntent().getStringExtra("copyColor");
            // Swatches are drawn with the copied color already marked, so save can pass without a
            // new tap.
            setupColors(selectedColor);
            selectedName += " Copy";
            mBinding.edit.setText(selectedName);
        } else {
            setupColors("");
        }


        mBinding.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        mBinding.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty name, no color, a name GroupManager rejects, then six
                // reserved default-group names; the first failing check shows its toast and
                // nothing is saved. The reserved-name checks trim and ignore case, so " Favorites
                // " matches, while GroupManager receives the untrimmed text.
                if (mBinding.edit.getText().toString().isEmpty()) {
                    Toast.makeText(CreateGroupActivity.this, "Please Enter Group Name", Toast.LENGTH_SHORT).show();
                } else if (selectedColor.isEmpty()) {
                    Toast.makeText(CreateGroupActivity.this, "Please Select a label color.", Toast.LENGTH_SHORT).show();
                } else if (!GroupManager.INSTANCE.isGroupValid(mBinding.edit.getText().toString())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.scannedCards).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.favorites).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.archive).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.emailCaptures).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.my_contacts).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else if (mBinding.edit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.allContacts).toLowerCase())) {
                    Toast.makeText(CreateGroupActivity.this, "Group with this name already exist.", Toast.LENGTH_SHORT).show();
                } else {

                    // Both direct-creation branches rely on the "ids" extra, which createGroup
                    // reads from the launching intent.
                    if (fromAddToGroup) {
                        createGroup(mBinding.edit.getText().toString(), selectedColor);

                    } else if (isCopy) {
                        createGroup(mBinding.edit.getText().toString(), selectedColor);
                    } else {
                        // New standalone group: contacts are picked on the next screen, which gets
                        // name and color; this screen waits in onActivityResult for its answer.
                        Intent intent = new Intent(CreateGroupActivity.this, ContactSelectionActivity.class);
                        intent.putExtra("groupName", mBinding.edit.getText().toString());
                        intent.putExtra("groupColor", selectedColor);
                        startActivityForResult(intent, REQUEST_CODE_GROUP_CREATION);
                    }

                }
            }
        });


    }

    /**
     * Rebuilds every swatch on each call: the one matching selected, ignoring case, gets the
     * selected background tinted by a color filter, and the rest get the plain background whose
     * GradientDrawable fill is set directly. An empty selected marks none.
     */
    private void setupColors(String selected) {
        mBinding.colors.removeAllViews();

        for (int i = 0; i < allColors.size(); i++) {
            final String color = allColors.get(i);
            ItemColorListBinding itemColorListBinding =
                    DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.item_color_list, mBinding.colors, false);
            if (color.equalsIgnoreCase(selected)) {
                itemColorListBinding.colorView.setImageResource(R.drawable.bg_group_color_selected);
                itemColorListBinding.colorView.setColorFilter(Color.parseColor(color));
            } else {
                itemColorListBinding.colorView.setImageResource(R.drawable.bg_group_color);
                ((GradientDrawable) itemColorListBinding.colorView.getDrawable()).setColor(Color.parseColor(color));
            }
            itemColorListBinding.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Store the choice, then redraw so only the tapped swatch shows as selected.
                    selectedColor = color;
                    setupColors(color);
                }
            });

            mBinding.colors.addView(itemColorListBinding.getRoot());
        }
    }

    /**
     * Two steps: create the group, then add the contacts to the id it returns. A failure at either
     * step hides the dialog and toasts but leaves the screen open so the user can save again.
     * Offline at creation records the members locally through CBData before finishing; offline
     * during the add step finishes without that local call.
     */
    private void createGroup(final String name, String color) {
        showProgress("Creating group " + name);
        final List<String> selectedContacts = new ArrayList<>();
        // Copied into a final list so the nested callbacks can read it after this method returns.
        selectedContacts.addAll((ArrayList<String>) getIntent().getSerializableExtra("ids"));

        GroupManager.INSTANCE.createGroup(name, color, new OnGroupUpdated() {
            @Override
            public void onSuccess(String groupId) {
                GroupManager.INSTANCE.addContactsToGroup(groupId, selectedContacts, new OnGroupUpdated() {
                    @Override
                    public void onSuccess(String groupId) {

                        JSONObject jsonObject = new JSONObject();

                        // Opened from AddToGroupActivity this logs a "contact action" event;
                        // otherwise, which here means copy mode, it logs a "Group Action" of type
                        // create.
                        if (fromAddToGroup) {
                            try {
                                jsonObject.put("type", "add to group");
                                jsonObject.put("view", "list select");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CBAnalytics.getInstance().addMixpanelWithParam("contact action", jsonObject);
                        } else {
                            try {
                                jsonObject.put("type", "create");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            CBAnalytics.getInstance().addMixpanelWithParam("Group Action", jsonObject);
                        }

                        hideProgress();

                        Intent intent = new Intent();
                        intent.putExtra("title", name);
                        // The count is the number of ids sent, not a count read back from the
                        // server; 4 ids give "4".
                        intent.putExtra("count", String.valueOf(selectedContacts.size()));
                        intent.putExtra("groupId", groupId);
                        setResult(RESULT_OK, intent);

                        finish();
                    }

                    @Override
                    public void onFailed(String message) {
                        hideProgress();
                        Toast.makeText(CreateGroupActivity.this, message, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onOffline(String groupId) {
                        hideProgress();
                        Intent intent = new Intent();
                        intent.putExtra("title", name);
                        intent.putExtra("count", String.valueOf(selectedContacts.size()));
                        intent.putExtra("groupId", groupId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                hideProgress();
                Toast.makeText(CreateGroupActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOffline(String groupId) {
                CBData.getInstance().addContactsByGroupId(groupId, selectedContacts);

                hideProgress();
                Intent intent = new Intent();
                intent.putExtra("title", name);
                intent.putExtra("count", String.valueOf(selectedContacts.size()));
                intent.putExtra("groupId", groupId);
                setResult(RESULT_OK, intent);

                finish();

            }
        });
    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while a request is running;
     * the message uses the Museo 300 font.
     */
    public void showProgress(String string) {
        progressDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(string), true, false);
    }

    /**
     * Works when no dialog is showing and clears the reference, so the failure and offline paths
     * can all call it.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Forwards the result code and data unchanged and closes, so a cancel or success from the
     * selection screen reaches whoever opened this one; request code 13 is forwarded the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GROUP_CREATION || requestCode == 13) {
            setResult(resultCode, data);
            finish();
        }
    }
}
