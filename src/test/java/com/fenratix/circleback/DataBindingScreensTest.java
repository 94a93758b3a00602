package com.fenratix.circleback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.bean.CBTokenBean;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.bean.groups.MetaInformation;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.contactListing.groups.AddToGroupActivity;
import com.fenratix.circleback.contactListing.groups.ContactSelectionActivity;
import com.fenratix.circleback.contactListing.groups.CreateGroupActivity;
import com.fenratix.circleback.contactListing.groups.GroupSettingsActivity;
import com.fenratix.circleback.contactListing.groups.share.AddMemberActivity;
import com.fenratix.circleback.contactListing.groups.share.GroupInvitationsActivity;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.ActivityAddMemberBinding;
import com.fenratix.circleback.databinding.ActivityAddToGroupBinding;
import com.fenratix.circleback.databinding.ActivityContactSelectionBinding;
import com.fenratix.circleback.databinding.ActivityCreateGroupBinding;
import com.fenratix.circleback.databinding.ActivityGroupInvitationsBinding;
import com.fenratix.circleback.databinding.ActivityGroupSettingsBinding;
import com.fenratix.circleback.databinding.ActivityMyContactsBinding;
import com.fenratix.circleback.databinding.ActivityMyGroupBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The generated-style binding classes against their layouts: every data-binding layout inflates
 * through DataBindingUtil with each view its binding names, and each data-binding screen opens
 * with its binding.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBindingScreensTest {

    private static final int[] LAYOUTS = {
            R.layout.activity_add_member, R.layout.activity_add_to_group, R.layout.activity_contact_selection,
            R.layout.activity_create_group, R.layout.activity_group_invitations, R.layout.activity_group_settings,
            R.layout.activity_my_contacts, R.layout.activity_my_group, R.layout.dialog_add_member_layout,
            R.layout.fragment_drawer, R.layout.fragment_group_share, R.layout.fragment_invite,
            R.layout.fragment_my_group, R.layout.fragment_share, R.layout.item_color_list,
            R.layout.item_contact_selction_layout, R.layout.item_contact_selection_head_layout,
            R.layout.item_drawer_layout, R.layout.item_invitation_layout, R.layout.item_my_group,
            R.layout.item_my_group_header, R.layout.item_recipient_layout, R.layout.item_share_layout,
    };

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.backend();
    }

    @Test
    public void everyBindingLayoutInflatesWithTheViewsItsBindingNames() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Compat);
        ViewGroup parent = new FrameLayout(context);
        for (int layout : LAYOUTS) {
            String name = context.getResources().getResourceEntryName(layout);
            ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), layout, parent, false);
            assertNotNull(name, binding);
            for (Field field : binding.getClass().getSuperclass().getDeclaredFields()) {
                if (View.class.isAssignableFrom(field.getType()) || ViewDataBinding.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    assertNotNull(name + "." + field.getName(), field.get(binding));
                }
            }
        }
    }

    @Test
    public void dataBindingScreensOpenWithTheirBindings() {
        CBTokenBean token = new CBTokenBean();
        token.value = "t";
        CBAccountManager.loginSuccess(token, "jane@example.com", "secret1");
        GroupBean group = new GroupBean();
        group.groupId = "g1";
        group.name = "Friends";
        group.type = "user";
        MetaInformation color = new MetaInformation();
        color.key = "color";
        color.value = context().getResources().getStringArray(R.array.colors)[0];
        group.metaInformation.add(color);
        CBData.getInstance().addGroup(group);
        ArrayList<String> ids = new ArrayList<>(List.of("c1"));

        open(MyContactsActivity.class, intent(MyContactsActivity.class), ActivityMyContactsBinding.class);
        open(MyGroupActivity.class, intent(MyGroupActivity.class), ActivityMyGroupBinding.class);
        open(CreateGroupActivity.class, intent(CreateGroupActivity.class).putExtra("ids", ids), ActivityCreateGroupBinding.class);
        open(AddToGroupActivity.class, intent(AddToGroupActivity.class).putExtra("ids", ids), ActivityAddToGroupBinding.class);
        open(ContactSelectionActivity.class, intent(ContactSelectionActivity.class), ActivityContactSelectionBinding.class);
        open(GroupSettingsActivity.class, intent(GroupSettingsActivity.class).putExtra("groupId", "g1"), ActivityGroupSettingsBinding.class);
        open(AddMemberActivity.class, intent(AddMemberActivity.class).putExtra("groupId", "g1"), ActivityAddMemberBinding.class);
        open(GroupInvitationsActivity.class, intent(GroupInvitationsActivity.class), ActivityGroupInvitationsBinding.class);
    }

    private static void open(Class<? extends Activity> screen, Intent intent, Class<? extends ViewDataBinding> expected) {
        Activity activity = TestApp.start(screen, intent);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewDataBinding binding = DataBindingUtil.getBinding(root);
        assertTrue(screen.getSimpleName() + " has " + binding, expected.isInstance(binding));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(context(), screen);
    }
}
