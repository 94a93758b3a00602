/*
 * Runs the main contacts screen, which holds a contact list fragment, a navigation drawer fragment
 * and a floating action menu whose entries depend on the current drawer selection. Drawer clicks,
 * intent extras read in onResume and results from child screens all update selectedItem, set the
 * toolbar title and count, and pass the list type to the list fragment. After that, setUpFabMenu
 * decides again whether the action button shows. Card scanning goes through a camera permission
 * flow that can end in the system app settings screen. selectedItem and isFABOpen are shared state
 * read by the menu setup, open and close methods.
 */
package com.fenratix.circleback.contactListing;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.CBCardScanActivity;
import com.fenratix.circleback.ContactAddActivity;
import com.fenratix.circleback.ESCCardsActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapWelcomeActivity;
import com.fenratix.circleback.contactListing.drawer.DrawerFragment;
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel;
import com.fenratix.circleback.contactListing.drawer.ItemType;
import com.fenratix.circleback.contactListing.drawer.OnItemClicked;
import com.fenratix.circleback.contactListing.drawer.SettingsClicker;
import com.fenratix.circleback.contactListing.groups.GroupSettingsActivity;
import com.fenratix.circleback.contactListing.listing.ContactListFragment;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.databinding.ActivityMyContactsBinding;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

public class MyContactsActivity extends AppCompatActivity implements OnItemClicked<DrawerItemViewModel>, ContactListFragment.SearchClicker, SettingsClicker {

    private ActivityMyContactsBinding mBinding;
    private DrawerFragment drawerFragment;
    private ActionBarDrawerToggle toggle;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult before
     * the scanner starts.
     */
    private static final int CAMERA_PERMISSION_CONSTANT = 100;
    /**
     * Request code for the app details settings screen; when it returns, onActivityResult checks
     * the camera permission again.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 101;
    /**
     * The close animation's end listener also reads this flag, so reopening the menu before that
     * animation ends keeps the items visible.
     */
    private boolean isFABOpen = false;
    /**
     * Current drawer selection. onItemClicked replaces it whole, while resetTitle and
     * onActivityResult change single fields; the menu methods read itemType, groupId and
     * isDefaultGroup from it.
     */
    private DrawerItemViewModel selectedItem = new DrawerItemViewModel();
    /**
     * Built together with the activity so the same instance can get its search callback in
     * onCreate and be committed in addFragments, and so listeners and onResume can reach it later.
     */
    private final ContactListFragment contactListFragment = ContactListFragment.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_my_contacts);
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mBinding.title.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.count.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtCreateContact.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtScanContact.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtSelectContacts.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtGroupSettings.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtAddToGroup.setTypeface(CBFont.TYPEFACE.museoSans500());
        mBinding.txtSortToLastName.setTypeface(CBFont.TYPEFACE.museoSans500());
        // Set before the fragment is committed so search clicks from the list reach onClicked.
        contactListFragment.setSearchClick(this);
        toggle = new ActionBarDrawerToggle(this, mBinding.drawerLayout, mBinding.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mBinding.drawerLayout.addDrawerListener(toggle);
        // Must be set before setUpFabMenu runs, because the menu visibility rules branch on
        // itemType.
        selectedItem.itemType = ItemType.MY_CONTACTS;
        // Matches the toolbar toggle icon to the drawer's current open or closed state.
        toggle.syncState();
        addFragments();
        setUpFabMenu();
    }

    /**
     * Hides the action button in two cases: a non-MY_CONTACTS view of the archive group with zero
     * contacts, or the email-capture list with zero rows. For example, with the archive group
     * selected and 0 archived contacts, the button is GONE. The && short-circuit means the archive
     * query runs only when groupId matches the archive id. After setting visibility, it installs
     * the click listeners again.
     */
    private void setUpFabMenu() {
        if ((selectedItem.groupId.equalsIgnoreCase(CBPreferences.getGroupArchiveId()) &&
                countAndClose(CBData.getInstance().getContactsByGroupId(CBPreferences.getGroupArchiveId(), "")) == 0 && selectedItem.itemType != ItemType.MY_CONTACTS) ||
                (selectedItem.itemType == ItemType.EMAIL_CAPTURES && countAndClose(CBData.getInstance().getEmailSigContacts("", 0)) == 0))
            mBinding.fab.setVisibility(View.GONE);
        else
            mBinding.fab.setVisibility(View.VISIBLE);

        mBinding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button opens or closes the menu, depending on isFABOpen.
                if (!isFABOpen)
                    showFABMenu();
                else
                    closeFABMenu();
            }
        });

        // Tapping the dimmed background layer closes the menu.
        mBinding.fabBGLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
            }
        });
        mBinding.createContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactAddIntent = new Intent(MyContactsActivity.this, ContactAddActivity.class);
                // Request code 1 is shared with the scanner; onActivityResult treats it as a
                // refresh.
                startActivityForResult(contactAddIntent, 1);
                closeFABMenu();
            }
        });
        mBinding.scanContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                openScan();
            }
        });
        mBinding.selectContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                // Passes false here and true for the add-to-group entry, so both entries share one
                // selection mode in the list fragment.
                contactListFragment.openSelection(false);
            }
        });
        mBinding.addToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                contactListFragment.openSelection(true);
            }
        });
        mBinding.sortToLastName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                contactListFragment.setScannedSort(1);
            }
        });
        mBinding.groupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFABMenu();
                openGroupSettings(selectedItem.groupId);
            }
        });
    }

    /**
     * Reads the row count and closes the cursor, so each count query in this class releases its
     * cursor right away. A null cursor would throw here.
     */
    private static int countAndClose(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void openGroupSettings(String groupId) {
        Intent intent = new Intent(MyContactsActivity.this, GroupSettingsActivity.class);
        intent.putExtra("groupId", groupId);
        // Request code 13 comes back through onActivityResult's refresh branch, which may switch
        // the view to a returned group.
        startActivityForResult(intent, 13);
    }

    /**
     * If the camera is already granted, the scanner opens at once. Otherwise the permission is
     * requested when a rationale is due, or when the stored flag is still false. When the flag is
     * true and no rationale is due, a dialog offers the app settings screen instead. For example,
     * on the first tap the flag is false, so the request is made. If the user later blocks further
     * prompts, the rationale check returns false and the flag is true, so the dialog appears.
     */
    public void openScan() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
            } else {
                if (CBPreferences.isCameraPermission()) {
                    new AlertDialog.Builder(this).setPositiveButton(CBFont.getMuseo300Font(R.string.grant), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // The settings screen's return is handled in onActivityResult, which
                            // launches the scanner if the permission is now granted.
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);

                        }
                    }).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null).setTitle(CBFont.getMuseo700Font(R.string.access_camera))
                            .setMessage(CBFont.getMuseo300Font(R.string.access_camera_txt)).create().show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
                }
            }
            // Recorded after every attempt that finds the permission missing; this turns later
            // attempts toward the settings dialog branch.
            CBPreferences.saveCameraPermission(true);
        } else {
            Intent intent = new Intent(this, CBCardScanActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Starts on the MY_CONTACTS view, with its total taken from a full count query. The listType
     * argument has to be attached before the fragment is committed. The list and drawer go into
     * their containers through two separate transactions.
     */
    private void addFragments() {
        mBinding.title.setText(getResources().getString(R.string.my_contacts));
        mBinding.count.setText(countAndClose(CBData.getInstance().getMyContacts("")) + " Total");
        Bundle args = new Bundle();
        args.putSerializable("listType", ItemType.MY_CONTACTS);
        contactListFragment.setArguments(args);
        // This activity serves as both the drawer's item-click callback and its settings-click
        // callback.
        drawerFragment = DrawerFragment.newInstance(this, this);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, contactListFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationView, drawerFragment).commit();
    }

    /**
     * Handles navigation hints carried in the launching intent. fromScanned and drawer are removed
     * after use so later resumes don't apply them again; fromGroup and isBusinessCard stay and are
     * read on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("fromScanned", false) && getIntent().getBooleanExtra("isBusinessCard", false)) {
            getIntent().removeExtra("fromScanned");
            drawerFragment.setScannedOption();
        }
        if (getIntent().hasExtra("fromGroup")) {
            contactListFragment.fromMyGroupScreen(getIntent().getBooleanExtra("fromGroup", false));
        }
        if (getIntent().hasExtra("drawer") && (getIntent().getSerializableExtra("drawer") != null)) {
            // By this point the fragments have been committed; onItemClicked ignores the call if
            // the list fragment is not yet added.
            onItemClicked((DrawerItemViewModel) getIntent().getSerializableExtra("drawer"));
            getIntent().removeExtra("drawer");
        }
    }

    /**
     * Always closes the drawer. The call is ignored when item is null or the list fragment is not
     * attached. Otherwise it stores the selection, points the list at its type and group, and
     * shows the title and count for the listed types (for example, count 12 shows "12 Total").
     * Then it rebuilds the menu visibility.
     */
    @Override
    public void onItemClicked(DrawerItemViewModel item) {
        mBinding.drawerLayout.closeDrawer(GravityCompat.START);
        if ((null != item) && (contactListFragment.isAdded() == true)) {
            selectedItem = item;
            contactListFragment.setListType(item.itemType, item.groupId);
            switch (item.itemType) {
                case SCANNED_CARDS:
                case EMAIL_CAPTURES:
                case GROUP:
                case ALL_CONTACTS:
                case MY_CONTACTS:
                    mBinding.title.setText(item.title);
                    mBinding.count.setText(item.count + " Total");
                    break;
                default:
                    break;
            }
            setUpFabMenu();
        }
    }

    /**
     * Updates only itemType and isShared, leaving groupId as it was, then checks the action button
     * visibility again for the new type.
     */
    public void resetTitle(String title, int count, ItemType itemType, boolean isShared) {
        mBinding.title.setText(title);
        mBinding.count.setText(count + " Total");
        selectedItem.itemType = itemType;
        selectedItem.isShared = isShared;
        setUpFabMenu();
    }

    /**
     * Account status 1 opens the cards screen. Status 0, or no connected accounts, opens the
     * welcome screen. Any other state does nothing.
     */
    public void openEmailSignature() {
        if (CBSigCapData.getInstance().hasAccountStatus(1)) {
            startActivity(new Intent(MyContactsActivity.this, ESCCardsActivity.class));
        } else if (CBSigCapData.getInstance().hasAccountStatus(0)
                || CBSigCapData.getInstance().getConnectedAccountCount() == 0) {
            startActivity(new Intent(MyContactsActivity.this, SigCapWelcomeActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers an empty results array, which Android returns when the request
        // is interrupted. Only a grant on the camera request code starts the scanner.
        if (requestCode == CAMERA_PERMISSION_CONSTANT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, CBCardScanActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Codes 1, 12 and 13 count as refreshes, but only with RESULT_OK. If the result carries data,
     * the screen switches to the returned group with its title and count. Without data, the drawer
     * is rebuilt and the list cursor reset. Any other code matters only when coming back from app
     * settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 12 || requestCode == 13 || requestCode == 1)) { // Refresh
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String groupId = data.getStringExtra("groupId");
                    String count = data.getStringExtra("count");
                    String title = data.getStringExtra("title");
                    mBinding.title.setText(title);
                    mBinding.count.setText(count + " Total");
                    selectedItem.groupId = groupId;
                    selectedItem.itemType = ItemType.GROUP;
                    // True when the returned group is the archive or favorite group; showFABMenu
                    // and closeFABMenu use it to decide whether the group settings entry takes
                    // part.
                    selectedItem.isDefaultGroup = CBPreferences.getGroupArchiveId().equalsIgnoreCase(groupId) || CBPreferences.getGroupFavoriteId().equalsIgnoreCase(groupId);
                    contactListFragment.setListType(ItemType.GROUP, groupId);
                    // Rebuilds the drawer entries so their counts reflect changes made in the
                    // child screen.
                    resetDrawer();
                } else {
                    resetDrawer();
                    contactListFragment.resetCursor();
                }
            }
        } else {
            if (requestCode == REQUEST_PERMISSION_SETTINGS && (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                Intent intent = new Intent(this, CBCardScanActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Depends on drawerFragment, which is created in addFragments during onCreate.
     */
    public void resetDrawer() {
        drawerFragment.buildOptions();
    }

    @Override
    public void onClicked(boolean clicked) {
        // The list fragment reports whether search is open; while it is open the title bar is
        // hidden.
        mBinding.titleBar.setVisibility(clicked ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the menu items for the current view and slides them up into stacked slots at
     * fab_margin1, 2 and 3. For a non-default, non-shared group: add-to-group goes to slot 1,
     * settings to slot 2 and select to slot 3. For the archive group with contacts: add-to-group
     * is hidden and select moves to slot 1. A shared group shows only settings.
     */
    private void showFABMenu() {
        isFABOpen = true;
        mBinding.fabBGLayout.setVisibility(View.VISIBLE);
        mBinding.fab.animate().rotationBy(45);
        if (selectedItem.itemType == ItemType.GROUP) {
            // Asks the data layer for the shared state instead of using selectedItem.isShared.
            boolean isShared = CBData.getInstance().isGroupShared(selectedItem.groupId);
            if (isShared) {
                mBinding.selectContacts.setVisibility(View.GONE);
                mBinding.addToGroup.setVisibility(View.GONE);
                mBinding.groupSettings.setVisibility(View.VISIBLE);
                mBinding.groupSettings.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
            } else {
                mBinding.selectContacts.setVisibility(View.VISIBLE);
                mBinding.addToGroup.setVisibility(View.VISIBLE);
                // Hides the select entry when the chosen group has no contacts.
                if ((selectedItem.groupId.equalsIgnoreCase(CBPreferences.getGroupFavoriteId()) && countAndClose(CBData.getInstance().getContactsByGroupId(CBPreferences.getGroupFavoriteId(), "")) == 0) ||
                        isShared || countAndClose(CBData.getInstance().getContactsByGroupId(selectedItem.groupId, "")) == 0)
                    mBinding.selectContacts.setVisibility(View.GONE);
                if (selectedItem.groupId.equalsIgnoreCase(CBPreferences.getGroupArchiveId()) || isShared)
                    mBinding.addToGroup.setVisibility(View.GONE);
                // Runs even when add-to-group was just hidden, so its position stays consistent
                // with the close animation.
                mBinding.addToGroup.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
                if (!selectedItem.isDefaultGroup) {
                    mBinding.groupSettings.setVisibility(View.VISIBLE);
                    mBinding.groupSettings.animate().translationY(-getResources().getDimension(R.dimen.fab_margin2));
                    mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin3));
                } else if (selectedItem.groupId.equalsIgnoreCase(CBPreferences.getGroupArchiveId())) {
                    mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
                } else {
                    mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin2));
                }
            }
        } else if (selectedItem.itemType == ItemType.SCANNED_CARDS) {
            // The select entry appears only when there are scanned contacts.
            if (countAndClose(CBData.getInstance().getScannedContacts("", 0)) != 0) {
                mBinding.selectContacts.setVisibility(View.VISIBLE);
                mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin3));
            }
            mBinding.scanContact.setVisibility(View.VISIBLE);
            mBinding.sortToLastName.setVisibility(View.VISIBLE);
            mBinding.scanContact.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
            mBinding.sortToLastName.animate().translationY(-getResources().getDimension(R.dimen.fab_margin2));
        } else if (selectedItem.itemType == ItemType.EMAIL_CAPTURES) {
            mBinding.sortToLastName.setVisibility(View.VISIBLE);
            mBinding.selectContacts.setVisibility(View.VISIBLE);
            mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin2));
            mBinding.sortToLastName.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
        } else {
            mBinding.selectContacts.setVisibility(View.VISIBLE);
            mBinding.createContact.setVisibility(View.VISIBLE);
            mBinding.scanContact.setVisibility(View.VISIBLE);
            mBinding.createContact.animate().translationY(-getResources().getDimension(R.dimen.fab_margin1));
            mBinding.scanContact.animate().translationY(-getResources().getDimension(R.dimen.fab_margin2));
            mBinding.selectContacts.animate().translationY(-getResources().getDimension(R.dimen.fab_margin3));
        }
    }

    /**
     * Rotation(0) is absolute, which undoes the 45 degree turn from showFABMenu. The item views
     * are hidden only when the end listener fires and the menu is still closed. The listener is
     * attached to add-to-group for group views and to scan otherwise.
     */
    private void closeFABMenu() {
        isFABOpen = false;
        mBinding.fab.animate().rotation(0);
        mBinding.selectContacts.animate().translationY(0);
        AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isFABOpen) {
                    mBinding.fabBGLayout.setVisibility(View.GONE);
                    mBinding.selectContacts.setVisibility(View.GONE);
                    mBinding.addToGroup.setVisibility(View.GONE);
                    mBinding.groupSettings.setVisibility(View.GONE);
                    mBinding.sortToLastName.setVisibility(View.GONE);
                    mBinding.createContact.setVisibility(View.GONE);
                    mBinding.scanContact.setVisibility(View.GONE);
                }
            }
        };
        if (selectedItem.itemType == ItemType.GROUP) {
            mBinding.addToGroup.animate().translationY(0).setListener(adapter);
            if (!selectedItem.isDefaultGroup) mBinding.groupSettings.animate().translationY(0);
        } else {
            mBinding.createContact.animate().translationY(0);
            mBinding.sortToLastName.animate().translationY(0);
            mBinding.scanContact.animate().translationY(0).setListener(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, and leaves the screen only when the menu is already
        // closed.
        if (isFABOpen) {
            closeFABMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSettingsClicked(String groupId) {
        // The drawer's settings entry closes the drawer and opens the group settings screen with
        // request code 13.
        mBinding.drawerLayout.closeDrawer(GravityCompat.START);
        openGroupSettings(groupId);
    }
}
