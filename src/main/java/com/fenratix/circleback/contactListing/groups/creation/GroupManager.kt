/*
 * Keeps the device's contact groups in step with the server and routes group and membership edits
 * through one place. Edits go to CBGroupRequests when the network is up and change the CBData
 * store in the success callback; offline they change the store at once and report onOffline.
 * fetchGroups uploads offline-made groups first, then getGroups replaces the local group list with
 * the server's, reconciles each group's members and ends by paging in shared contacts. The
 * favorite and archive group ids are saved in CBPreferences when groups are fetched or created,
 * and every favorite and archive call reads them from there.
 */
package com.fenratix.circleback.contactListing.groups.creation

import android.util.Log

import com.fenratix.circleback.bean.contact.CBContactBean
import com.fenratix.circleback.bean.groups.GroupBean
import com.fenratix.circleback.bean.groups.PostGroupBean
import com.fenratix.circleback.bean.groups.PostGroupContactsBean
import com.fenratix.circleback.bean.groups.PostGroupContactsBean.GroupContacts
import com.fenratix.circleback.bean.groups.PostGroupShare
import com.fenratix.circleback.data.CBData
import com.fenratix.circleback.data.CBDataManager
import com.fenratix.circleback.nabUpload.CBNabTaskGenerator
import com.fenratix.circleback.request.CBContactsRequests
import com.fenratix.circleback.request.CBGroupRequests
import com.fenratix.circleback.util.CBAnalytics
import com.fenratix.circleback.util.CBLog
import com.fenratix.circleback.util.CBPreferences
import com.fenratix.circleback.util.CBUtil

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * Process-wide singleton whose coroutine scope runs on Dispatchers.IO under one shared Job. The
 * page field is shared state, so each shared-contact request keeps its own copy of the page it
 * asked for.
 */
object GroupManager : CoroutineScope {
    /**
     * Next page of shared contacts to request; getSharedContacts advances it and
     * fetchSharedContacts or the last page resets it to 1.
     */
    private var page = 1
    private val job = Job()
    /**
     * Coroutines started in this scope run on the IO dispatcher as children of job, so cancelling
     * job cancels all of them together.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * With no network nothing is fetched and the listener hears onOffline. With unsynced
     * local groups, getGroups runs once per group whose contact upload succeeds, so the listener
     * can fire several times or not at all.
     */
    fun fetchGroups(listener: OnGroupUpdated?) {
        if (CBUtil.isNetworkAvailable()) {
            val groups = CBData.getInstance().allGroups
            // Groups created or edited offline are uploaded first; the full list is fetched afterwards
            val localGroups = groups.filterNot {
                it.isUploaded
            }
            // With nothing left to upload, the server list is fetched directly.
            if (localGroups.isNotEmpty()) {
                for (local in localGroups) {
                    // The request body is rebuilt from the stored fields; the group id is not part
                    // of it and goes in the URL or comes back from the server.
                    val postGroupBean = PostGroupBean()
                    postGroupBean.name = local.name
                    postGroupBean.type = local.type
                    postGroupBean.ordinal = local.ordinal
                    postGroupBean.metaInformation.addAll(local.metaInformation)

                    // A group the server already holds (it set createdOn) was edited offline; the
                    // edit is sent under its own id.
                    if (!local.createdOn.isNullOrEmpty()) {
                        CBGroupRequests.updateGroupById(local.groupId, postGroupBean, {
                            // Only success leads to a refetch; a failed update is just logged, and
                            // the row keeps isUploaded false for the next call.
                            getGroups(listener)
                        }, {
                            CBLog.log(it.message)
                        })
                        // Skipping the post keeps a server-known group from being created a second
                        // time.
                        continue
                    }

                    // Each other unsynced group is posted as a new group. The server reply carries its
                    // own groupId, which replaces the local one in the stored row.
                    CBGroupRequests.postGroup(postGroupBean, {
                        // A null reply stores nothing and sends no contacts, so this group stays
                        // unsynced.
                        if (it != null) {
                            it.group.isUploaded = true
                            CBData.getInstance().updateGroup(it.group)

                            val postGroupContactBean = PostGroupContactsBean()
                            val assign: PostGroupContactsBean.GroupContacts = PostGroupContactsBean.GroupContacts()

                            // Members are looked up under the local id the group had offline, but
                            // assigned to the id the server just returned, which moves the offline
                            // membership to the server group.
                            val contacts = CBData.getInstance().getContactIdsByGroupIdNotUploaded(local.groupId)
                            assign.contacts.addAll(contacts)
                            assign.groups.add(it.group.groupId)
                            postGroupContactBean.assign = assign

                            // The remove half is sent empty, so this request only adds members.
                            val unAssign: PostGroupContactsBean.GroupContacts = PostGroupContactsBean.GroupContacts()
                            postGroupContactBean.remove = unAssign

                            CBGroupRequests.postGroupsContacts(postGroupContactBean, {
                                // The list is refetched only once the member upload succeeds; if
                                // it fails, the listener for this group is never called.
                                getGroups(listener)
                            }, {
                                CBLog.log(it?.message ?: "")
                            })
                        }
                    }, {
                        CBLog.log(it.message)
                    })
                }
            }else {
                getGroups(listener)
            }
        } else {
            listener?.onOffline("")
        }
    }

    /**
     * Stores every group the server returns as uploaded, reconciles members per group, creates the
     * default groups when needed, deletes local groups the server no longer has, then starts the
     * shared-contact sync and reports success.
     */
    private fun getGroups(listener: OnGroupUpdated?) {
        CBGroupRequests.getAllGroups({ groupsResponse ->
            val groupIds = mutableListOf<String>()
            // Stays true unless some group is named favorites, ignoring case. For a response of
            // Work and Archive it stays true, so addDefaultGroups posts both Favorites and
            // Archive.
            var shouldDefaultAdd = true
            for (group: GroupBean? in groupsResponse.groups) {
                if (group != null) {
                    groupIds.add(group.groupId)
                    group.isUploaded = true
                    CBData.getInstance().addGroup(group)

                    if (group.name.equals("favorites", true)) {
                        shouldDefaultAdd = false
                        CBPreferences.setGroupFavoriteId(group.groupId)
                    }
                    if (group.name.equals("Archive", true)) {
                        CBPreferences.setGroupArchiveId(group.groupId)
                    }

                    // One membership request is issued for each group in the response.
                    fetchGroupContacts(group.groupId, group.name)
                }
            }

            // An empty list also leaves shouldDefaultAdd true, so either test alone sends an empty
            // account into addDefaultGroups.
            if (groupsResponse?.groups?.isEmpty() == true || shouldDefaultAdd) {
                addDefaultGroups()
            }
            // Any stored id missing from the response is deleted with its contacts. Stored a, b, c
            // against server a, c gives deleteIds [b].
            val groupDBIds = CBData.getInstance().allGroups.map { it.groupId }
            val deleteIds = groupDBIds.filterNot { it in groupIds }
            CBData.getInstance().deleteLeftoverGroupsAndContacts(deleteIds)
            // A null listener means the shared-contact result is not passed back to this caller.
            fetchSharedContacts(null)
            listener?.onSuccess("")
        }, {
            // A failed fetch leaves the stored groups untouched and passes the message to the
            // listener.
            CBAnalytics.getInstance().addMixpanelEvent("group fetch api failed")
            CBLog.log(it.message ?: "")
            listener?.onFailed(it.message ?: "")
        })
    }

    private fun fetchGroupContacts(groupId: String, groupName: String) {
        // Stores the server's member list for the group, then deletes stored members it lacks.
        // Stored x, y, z against server x, z deletes y.
        CBGroupRequests.getGroupContactsById(groupId, { groupContactsBean ->
            CBData.getInstance().addContactsByGroupId(groupContactsBean.groupId, groupContactsBean.contactId)
            val dbContacts = CBData.getInstance().getContactIdsByGroupId(groupContactsBean.groupId)
            val deleteContacts = dbContacts.filterNot { it in groupContactsBean.contactId }
            CBData.getInstance().deleteLeftoverContacts(deleteContacts)
        }, {
            // A failure here is logged and tracked but leaves the group's stored members
            // unchanged.
            CBLog.log(it.message)
            val params = mutableMapOf<String, Any>();
            CBAnalytics.getInstance().addMixpanelEvent("group fetch api failed")
        })
    }

    /**
     * The two posts run independently with ordinals 1 and 2. A failure is only logged, and the
     * group is stored, with its id saved for the favorite and archive helpers, only when the server
     * returns it.
     */
    private fun addDefaultGroups() {
        val favorite = PostGroupBean()
        favorite.name = "Favorites"
        favorite.type = "defaultusergroup"
        favorite.ordinal = 1
        CBGroupRequests.postGroup(favorite, {
            if (it != null) {
                it.group.isUploaded = true
                CBData.getInstance().addGroup(it.group)
                CBPreferences.setGroupFavoriteId(it.group.groupId)
            }
        }, {
            CBLog.log(it.message)
        })

        val archive = PostGroupBean()
        archive.name = "Archive"
        archive.type = "defaultusergroup"
        archive.ordinal = 2
        CBGroupRequests.postGroup(archive, {
            if (it != null) {
                it.group.isUploaded = true
                CBData.getInstance().addGroup(it.group)
                CBPreferences.setGroupArchiveId(it.group.groupId)
            }
        }, {
            CBLog.log(it.message)
        })
    }

    /**
     * Online the server creates the group and the stored copy uses its id. Offline a random UUID
     * becomes the id with isUploaded false, so the next fetchGroups posts it as a new group.
     */
    fun createGroup(name: String, color: String, listener: OnGroupUpdated) {
        val group = PostGroupBean()
        group.name = name
        group.type = "user"
        // The ordinal comes from the store, so the new group is placed after the existing ones.
        group.ordinal = CBData.getInstance().getNextOrdinal()
        group.metaInformation.add(CBUtil.getGroupColorInfo(color))
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroup(group, {
                // With a null reply the listener hears neither success nor failure.
                if (it != null) {
                    it.group.isUploaded = true
                    CBData.getInstance().addGroup(it.group)
                    listener.onSuccess(it.group.groupId)
                }
            }, {
                CBLog.log(it.message)
                listener.onFailed(it.message ?: "")
            })
        } else {
            val newGroup = GroupBean()
            newGroup.groupId = CBUtil.getUUID()
            newGroup.name = name
            newGroup.type = "user"
            newGroup.ordinal = CBData.getInstance().getNextOrdinal()
            newGroup.metaInformation.add(CBUtil.getGroupColorInfo(color))
            newGroup.isUploaded = false
            CBData.getInstance().addGroup(newGroup)
            // The caller gets the local UUID, which stays the group's id until fetchGroups
            // replaces it with the server one.
            listener.onOffline(newGroup.groupId)
        }
    }

    /**
     * Offline edits clear isUploaded. The next fetchGroups then sends this group through
     * updateGroupById, or through postGroup when it was created offline too.
     */
    fun updateGroup(groupBean: GroupBean, listener: OnGroupUpdated) {
        val postGroupBean = PostGroupBean()
        postGroupBean.name = groupBean.name
        postGroupBean.type = groupBean.type
        postGroupBean.ordinal = groupBean.ordinal
        postGroupBean.metaInformation.addAll(groupBean.metaInformation)
        if (CBUtil.isNetworkAvailable()) {

            // The server copy returned in the reply is what gets stored, with isUploaded set to
            // true.
            CBGroupRequests.updateGroupById(groupBean.groupId, postGroupBean, {
                if (it != null) {
                    it.group.isUploaded = true
                    CBData.getInstance().updateGroup(it.group)

                    listener.onSuccess(groupBean.groupId)
                }
            }, {
                CBLog.log(it.message)
                listener.onFailed(it.message ?: "")
            })
        } else {
            groupBean.isUploaded = false
            CBData.getInstance().updateGroup(groupBean)
            listener.onOffline(groupBean.groupId)
        }
    }

    /**
     * Online only the server request is made and no stored row is changed here; offline nothing is
     * queued and the listener just hears onOffline.
     */
    fun deleteGroup(groupId: String,listener: OnGroupUpdated) {
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.deleteGroupById(groupId, {
                listener.onSuccess(groupId)
            }, {
                CBLog.log(it.message)
                listener.onFailed(it.message ?: "")
            })
        } else {
            listener.onOffline(groupId)
        }
    }

    /**
     * Works like deleteGroup: it calls the server only when online, and the store is not touched.
     */
    fun leaveGroup(groupId: String,listener: OnGroupUpdated) {
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.leaveGroupById(groupId, {
                listener.onSuccess(groupId)
            }, {
                CBLog.log(it.message)
                listener.onFailed(it.message ?: "")
            })
        } else {
            listener.onOffline(groupId)
        }
    }

    /**
     * Checks the name against every stored group, ignoring case. With a stored group Work, the
     * input work returns false.
     */
    fun isGroupValid(groupName: String): Boolean {
        val groupList = mutableSetOf<String>()
        val groups = CBData.getInstance().allGroups
        for (group in groups) {
            groupList.add(group.name.toLowerCase())
        }
        return !groupList.contains(groupName.toLowerCase())
    }

    /**
     * The favorite flag is set locally for each contact before the request, so it stays set even
     * if the assignment then fails.
     */
    fun addToFavorite(contacts: List<String>, listener: OnGroupUpdated) {
        for (contact in contacts) {
            CBData.getInstance().updateFavoriteById(true, contact)
        }
        val favGroup = CBPreferences.getGroupFavoriteId()
        addContactsToGroup(favGroup, contacts, listener)
    }

    /**
     * Unlike updateFavorites, the favorite flag here is written before the request, so a failed
     * request leaves it changed while the favorite group's membership is not.
     */
    fun updateFavorite(isFavorite: Boolean, contactId: String,listener: OnGroupUpdated) {
        CBData.getInstance().updateFavoriteById(isFavorite, contactId)
        val favGroup = CBPreferences.getGroupFavoriteId()
        val coreGroup = PostGroupContactsBean()
        val groupContacts = PostGroupContactsBean.GroupContacts()
        groupContacts.contacts.add(contactId)
        groupContacts.groups.add(favGroup)
        // Exactly one of assign and remove carries the contact and favorite id; the other is sent
        // empty.
        if (isFavorite) {
            coreGroup.assign = groupContacts
            val unAssign = GroupContacts()
            coreGroup.remove = unAssign
        }else {
            coreGroup.assign = GroupContacts()
            coreGroup.remove = groupContacts
        }
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroupsContacts(coreGroup, {
                if (isFavorite) {
                    // The favorite id is read from preferences again at callback time, not taken
                    // from favGroup.
                    CBData.getInstance().addContactByGroupId(CBPreferences.getGroupFavoriteId(), contactId)
                } else {
                    CBData.getInstance().removeContactFromFavorites(contactId)
                }
                listener.onSuccess(CBPreferences.getGroupFavoriteId())
            }, {
                CBLog.log(it?.message ?: "")
                listener.onFailed(it?.message ?: "")
            })
        }else {
            if (isFavorite) {
                CBData.getInstance().addContactByGroupId(CBPreferences.getGroupFavoriteId(), contactId)
            } else {
                CBData.getInstance().removeContactFromFavorites(contactId)
            }
            listener.onOffline(CBPreferences.getGroupFavoriteId())
        }
    }

    /**
     * Favorite flags and favorite-group membership change together for each id, either after a
     * successful request or at once when offline; a failed request changes nothing locally.
     */
    fun updateFavorites(isFavorite: Boolean, ids: List<String>, listener: OnGroupUpdated) {
        val favGroup = CBPreferences.getGroupFavoriteId()
        val coreGroup = PostGroupContactsBean()
        val groupContacts = PostGroupContactsBean.GroupContacts()
        groupContacts.contacts.addAll(ids)
        groupContacts.groups.add(favGroup)
        if (isFavorite) {
            coreGroup.assign = groupContacts
            val unAssign = GroupContacts()
            coreGroup.remove = unAssign
        }else {
            coreGroup.assign = GroupContacts()
            coreGroup.remove = groupContacts
        }

        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroupsContacts(coreGroup, {
                for (contactId in ids) {
                    if (isFavorite) {
                        CBData.getInstance().addContactByGroupId(CBPreferences.getGroupFavoriteId(), contactId)
                    } else {
                        CBData.getInstance().removeContactFromFavorites(contactId)
                    }
                    CBData.getInstance().updateFavoriteById(isFavorite, contactId)
                }
                listener.onSuccess(CBPreferences.getGroupFavoriteId())
            }, {
                CBLog.log(it?.message ?: "")
                listener.onFailed(it?.message ?: "")
            })
        } else {
            for (contactId in ids) {
                if (isFavorite) {
                    CBData.getInstance().addContactByGroupId(CBPreferences.getGroupFavoriteId(), contactId)
                } else {
                    CBData.getInstance().removeContactFromFavorites(contactId)
                }
                CBData.getInstance().updateFavoriteById(isFavorite, contactId)
            }
            listener.onOffline(CBPreferences.getGroupFavoriteId())
        }
    }

    /**
     * Adds ids to groupId or removes them, depending on isAdded. The server gets one request with
     * one side filled; the store is changed only on success, or at once offline.
     */
    fun updateGroupContacts(isAdded: Boolean, groupId: String, ids: List<String>, listener: OnGroupUpdated) {
        val coreGroup = PostGroupContactsBean()
        val groupContacts = PostGroupContactsBean.GroupContacts()
        groupContacts.contacts.addAll(ids)
        groupContacts.groups.add(groupId)
        if (isAdded) {
            coreGroup.assign = groupContacts
            val unAssign = GroupContacts()
            coreGroup.remove = unAssign
        }else {
            coreGroup.assign = GroupContacts()
            coreGroup.remove = groupContacts
        }
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroupsContacts(coreGroup, {
                if (isAdded) {
                    CBData.getInstance().addContactsByGroupId(groupId, ids)
                } else {
                    CBData.getInstance().removeContactsByGroupId(groupId, ids)
                }
                listener.onSuccess(groupId)
            }, {
                CBLog.log(it?.message ?: "")
                listener.onFailed(it?.message ?: "")
            })
        } else {
            if (isAdded) {
                CBData.getInstance().addContactsByGroupId(groupId, ids)
            } else {
                CBData.getInstance().removeContactsByGroupId(groupId,ids)
            }
            listener.onOffline(groupId)
        }
    }

    /**
     * Same pattern as updateFavorites but against the archive group id, which also sets each
     * contact's archive flag along with its membership.
     */
    fun updateArchives(isArchive: Boolean, ids: List<String>,listener: OnGroupUpdated) {
        val groupId = CBPreferences.getGroupArchiveId()

        val coreGroup = PostGroupContactsBean()
        val groupContacts = PostGroupContactsBean.GroupContacts()
        groupContacts.contacts.addAll(ids)
        groupContacts.groups.add(groupId)
        if (isArchive) {
            coreGroup.assign = groupContacts
            val unAssign = GroupContacts()
            coreGroup.remove = unAssign
        }else {
            coreGroup.assign = GroupContacts()
            coreGroup.remove = groupContacts
        }
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroupsContacts(coreGroup, {
                for (contactId in ids) {
                    if (isArchive) {
                        CBData.getInstance().addContactByGroupId(CBPreferences.getGroupArchiveId(), contactId)
                    } else {
                        CBData.getInstance().removeContactFromArchive(contactId)
                    }
                    CBData.getInstance().updateArchiveById(isArchive, contactId)
                }
                listener.onSuccess(CBPreferences.getGroupArchiveId())
            }, {
                CBLog.log(it?.message ?: "")
                listener.onFailed(it?.message ?: "")
            })
        } else {
            for (contactId in ids) {
                if (isArchive) {
                    CBData.getInstance().addContactByGroupId(CBPreferences.getGroupArchiveId(), contactId)
                } else {
                    CBData.getInstance().removeContactFromArchive(contactId)
                }
                CBData.getInstance().updateArchiveById(isArchive, contactId)
            }
            listener.onOffline(CBPreferences.getGroupArchiveId())
        }
    }

    /**
     * Sends only an assign; the local membership is added on success, or at once offline.
     */
    fun addContactsToGroup(groupId: String, contacts: List<String>, listener: OnGroupUpdated) {
        val coreGroup = PostGroupContactsBean()
        val groupContacts = PostGroupContactsBean.GroupContacts()
        groupContacts.contacts.addAll(contacts)
        groupContacts.groups.add(groupId)
        coreGroup.assign = groupContacts
        coreGroup.remove = GroupContacts()
        if (CBUtil.isNetworkAvailable()) {
            CBGroupRequests.postGroupsContacts(coreGroup, {
                CBData.getInstance().addContactsByGroupId(groupId, contacts)
                listener.onSuccess(groupId)
            }, {
                CBLog.log(it?.message ?: "")
                listener.onFailed(it?.message ?: "")
            })
        } else {
            CBData.getInstance().addContactsByGroupId(groupId, contacts)
            listener.onOffline(groupId)
        }
    }

    /**
     * After the share is posted, the whole group list is refetched. Revoked recipients are removed
     * locally only if that refetch reports success. If the network drops in between, this
     * listener hears onOffline.
     */
    fun pushMembersToGroup(postMembers: PostGroupShare, listener: OnGroupUpdated) {
        CBGroupRequests.postGroupShare(postMembers, {
            fetchGroups(object: OnGroupUpdated {
                override fun onSuccess(id: String) {
                    // Each revoked recipient is removed from this group's local recipients;
                    // granted ones are expected to arrive with the refetch.
                    for (rem in postMembers.revokeAccess) {
                        CBData.getInstance().removeRecipientByGroupId(postMembers.groupId, rem)
                    }
                    listener.onSuccess(postMembers.groupId)
                }

                override fun onFailed(message: String) {
                    listener.onFailed(message)
                }

                override fun onOffline(id: String) {
                    listener.onOffline(postMembers.groupId)
                }

            })
        }, {
            CBLog.log(it?.message ?: "")
            listener.onFailed(it?.message ?: "")
        })
    }

    /**
     * runBlocking holds the calling thread until the cursor has been walked on the IO dispatcher.
     * A null groupId reads every contact; otherwise it reads one group's contacts.
     */
    fun getContacts(groupId: String?) : List<CBContactBean> = runBlocking(Dispatchers.IO) {
        val contacts = mutableListOf<CBContactBean>()
        val cursor = if (groupId == null) {
            CBData.getInstance().allContacts
        }else {
            CBData.getInstance().getContactsByGroupId(groupId, "")
        }

        // An empty cursor skips the loop; the cursor is closed on both paths, through finally
        // inside the loop path.
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            try {
                do {
                    // The row's _id is mapped to a contact ID before loading the bean; contacts
                    // that fail to load are skipped.
                    val index = cursor.getInt(cursor.getColumnIndex("_id"))
                    val ID = CBData.getInstance().getContactID(index)
                    val contact = CBData.getContact(ID)
                    if (contact != null) {
                        contacts.add(contact)
                    }
                } while (cursor.moveToNext())
            }finally {
                cursor.close()
            }
        } else {
            cursor.close()
        }
        contacts
    }

    /**
     * Restarting at page 1 makes each call sync the whole shared list again, even if an earlier
     * run stopped partway.
     */
    fun fetchSharedContacts(listener : OnContactsFetched?) {
        page = 1
        getSharedContacts(listener)
    }

    // Requests shared contacts page by page until the last page has been stored
    private fun getSharedContacts(listener : OnContactsFetched?) {
        // The page is copied because page is shared state, so the completion test compares against
        // the page this request actually asked for.
        val current = page
        CBContactsRequests.getSharedContacts(current, 0L, {
            // A null response stops the paging without calling the listener.
            if (it != null) {
                val shareContacts: MutableList<CBContactBean> = mutableListOf()
                if (it.contactList != null && it.contactList.isNotEmpty()) {
                    for (i in 0 until it.contactList.size) {
                        val contact: CBContactBean? = it.contactList[i]
                        // A null entry in the list throws here.
                        contact!!.isSharedContact = true
                        // A shared contact comes from the server, so it is never uploaded as the user's own.
                        contact.isUploaded = true
                        shareContacts.add(contact)
                    }
                }
                // Each page is stored as it arrives, even when it is empty, so an error on a later
                // page keeps the pages already stored.
                CBData.getInstance().upsertSharedContacts(shareContacts)
                // With totalPages 3, pages 1, 2 and 3 are requested and page 3 ends the run; a
                // totalPages of 0 ends it after page 1. Only then is the server time saved and the
                // contact checks and upload task run.
                if (current >= it.queryDetails.totalPages) {
                    CBPreferences.saveLastContactSharedUpdated(it.queryDetails.currentServerTime)
                    CBDataManager.diagnoseContacts()
                    CBNabTaskGenerator.executeContacts(false)
                    page = 1
                    listener?.onSuccess()
                }else {
                    // The next request goes out only after this page is stored, so pages are
                    // fetched one at a time and in order.
                    page = current + 1
                    getSharedContacts(listener)
                }
            }
        }, {
            Log.d("log.circleback", "Error while fetching contacts: $it")
            // On an error the listener hears onFailed and page keeps its value until the next
            // fetchSharedContacts.
            listener?.onFailed()
        })
    }
}
