/*
 * Shows the user's groups as a list and lets them open, share, search and create groups. Each
 * onResume calls buildOptions, which reads counts and groups from CBData and gives a fresh
 * MyGroupAdapter a list of header rows and group rows. onCreateOptionsMenu keeps the Menu in
 * _menu, so buildOptions and the search listeners can show or hide the search and add items;
 * buildOptions skips this while _menu is still null. Typed search text goes through this
 * fragment's query listener into the adapter's filter. A RESULT_OK return with data for request
 * 12, 13 or 1 rebuilds the list.
 */
package com.fenratix.circleback.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.fenratix.circleback.R;
import com.fenratix.circleback.adapters.MyGroupAdapter;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.bean.groups.GroupShareBean;
import com.fenratix.circleback.contactListing.MyContactsActivity;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.ItemType;
import com.fenratix.circleback.contactListing.groups.CreateGroupActivity;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.FragmentMyGroupBinding;
import com.fenratix.circleback.fragment.bottomsheet.GroupShareFragment;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.fenratix.circleback.viewholder.MyGroupViewHolder;

import java.util.ArrayList;

public class MyGroupFragment extends Fragment implements MyGroupViewHolder.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * The two fixed group rows, created again on every buildOptions call.
     */
    private DrawerItemViewModel myContacts, favorites;
    /**
     * Result of the last getAllGroups call. Its size, default groups included, decides whether the
     * search item is shown.
     */
    private ArrayList<GroupBean> groups;
    private MyGroupAdapter groupAdapter;
    private FragmentMyGroupBinding mBinding;
    private SearchView searchView;
    /**
     * Optional host callback. While it is null, the search focus listener does nothing.
     */
    private SearchClicker searchClick;
    /**
     * Menu saved in onCreateOptionsMenu. It stays null until then, which buildOptions checks
     * before touching it.
     */
    private Menu _menu;

    /**
     * Lets a host react when the search field gains focus (true) or loses it (false).
     */
    public interface SearchClicker {
        void onClicked(boolean flag);
    }

    public MyGroupFragment(){}

    public static MyGroupFragment newInstance() {
        return new MyGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_group, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every resume, so counts changed in screens opened from here show up on
        // return.
        buildOptions();
    }

    /**
     * Row order is: a header, My Contacts, Favorites, an optional second header, then each
     * non-default group in getAllGroups order. For example, groups [Favorites (default), Work,
     * Family] give six rows: header, My Contacts, Favorites, header, Work, Family.
     */
    public void buildOptions() {

        final ArrayList<DrawerItemViewModel> values = new ArrayList<>();
        DrawerItemViewModel item;

        item = new DrawerItemViewModel();
        item.title = getResources().getString(R.string.default_groups);
        item.itemType = null;

        values.add(item);
        myContacts = new DrawerItemViewModel();
        myContacts.title = requireContext().getResources().getString(R.string.my_contacts);
        myContacts.itemType = ItemType.MY_CONTACTS;
        myContacts.count = String.valueOf(CBData.getInstance().getMyContacts("").getCount());
        myContacts.isDefaultGroup = true;
        values.add(myContacts);

        favorites = new DrawerItemViewModel();
        favorites.title = requireContext().getResources().getString(R.string.favorites);
        favorites.itemType = ItemType.GROUP;
        // The count uses the favorite id from preferences. The row's groupId is only filled in
        // later, from the default group named favorites.
        favorites.count = String.valueOf(CBData.getInstance().getContactsByGroupId(CBPreferences.getGroupFavoriteId(), "").getCount());
        favorites.isDefaultGroup=true;
        values.add(favorites);

        groups = CBData.getInstance().getAllGroups();

        if (groups.size() > 0) {
            int personal = 0;
            for(GroupBean bean : groups){
                if(!bean.isDefault){
                    personal++;
                }
            }
            // The "groups you have created" header is added only when at least one non-default
            // group exists.
            if(personal > 0) {
                item = new DrawerItemViewModel();
                item.title = getResources().getString(R.string.groups_you_have_created);
                item.itemType = null;
                values.add(item);
            }

            for (GroupBean bean : groups) {
                if (!bean.isDefault) {
                    item = new DrawerItemViewModel();
                    item.title = bean.name;
                    item.groupId = bean.groupId;
                    item.itemType = ItemType.GROUP;
                    item.isShared = bean.isShared;
                    item.count = String.valueOf(bean.contactCount);
                    item.isDefaultGroup=bean.isDefault;
                    // Groups with no meta information keep the view model's default color.
                    if(!bean.metaInformation.isEmpty()){
                        item.color=CBUtil.getColorByGroupInfo(bean.metaInformation.get(0));
                    }
                    // Unshared groups are labelled admin. For shared groups, the member loop below
                    // sets the label.
                    if(!bean.isShared){
                        item.sharedBy = getResources().getString(R.string.admin);
                    }
                    ArrayList<GroupShareBean> groupShareBean = CBData.getInstance().getGroupMembers(bean.groupId);
                    // The loop runs only when a user is logged in and the group has members. Each
                    // member whose admin value is "1" overwrites sharedBy, so the last such member
                    // in the list decides the label. It reads admin when that email matches the
                    // login user, ignoring case, and "shared by: email" otherwise.
                    if(CBPreferences.getLoginUser()!=null && !groupShareBean.isEmpty()) {
                        for(int i=0;i<groupShareBean.size();i++){
                            if (groupShareBean.get(i).admin!=null && groupShareBean.get(i).admin.equalsIgnoreCase("1")){
                                if (CBPreferences.getLoginUser().equalsIgnoreCase(groupShareBean.get(i).email)) {
                                    item.sharedBy = getResources().getString(R.string.admin);
                                } else {
                                    item.sharedBy = getResources().getString(R.string.group_shared_by) + ": " + groupShareBean.get(i).email;
                                }
                            }
                        }
                    }

                    values.add(item);
                } else {
                    // Default groups get no row of their own. The one named favorites, in any
                    // case, passes its id to index 2, which is always the Favorites row because
                    // rows 0 to 2 are added first.
                    if (bean.name.equalsIgnoreCase("favorites")) {
                        ((DrawerItemViewModel) values.get(2)).groupId = bean.groupId;
                    }
                }
            }
        }
        // Each rebuild replaces the previous adapter with a new one.
        groupAdapter = new MyGroupAdapter(this);
        mBinding.defaultGroups.setAdapter(groupAdapter);
        groupAdapter.addAdapterItems(values);
        // Search is offered only when there are more than three groups.
        if(_menu!=null)
        _menu.findItem(R.id.search).setVisible((groups.size()>3)?true:false);
    }

    /**
     * Finds the search field and the magnifier inside the platform SearchView by looking up their
     * android resource names, then restyles them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.groups_menu, menu);
        _menu =menu;
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView mySearchText = searchView.findViewById(searchIconId);
        mySearchText.setTextColor(Color.WHITE);
        mySearchText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.colorCardPersonalBackground));
        mySearchText.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Losing focus collapses the search view. On each focus change, search visibility is set
        // again by the more-than-three rule and the host is told about the new focus state.
        searchView.setOnQueryTextFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (searchClick != null) {
                    if(!hasFocus){
                        searchView.setIconified(true);
                    }
                    _menu.findItem(R.id.search).setVisible((groups.size()>3)?true:false);
                    searchClick.onClicked(hasFocus);
                }
            }
        });
        // The add item is hidden while search is expanded and shown again on close.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _menu.findItem(R.id.add).setVisible(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                _menu.findItem(R.id.add).setVisible(true);
                // Returning false lets SearchView carry out its default close handling.
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(CBFont.getMuseo500Font(R.string.search_group));
        // A maximum width of 320 dp, converted to pixels for this device.
        searchView.setMaxWidth((int) CBUtil.convertDpToPixels(320, requireContext()));
        int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView magnify = this.searchView.findViewById(searchImgId);
        magnify.setImageResource(R.drawable.ic_action_search);

        _menu.findItem(R.id.search).setVisible((groups.size()>3)?true:false);
        _menu.findItem(R.id.add).setVisible(true);
        // Sharing is not offered from the group list.
        _menu.findItem(R.id.share).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Add opens the create-group screen. Every item, add included, still passes to the
        // superclass.
        if (itemId == R.id.add) {
            createGroupClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The id of the clicked child view picks the action. Tapping the row body opens
     * MyContactsActivity for My Contacts and group rows. The share button opens the
     * GroupShareFragment bottom sheet for the item's group.
     */
    @Override
    public void onItemClick(DrawerItemViewModel item, View view, int position) {
        switch (view.getId()) {
            case R.id.outer_layout:
                switch (item.itemType) {
                    case MY_CONTACTS:
                    case GROUP:
                        // fromGroup is the opposite of isDefaultGroup, so the My Contacts and
                        // Favorites rows send false.
                        startActivity(new Intent(getActivity(), MyContactsActivity.class).putExtra("drawer", item).putExtra("fromGroup",(item.isDefaultGroup)?false:true));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.share_group:
                GroupShareFragment fragment = GroupShareFragment.Companion.newInstance(item.groupId,item.itemType);
                fragment.show(getParentFragmentManager(), "SHARE_GROUP");
                break;
            default:
                break;
        }
    }

    public void setSearchClick(SearchClicker clicker) {
        this.searchClick = clicker;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filters the same way as live typing. Clearing focus then collapses the search view
        // through the focus listener.
        onQueryTextChange(query);
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter's Filter does the matching. Returning true marks the change as handled.
        groupAdapter.getFilter().filter(query);
        return true;
    }

    private void createGroupClick() {
        // Request code 12 is one of the codes onActivityResult uses to trigger a rebuild.
        startActivityForResult(new Intent(getActivity(), CreateGroupActivity.class), 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==12 || requestCode==13 || requestCode==1){
                // A rebuild needs both RESULT_OK and a non-null data intent. A cancelled screen
                // leaves the list as it is.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    buildOptions();
                }
        }
    }
}
