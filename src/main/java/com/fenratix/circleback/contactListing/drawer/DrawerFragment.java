/*
 * Builds the contact-listing navigation drawer: a RecyclerView holding My Contacts, Favorites and
 * the user's non-default groups, plus fixed rows for scanned cards, email captures, all contacts
 * and archive that are bound to included layouts. Every row count comes from a CBData query made
 * while the rows are built, and some totals are also sent to CBAnalytics as super properties. The
 * host passes an item listener and a settings listener through newInstance, and both the adapter
 * and the fixed rows report clicks to them. buildOptions runs from onCreateView, so the three
 * set...Option methods only work once the view exists, because they forward models that
 * buildOptions creates.
 */
package com.fenratix.circleback.contactListing.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.groups.GroupBean;
import com.fenratix.circleback.contactListing.groups.CreateGroupActivity;
import com.fenratix.circleback.contactListing.groups.share.GroupInvitationsActivity;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.databinding.FragmentDrawerBinding;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class DrawerFragment extends Fragment {

    private FragmentDrawerBinding mBinding;
    private DrawerListAdapter adapter;
    private final OnItemClicked<DrawerItemViewModel> itemClickListener;
    private final SettingsClicker settingsListener;
    /**
     * True while the group list shows every user group. Each buildOptions resets it to false, and
     * the More/Less button flips it.
     */
    private boolean isExpended;
    /**
     * Names of the non-default groups, rebuilt by buildOptions and sent to analytics. setupGroups
     * does not touch it.
     */
    private List<String> groupnames = new ArrayList<>();

    /**
     * These are fields so the set...Option methods can replay a click on them. They stay null
     * until buildOptions runs.
     */
    private DrawerItemViewModel scannedCards;
    private DrawerItemViewModel favorites;
    private DrawerItemViewModel myContacts;

    /**
     * Used by the system when it restores the fragment; MyContactsActivity then replaces it with
     * one from newInstance.
     */
    public DrawerFragment() {
        this(null, null);
    }

    /**
     * The listeners are final, so a fragment made through the public no-argument constructor has
     * none for its whole life.
     */
    private DrawerFragment(OnItemClicked<DrawerItemViewModel> itemClickListener, SettingsClicker settingsListener) {
        this.itemClickListener = itemClickListener;
        this.settingsListener = settingsListener;
    }

    public static DrawerFragment newInstance(OnItemClicked<DrawerItemViewModel> itemClickListener, SettingsClicker settingsClicker) {
        return new DrawerFragment(itemClickListener, settingsClicker);
    }

    public void setScannedOption() {
        itemClickListener.onItemClicked(scannedCards);
    }

    public void setFavoriteOption() {
        itemClickListener.onItemClicked(favorites);
    }

    public void setMyContactsOption() {
        itemClickListener.onItemClicked(myContacts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_drawer, container, false);

        buildOptions();

        return mBinding.getRoot();
    }

    /**
     * Needs an attached context and the binding from onCreateView, otherwise requireContext or
     * mBinding fails. Calling it again rebuilds every model from fresh queries and collapses the
     * group list.
     */
    public void buildOptions() {
        adapter = new DrawerListAdapter();
        isExpended = false;
        DrawerItemViewModel archiveModel;
        groupnames = new ArrayList<>();
        myContacts = new DrawerItemViewModel();
        myContacts.title = requireContext().getResources().getString(R.string.my_contacts);
        myContacts.itemType = ItemType.MY_CONTACTS;
        myContacts.count = String.valueOf(CBData.getInstance().getMyContacts("").getCount());
        CBAnalytics.getInstance().setSuperProperties("contacts - my contacts",String.valueOf(CBData.getInstance().getMyContacts("").getCount()));
        favorites = new DrawerItemViewModel();
        favorites.title = requireContext().getResources().getString(R.string.favorites);
        favorites.itemType = ItemType.GROUP;
        favorites.count = String.valueOf(CBData.getInstance().getContactsByGroupId(CBPreferences.getGroupFavoriteId(),"").getCount());
        favorites.isDefaultGroup = true;

        archiveModel = new DrawerItemViewModel();
        archiveModel.title = requireContext().getResources().getString(R.string.archive);
        archiveModel.itemType = ItemType.GROUP;

        archiveModel.count = String.valueOf(CBData.getInstance().getContactsByGroupId(CBPreferences.getGroupArchiveId(),"").getCount());
        archiveModel.isDefaultGroup = true;
        ArrayList<DrawerItemViewModel> list = new ArrayList<>();
        list.add(myContacts);
        int i = 0;
        // Non-default groups are counted in order by i, and only the first three go into the list.
        // With five user groups the list gets groups 1 to 3, i ends at 5, and the More button is
        // shown.
        for (GroupBean bean : CBData.getInstance().getAllGroups()) {
            if (!bean.isDefault) {
                i++;
                groupnames.add(bean.name);
                DrawerItemViewModel x = new DrawerItemViewModel();
                x.title = bean.name;
                x.groupId = bean.groupId;
                x.itemType = ItemType.GROUP;
                x.isShared = bean.isShared;
                x.count = String.valueOf(bean.contactCount);
                // Always false here, because this branch only runs for non-default groups.
                x.isDefaultGroup = bean.isDefault;
                if (!bean.metaInformation.isEmpty()) {
                    x.color = CBUtil.getColorByGroupInfo(bean.metaInformation.get(0));
                }
                if (i <= 3) {
                    list.add(x);
                }
            } else {
                // Default groups are not listed. Their ids are matched by a literal,
                // case-insensitive name, independent of the localized titles set above.
                if (bean.name.equalsIgnoreCase("favorites")) {
                    favorites.groupId = bean.groupId;
                } else if (bean.name.equalsIgnoreCase("archive")) {
                    archiveModel.groupId = bean.groupId;
                }
            }
        }
        CBAnalytics.getInstance().setSuperProperties("contacts - use groups", groupnames);

        // Shown only when there are more than three user groups to reveal.
        mBinding.showMore.setVisibility(i <= 3 ? View.GONE : View.VISIBLE);
        // Always "More" at this point, because isExpended was just reset.
        mBinding.showMore.setText(isExpended ? "Less" : "More");

        // Inserted after the loop so favorites already has its groupId. Index 1 is valid because
        // My Contacts went in first, which gives My Contacts, Favorites, then the groups.
        list.add(1, favorites);

        adapter.submitList(list);
        adapter.setClicker(itemClickListener, settingsListener);
        mBinding.groups.setNestedScrollingEnabled(false);
        mBinding.groups.setAdapter(adapter);

        mBinding.showMore.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtGroup.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtInvite.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtMore.setTypeface(CBFont.TYPEFACE.museoSans500());

        mBinding.showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isExpended = !isExpended;
                setupGroups(isExpended);
            }
        });

        mBinding.createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets null before the launch, so it has to accept a null item.
                itemClickListener.onItemClicked(null);
                // Both launches use request code 12 and start from the host activity, so the
                // result goes to the activity, not to this fragment.
                requireActivity().startActivityForResult(new Intent(requireContext(), CreateGroupActivity.class), 12);
            }
        });

        mBinding.inviteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClicked(null);
                requireActivity().startActivityForResult(new Intent(requireContext(), GroupInvitationsActivity.class), 12);
            }
        });

        // These four models bind to included row views rather than the adapter, so the More/Less
        // toggle never hides them.
        scannedCards = new DrawerItemViewModel();
        scannedCards.itemType = ItemType.SCANNED_CARDS;
        scannedCards.count = String.valueOf(CBData.getInstance().getScannedContacts("", 0).getCount());
        scannedCards.title = requireContext().getResources().getString(R.string.scannedCards);
        DrawerItemViewModel emailModel = new DrawerItemViewModel();
        emailModel.itemType = ItemType.EMAIL_CAPTURES;
        emailModel.count = String.valueOf(CBData.getInstance().getEmailSigContacts("", 0).getCount());
        emailModel.title = requireContext().getResources().getString(R.string.emailCaptures);
        DrawerItemViewModel allModel = new DrawerItemViewModel();
        allModel.itemType = ItemType.ALL_CONTACTS;
        allModel.count = String.valueOf(CBData.getInstance().searchContacts("").getCount());
        allModel.title = requireContext().getResources().getString(R.string.allContacts);
        CBAnalytics.getInstance().setSuperProperties("contacts - all contacts", String.valueOf(CBData.getInstance().searchContacts("").getCount()));

        mBinding.itemScannedCards.setModel(scannedCards);
        mBinding.itemScannedCards.setClicker(itemClickListener);
        mBinding.itemEmailCaptures.setModel(emailModel);
        mBinding.itemEmailCaptures.setClicker(itemClickListener);
        mBinding.itemAllContacts.setModel(allModel);
        mBinding.itemAllContacts.setClicker(itemClickListener);
        mBinding.itemArchive.setModel(archiveModel);
        mBinding.itemArchive.setClicker(itemClickListener);

    }

    /**
     * Re-queries getAllGroups, so counts and groups added since the last build are picked up. The
     * parameter shadows the field, and only the group rows and the button text change.
     */
    private void setupGroups(boolean isExpended) {

        ArrayList<DrawerItemViewModel> list = new ArrayList<>();
        list.add(myContacts);
        int i = 0;
        for (GroupBean group : CBData.getInstance().getAllGroups()) {
            if (!group.isDefault) {
                i++;
                DrawerItemViewModel x = new DrawerItemViewModel();
                x.title = group.name;
                x.groupId = group.groupId;
                x.isShared = group.isShared;
                x.itemType = ItemType.GROUP;
                x.count = String.valueOf(group.contactCount);
                x.isDefaultGroup = group.isDefault;
                if (!group.metaInformation.isEmpty()) {
                    x.color = CBUtil.getColorByGroupInfo(group.metaInformation.get(0));
                }
                if (isExpended) {
                    list.add(x);
                } else {
                    if (i <= 3) {
                        list.add(x);
                    }
                }
            } else {
                // Only the favorites id is refreshed here. The archive row keeps the id set by
                // buildOptions.
                if (group.name.equalsIgnoreCase("favorites")) {
                    favorites.groupId = group.groupId;
                }
            }
        }


        mBinding.showMore.setText(isExpended ? "Less" : "More");

        list.add(1, favorites);

        adapter.submitList(list);
    }
}
