/*
 * Lists the user's non-default groups as tappable rows so that a set of contact ids passed in by
 * the caller can be put into one of them. Tapping a row logs an analytics event and returns that
 * group's title, member count and id to the caller with RESULT_OK. The create-group button instead
 * hands the same ids to CreateGroupActivity, flagged as coming from here, and closes this screen.
 * Groups fill a three-row main list first and overflow into a separate "more" container.
 */
package com.fenratix.circleback.contactListing.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.ItemType;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.contactListing.drawer.SettingsClicker;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.ActivityAddToGroupBinding;
import com.fenratix.circleback.databinding.ItemDrawerLayoutBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClicked so every inflated group row can send its tap back to this activity
 * through the row binding's clicker.
 */
public class AddToGroupActivity extends AppCompatActivity implements OnItemClicked<DrawerItemViewModel> {

    private ActivityAddToGroupBinding mBinding;
    /**
     * Contact ids from the caller; this screen only forwards them to CreateGroupActivity and never
     * returns them in its own result.
     */
    private ArrayList<String> contactIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_add_to_group);

        // Precondition: the launching intent must carry a serializable ArrayList<String> under
        // "ids".
        contactIds.addAll((ArrayList<String>) getIntent().getSerializableExtra("ids"));

        mBinding.txtGroup.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.cancel.setTypeface(CBFont.TYPEFACE.museoSans500());

        mBinding.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mBinding.createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddToGroupActivity.this, CreateGroupActivity.class);
                intent.putExtra("fromAddToGroup", true);
                intent.putExtra("ids", contactIds);
                startActivity(intent);
                // Closing here means backing out of group creation returns past this picker rather
                // than to it.
                finish();
            }
        });


        // Counts only non-default groups, so default groups never take one of the three visible
        // slots; with 5 custom groups, rows 1 to 3 go to groupsContainer and 4 to 5 go to
        // moreGroupsContainer.
        int i = 0;

        for (GroupBean groupBean : CBData.getInstance().getAllGroups()) {
            if (!groupBean.isDefault) {
                i += 1;
                DrawerItemViewModel groupViewModel = new DrawerItemViewModel();
                groupViewModel.title = groupBean.name;
                groupViewModel.groupId = groupBean.groupId;
                groupViewModel.itemType = ItemType.GROUP;
                groupViewModel.notOnDrawer = true;
                groupViewModel.count = String.valueOf(groupBean.contactCount);
                // Only the first meta-information entry sets the color; a group without entries
                // keeps the view model's default color.
                if (!groupBean.metaInformation.isEmpty()) {
                    groupViewModel.color = CBUtil.getColorByGroupInfo(groupBean.metaInformation.get(0));

                }
                // The first three groups are shown directly, the rest go under "more"
                addGroupView(i <= 3 ? mBinding.groupsContainer : mBinding.moreGroupsContainer, groupViewModel);

            }
        }
        // The "more" label is shown only when a fourth custom group exists, which is exactly when
        // moreGroupsContainer received rows.
        mBinding.txtMore.setVisibility(i <= 3 ? View.GONE : View.VISIBLE);

    }

    /**
     * Inflates a drawer-style row without attaching it, binds the model and this activity as
     * clicker, then adds the row manually; the settings icon is hidden and its clicker does
     * nothing because rows here only select.
     */
    private void addGroupView(LinearLayout container, DrawerItemViewModel groupViewModel) {
        ItemDrawerLayoutBinding itemLayoutBinding =
                DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.item_drawer_layout, container, false);

        itemLayoutBinding.settings.setVisibility(View.GONE);

        itemLayoutBinding.setModel(groupViewModel);
        itemLayoutBinding.setClicker(this);

        itemLayoutBinding.setSettingClicker(new SettingsClicker() {
            @Override
            public void onSettingsClicked(String id) {

            }
        });
        container.addView(itemLayoutBinding.getRoot());
    }

    /**
     * Logs a "contact action" event, then returns title, count (already a string) and groupId; the
     * caller must still hold its own contact ids to do the actual adding.
     */
    @Override
    public void onItemClicked(DrawerItemViewModel item) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "add to group");
            jsonObject.put("view", "list select");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is sent even if building the JSON threw, in which case it carries whatever
        // fields were set before the failure.
        CBAnalytics.getInstance().addMixpanelWithParam("contact action", jsonObject);

        Intent intent = new Intent();
        intent.putExtra("title", item.title);
        intent.putExtra("count", item.count);
        intent.putExtra("groupId", item.groupId);

        setResult(RESULT_OK, intent);

        finish();

    }
}
