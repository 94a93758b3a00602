/*
 * Connects this app's 23 layout resources to their data-binding classes and looks up binding names
 * and ids in both directions. A layout resource id is first turned into a small local number (1 to
 * 23) through INTERNAL_LAYOUT_ID_LOOKUP. getDataBinder switches on that number, checks that the
 * root view's tag is exactly the expected "layout/<name>_0" string, and then builds the matching
 * binding. getLayoutId goes the other way, from tag string to resource id, through
 * InnerLayoutIdLookup, and convertBrIdToString turns a numeric bindable-property id into its name
 * through InnerBrLookup. collectDependencies adds one more mapper from the base adapters library.
 * All tables are filled in static initializers, and the methods shown only read them.
 */
package com.fenratix.circleback;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenratix.circleback.databinding.ActivityAddMemberBindingImpl;
import com.fenratix.circleback.databinding.ActivityAddToGroupBindingImpl;
import com.fenratix.circleback.databinding.ActivityContactSelectionBindingImpl;
import com.fenratix.circleback.databinding.ActivityCreateGroupBindingImpl;
import com.fenratix.circleback.databinding.ActivityGroupInvitationsBindingImpl;
import com.fenratix.circleback.databinding.ActivityGroupSettingsBindingImpl;
import com.fenratix.circleback.databinding.ActivityMyContactsBindingImpl;
import com.fenratix.circleback.databinding.ActivityMyGroupBindingImpl;
import com.fenratix.circleback.databinding.DialogAddMemberLayoutBindingImpl;
import com.fenratix.circleback.databinding.FragmentDrawerBindingImpl;
import com.fenratix.circleback.databinding.FragmentGroupShareBindingImpl;
import com.fenratix.circleback.databinding.FragmentInviteBindingImpl;
import com.fenratix.circleback.databinding.FragmentMyGroupBindingImpl;
import com.fenratix.circleback.databinding.FragmentShareBindingImpl;
import com.fenratix.circleback.databinding.ItemColorListBindingImpl;
import com.fenratix.circleback.databinding.ItemContactSelctionLayoutBindingImpl;
import com.fenratix.circleback.databinding.ItemContactSelectionHeadLayoutBindingImpl;
import com.fenratix.circleback.databinding.ItemDrawerLayoutBindingImpl;
import com.fenratix.circleback.databinding.ItemInvitationLayoutBindingImpl;
import com.fenratix.circleback.databinding.ItemMyGroupBindingImpl;
import com.fenratix.circleback.databinding.ItemMyGroupHeaderBindingImpl;
import com.fenratix.circleback.databinding.ItemRecipientLayoutBindingImpl;
import com.fenratix.circleback.databinding.ItemShareLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each lookup that asks about a layout outside the 23 listed here returns null or 0 instead of
 * throwing, so another mapper can handle it.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local layout numbers run from 1 to 23 with no gaps and none is 0. SparseIntArray.get
   * returns 0 for a missing key, so getDataBinder can treat 0 as "not one of these layouts".
   */
  private static final int LAYOUT_ACTIVITYADDMEMBER = 1;

  private static final int LAYOUT_ACTIVITYADDTOGROUP = 2;

  private static final int LAYOUT_ACTIVITYCONTACTSELECTION = 3;

  private static final int LAYOUT_ACTIVITYCREATEGROUP = 4;

  private static final int LAYOUT_ACTIVITYGROUPINVITATIONS = 5;

  private static final int LAYOUT_ACTIVITYGROUPSETTINGS = 6;

  private static final int LAYOUT_ACTIVITYMYCONTACTS = 7;

  private static final int LAYOUT_ACTIVITYMYGROUP = 8;

  private static final int LAYOUT_DIALOGADDMEMBERLAYOUT = 9;

  private static final int LAYOUT_FRAGMENTDRAWER = 10;

  private static final int LAYOUT_FRAGMENTGROUPSHARE = 11;

  private static final int LAYOUT_FRAGMENTINVITE = 12;

  private static final int LAYOUT_FRAGMENTMYGROUP = 13;

  private static final int LAYOUT_FRAGMENTSHARE = 14;

  private static final int LAYOUT_ITEMCOLORLIST = 15;

  private static final int LAYOUT_ITEMCONTACTSELCTIONLAYOUT = 16;

  private static final int LAYOUT_ITEMCONTACTSELECTIONHEADLAYOUT = 17;

  private static final int LAYOUT_ITEMDRAWERLAYOUT = 18;

  private static final int LAYOUT_ITEMINVITATIONLAYOUT = 19;

  private static final int LAYOUT_ITEMMYGROUP = 20;

  private static final int LAYOUT_ITEMMYGROUPHEADER = 21;

  private static final int LAYOUT_ITEMRECIPIENTLAYOUT = 22;

  private static final int LAYOUT_ITEMSHARELAYOUT = 23;

  /**
   * The keys are R.layout resource ids, which are large and unrelated ints, and the values are the
   * LAYOUT_ numbers; the capacity of 23 equals the number of puts below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(23);

  static {
    // For getDataBinder to build a binding for a layout, that layout needs an entry here, a
    // LAYOUT_ constant, a switch case with the tag literal, and a matching tag key in
    // InnerLayoutIdLookup; without the entry here the method quietly returns null.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_add_member, LAYOUT_ACTIVITYADDMEMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_add_to_group, LAYOUT_ACTIVITYADDTOGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_contact_selection, LAYOUT_ACTIVITYCONTACTSELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_create_group, LAYOUT_ACTIVITYCREATEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_group_invitations, LAYOUT_ACTIVITYGROUPINVITATIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_group_settings, LAYOUT_ACTIVITYGROUPSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_my_contacts, LAYOUT_ACTIVITYMYCONTACTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.activity_my_group, LAYOUT_ACTIVITYMYGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.dialog_add_member_layout, LAYOUT_DIALOGADDMEMBERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.fragment_drawer, LAYOUT_FRAGMENTDRAWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.fragment_group_share, LAYOUT_FRAGMENTGROUPSHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.fragment_invite, LAYOUT_FRAGMENTINVITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.fragment_my_group, LAYOUT_FRAGMENTMYGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.fragment_share, LAYOUT_FRAGMENTSHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_color_list, LAYOUT_ITEMCOLORLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_contact_selction_layout, LAYOUT_ITEMCONTACTSELCTIONLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_contact_selection_head_layout, LAYOUT_ITEMCONTACTSELECTIONHEADLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_drawer_layout, LAYOUT_ITEMDRAWERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_invitation_layout, LAYOUT_ITEMINVITATIONLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_my_group, LAYOUT_ITEMMYGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_my_group_header, LAYOUT_ITEMMYGROUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_recipient_layout, LAYOUT_ITEMRECIPIENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenratix.circleback.R.layout.item_share_layout, LAYOUT_ITEMSHARELAYOUT);
  }

  /**
   * Builds the binding for a single root view. An unregistered layoutId gives null, a registered
   * one whose view has no tag gives RuntimeException, and a wrong tag gives
   * IllegalArgumentException. For example, R.layout.fragment_share maps to 14, and if the tag is
   * "layout/fragment_share_0" the result is a FragmentShareBindingImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id that is not in the table reads back as 0 here, which skips the whole block and
    // ends in the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is known to be one of these layouts, so views from
      // unrelated layouts are never rejected for lacking a tag.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a new binding or throws, so control leaves the switch only when
      // no case matches. The table never stores a value outside 1 to 23, so that does not happen.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYADDMEMBER: {
          // Calling equals on the literal means a tag that is not a String simply fails the
          // comparison and reaches the IllegalArgumentException rather than causing a
          // ClassCastException.
          if ("layout/activity_add_member_0".equals(tag)) {
            return new ActivityAddMemberBindingImpl(component, view);
          }
          // The message includes the tag that was received, so the mismatch can be told apart from
          // a missing tag, which was already reported as a RuntimeException above.
          throw new IllegalArgumentException("The tag for activity_add_member is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDTOGROUP: {
          if ("layout/activity_add_to_group_0".equals(tag)) {
            return new ActivityAddToGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_to_group is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTACTSELECTION: {
          if ("layout/activity_contact_selection_0".equals(tag)) {
            return new ActivityContactSelectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_contact_selection is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCREATEGROUP: {
          if ("layout/activity_create_group_0".equals(tag)) {
            return new ActivityCreateGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_create_group is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGROUPINVITATIONS: {
          if ("layout/activity_group_invitations_0".equals(tag)) {
            return new ActivityGroupInvitationsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_invitations is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGROUPSETTINGS: {
          if ("layout/activity_group_settings_0".equals(tag)) {
            return new ActivityGroupSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMYCONTACTS: {
          if ("layout/activity_my_contacts_0".equals(tag)) {
            return new ActivityMyContactsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_contacts is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMYGROUP: {
          if ("layout/activity_my_group_0".equals(tag)) {
            return new ActivityMyGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_group is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGADDMEMBERLAYOUT: {
          if ("layout/dialog_add_member_layout_0".equals(tag)) {
            return new DialogAddMemberLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_add_member_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDRAWER: {
          if ("layout/fragment_drawer_0".equals(tag)) {
            return new FragmentDrawerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGROUPSHARE: {
          if ("layout/fragment_group_share_0".equals(tag)) {
            return new FragmentGroupShareBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_group_share is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTINVITE: {
          if ("layout/fragment_invite_0".equals(tag)) {
            return new FragmentInviteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_invite is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMYGROUP: {
          if ("layout/fragment_my_group_0".equals(tag)) {
            return new FragmentMyGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_my_group is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSHARE: {
          if ("layout/fragment_share_0".equals(tag)) {
            return new FragmentShareBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_share is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCOLORLIST: {
          if ("layout/item_color_list_0".equals(tag)) {
            return new ItemColorListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_color_list is invalid. Received: " + tag);
        }
        // The tag literal and the resource name item_contact_selction_layout are spelled the same
        // way here as in the lookup tables, and the equals check compares them exactly.
        case  LAYOUT_ITEMCONTACTSELCTIONLAYOUT: {
          if ("layout/item_contact_selction_layout_0".equals(tag)) {
            return new ItemContactSelctionLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_selction_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONTACTSELECTIONHEADLAYOUT: {
          if ("layout/item_contact_selection_head_layout_0".equals(tag)) {
            return new ItemContactSelectionHeadLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_contact_selection_head_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDRAWERLAYOUT: {
          if ("layout/item_drawer_layout_0".equals(tag)) {
            return new ItemDrawerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_drawer_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMINVITATIONLAYOUT: {
          if ("layout/item_invitation_layout_0".equals(tag)) {
            return new ItemInvitationLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_invitation_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMYGROUP: {
          if ("layout/item_my_group_0".equals(tag)) {
            return new ItemMyGroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_my_group is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMYGROUPHEADER: {
          if ("layout/item_my_group_header_0".equals(tag)) {
            return new ItemMyGroupHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_my_group_header is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMRECIPIENTLAYOUT: {
          if ("layout/item_recipient_layout_0".equals(tag)) {
            return new ItemRecipientLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_recipient_layout is invalid. Received: " + tag);
        }
        // This is the last of the 23 cases; there is no default branch, so a LAYOUT_ value without
        // a case would fall through to return null.
        case  LAYOUT_ITEMSHARELAYOUT: {
          if ("layout/item_share_layout_0".equals(tag)) {
            return new ItemShareLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_share_layout is invalid. Received: " + tag);
        }
      }
    }
    // This is reached only for layout ids that are not in INTERNAL_LAYOUT_ID_LOOKUP.
    return null;
  }

  /**
   * Multi-root variant. A null or empty array returns null before any lookup. For a registered
   * layout only views[0] is checked for a tag, and even a tagged view ends in null, because no
   * case builds a binding from several roots.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is read, so views[1] onward are never inspected.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a root-view tag string back into its layout resource id. A null tag or a tag that is not
   * in the table gives 0. For example, "layout/item_my_group_0" gives R.layout.item_my_group.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reading sKeys here is the first use of InnerLayoutIdLookup, so its table is built on the
    // first call to this method rather than when the outer class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check before unboxing is needed because unboxing a missing Integer would throw
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the property name for a numeric id from 0 to 7, for example 4 gives "item" and 7 gives
   * "settingClicker". Any other id gives null, because SparseArray.get returns null for a missing
   * key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new one-element list on each call, containing a fresh base-adapters mapper; capacity
   * 1 matches that single add.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The class is written fully qualified because it has the same simple name as this class.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested holder class, so its table is built only on the first call to convertBrIdToString,
   * following the JVM rule that a class initializes on first use.
   */
  private static class InnerBrLookup {
    /**
     * The initial capacity of 8 equals the number of ids put below, from 0 through 7 with no gaps.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      // Id 0 is the only entry whose name begins with an underscore; the other names are plain
      // identifiers.
      sKeys.put(0, "_all");
      sKeys.put(1, "clicker");
      sKeys.put(2, "fragment");
      sKeys.put(3, "index");
      sKeys.put(4, "item");
      sKeys.put(5, "itemClickListener");
      sKeys.put(6, "model");
      sKeys.put(7, "settingClicker");
    }
  }

  /**
   * Holds the reverse of the getDataBinder tag checks. Each key is the same "layout/<name>_0"
   * literal that the switch compares against, and each value is the resource id that maps to that
   * case.
   */
  private static class InnerLayoutIdLookup {
    /**
     * A HashMap rounds an initial capacity of 23 up to 32 buckets, and with the default load
     * factor of 0.75 it resizes only past 24 entries, so these 23 puts never trigger a resize.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(23);

    static {
      // If a key here differs from the literal in getDataBinder, getLayoutId would still return a
      // resource id while getDataBinder would throw IllegalArgumentException for that same tag.
      sKeys.put("layout/activity_add_member_0", com.fenratix.circleback.R.layout.activity_add_member);
      sKeys.put("layout/activity_add_to_group_0", com.fenratix.circleback.R.layout.activity_add_to_group);
      sKeys.put("layout/activity_contact_selection_0", com.fenratix.circleback.R.layout.activity_contact_selection);
      sKeys.put("layout/activity_create_group_0", com.fenratix.circleback.R.layout.activity_create_group);
      sKeys.put("layout/activity_group_invitations_0", com.fenratix.circleback.R.layout.activity_group_invitations);
      sKeys.put("layout/activity_group_settings_0", com.fenratix.circleback.R.layout.activity_group_settings);
      sKeys.put("layout/activity_my_contacts_0", com.fenratix.circleback.R.layout.activity_my_contacts);
      sKeys.put("layout/activity_my_group_0", com.fenratix.circleback.R.layout.activity_my_group);
      sKeys.put("layout/dialog_add_member_layout_0", com.fenratix.circleback.R.layout.dialog_add_member_layout);
      sKeys.put("layout/fragment_drawer_0", com.fenratix.circleback.R.layout.fragment_drawer);
      sKeys.put("layout/fragment_group_share_0", com.fenratix.circleback.R.layout.fragment_group_share);
      sKeys.put("layout/fragment_invite_0", com.fenratix.circleback.R.layout.fragment_invite);
      sKeys.put("layout/fragment_my_group_0", com.fenratix.circleback.R.layout.fragment_my_group);
      sKeys.put("layout/fragment_share_0", com.fenratix.circleback.R.layout.fragment_share);
      sKeys.put("layout/item_color_list_0", com.fenratix.circleback.R.layout.item_color_list);
      sKeys.put("layout/item_contact_selction_layout_0", com.fenratix.circleback.R.layout.item_contact_selction_layout);
      sKeys.put("layout/item_contact_selection_head_layout_0", com.fenratix.circleback.R.layout.item_contact_selection_head_layout);
      sKeys.put("layout/item_drawer_layout_0", com.fenratix.circleback.R.layout.item_drawer_layout);
      sKeys.put("layout/item_invitation_layout_0", com.fenratix.circleback.R.layout.item_invitation_layout);
      sKeys.put("layout/item_my_group_0", com.fenratix.circleback.R.layout.item_my_group);
      sKeys.put("layout/item_my_group_header_0", com.fenratix.circleback.R.layout.item_my_group_header);
      sKeys.put("layout/item_recipient_layout_0", com.fenratix.circleback.R.layout.item_recipient_layout);
      sKeys.put("layout/item_share_layout_0", com.fenratix.circleback.R.layout.item_share_layout);
    }
  }
}
