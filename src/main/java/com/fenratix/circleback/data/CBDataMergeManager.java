/*
 * Finds contacts that look like duplicates by comparing fields pairwise, then merges them or
 * records them as suggestions. diagnoseContacts loads stored contacts and hands them to
 * autoMergeContacts, which merges matched pairs in storage, deletes the absorbed contacts through
 * CBCrudManager and then rebuilds duplicate suggestions. getAutoMergedContacts runs the same
 * matching on an in-memory list and reports the result through a ParseContactListener without
 * writing to storage. The two mergeContacts overloads merge contacts the user chose and send a
 * delete and an update request. The matcher methods share two pair sets, which each automatic pass
 * clears before it starts matching.
 */
package com.fenratix.circleback.data;

import android.database.Cursor;
import android.util.Pair;

import com.fenratix.circleback.bean.CBDupeSuggestionBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.ContactUploadBean;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;
import com.fenratix.circleback.nabUpload.ParseContactListener;
import com.fenratix.circleback.ocr.UtilityKt;
import com.fenratix.circleback.util.CBLog;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds pair sets that the matcher methods fill; each automatic pass clears them first, so results
 * from one pass never carry into the next.
 */
public class CBDataMergeManager {
    /**
     * Only read in getInstance; this class never assigns it.
     */
    private static CBDataMergeManager mergeManager;
    /**
     * Contact id pairs that autoMergeContacts re-reads from storage; since the nested loops visit
     * both orders, a match usually adds both (A, B) and (B, A).
     */
    private final Set<Pair<String, String>> pairsForMerge = new HashSet<>();
    /**
     * Bean pairs that getAutoMergedContacts merges in memory; filled alongside pairsForMerge by
     * the same matcher calls.
     */
    private final Set<Pair<CBContactBean, CBContactBean>> contactPairs = new HashSet<>();

    /**
     * Returns mergeManager when it is set, otherwise a new instance, which starts with empty pair
     * sets and is not kept in mergeManager.
     */
    public static CBDataMergeManager getInstance() {
        if (mergeManager == null) {
            return new CBDataMergeManager();
        }
        return mergeManager;
    }

    /**
     * Reads every contact row from getAllContactsWithoutShare, maps each "_id" to a contactId with
     * getContactID, and loads the full bean; rows whose bean is null are skipped. The collected
     * list is merged only after the cursor has been closed.
     */
    public void diagnoseContacts() {
        Cursor c = CBData.getInstance().getAllContactsWithoutShare();
        ArrayList<CBContactBean> tmpContactsCopy = new ArrayList<>();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    c.moveToFirst();
                    // An Exception thrown part-way through the rows is swallowed after the cursor
                    // closes, so the contacts read before it are still merged at the end.
                    try {
                        do {
                            int androidSourceId = c.getInt(c.getColumnIndex("_id"));

                            String contactId = CBData.getInstance().getContactID(androidSourceId);
                            CBContactBean contact = CBData.getContact(contactId);
                            if (contact != null) {
                                tmpContactsCopy.add(contact);
                            }
                        } while (c.moveToNext());
                    } catch (Exception e) {
                    } finally {
                        c.close();
                    }
                } else {
                    c.close();
                }
            } catch (Exception ex) {
            } catch (Throwable t) {
                // Still merge whatever was loaded before the error propagates
                autoMergeContacts(tmpContactsCopy);
                throw t;
            }
        }
        // Reached after a normal read, an empty or null cursor (empty list), or a swallowed
        // Exception.
        autoMergeContacts(tmpContactsCopy);
    }

    /**
     * Compares every contact with every other contact, which is n times n checks, and collects
     * matches into the pair sets. Each id pair found is then merged in storage, the absorbed
     * contacts are deleted, and duplicate suggestions are rebuilt.
     */
    private void autoMergeContacts(List<CBContactBean> tmpContactsCopy) {
        pairsForMerge.clear();
        contactPairs.clear();
        for (CBContactBean tmpContact : tmpContactsCopy) {
            for (int i = 0; i < tmpContactsCopy.size(); i++) {
                // A null contactId on either side ends the whole method here, so nothing is merged
                // or deleted and no suggestions are prepared, even for pairs matched earlier.
                if (tmpContact.contactId == null || tmpContactsCopy.get(i).contactId == null) {
                    return;
                }
                // Skips comparing a contact with itself; ids are compared ignoring case, so ids
                // differing only in case count as the same contact.
                if (!tmpContact.contactId.equalsIgnoreCase(tmpContactsCopy.get(i).contactId)) {
                    // All seven matchers run for every pair. Their empty or non-empty field
                    // preconditions split pairs into mostly separate cases, and the pair sets drop
                    // exact repeats.
                    phoneAndCompany(tmpContact, tmpContactsCopy.get(i));
                    email(tmpContact, tmpContactsCopy.get(i));
                    firstName(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastName(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNameCompany(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNameEmail(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNamePhone(tmpContact, tmpContactsCopy.get(i));
                }
            }
        }

        ArrayList<String> deletedContactIds = new ArrayList<>();
        // Both orders of a pair can reach this loop. Each surviving pair is re-read from storage,
        // so any contact deleted by an earlier iteration comes back from CBData.getContact however
        // that method handles deleted ids.
        for (Pair<String, String> pair : pairsForMerge) {
            CBContactBean firstContact = CBData.getContact(pair.first);
            CBContactBean secondContact = CBData.getContact(pair.second);
            if (firstContact != null && secondContact != null) {
                // Merge rule, shared with the other merge paths: single-valued fields keep the
                // survivor's value and take the absorbed contact's value only when the survivor's
                // is null. List fields are appended in full before the result goes through
                // cleanContact.
                firstContact.profile = firstContact.profile == null ? secondContact.profile : firstContact.profile;
                firstContact.suggestionId = firstContact.suggestionId == null ? secondContact.suggestionId : firstContact.suggestionId;
                firstContact.jobs.addAll(secondContact.jobs);
                firstContact.addresses.addAll(secondContact.addresses);
                firstContact.phones.addAll(secondContact.phones);
                firstContact.emails.addAll(secondContact.emails);
                firstContact.urls.addAll(secondContact.urls);
                firstContact.socialProfiles.addAll(secondContact.socialProfiles);
                firstContact.notes.addAll(secondContact.notes);
                firstContact.ims.addAll(secondContact.ims);
                firstContact.prefix = firstContact.prefix == null ? secondContact.prefix : firstContact.prefix;
                firstContact.userId = firstContact.userId == null ? secondContact.userId : firstContact.userId;

                // The absorbed contact is deleted locally right away, but its id is also kept so
                // that deleteDuplicates can send all deletions through CBCrudManager in one
                // request after the loop.
                deletedContactIds.add(secondContact.contactId);
                CBData.getInstance().deleteContact(secondContact.contactId);
                CBContactBean cleanContact = CBDataManager.INSTANCE.cleanContact(firstContact);
                // Marks the saved survivor as having come from a duplicate merge.
                cleanContact.isDuplicateInSource = true;
                CBData.getInstance().upsertContact(cleanContact, false);
            }
        }
        // Runs after all local deletes and upserts, so prepareDuplicatesSuggestions reads the
        // contact store as the merges left it.
        deleteDuplicates(deletedContactIds);
        prepareDuplicatesSuggestions();
    }

    /**
     * Runs the same all-pairs matching on an in-memory list and touches no storage. It reports
     * progress once per outer contact and delivers the final list through
     * listener.onParseCompleted.
     */
    public void getAutoMergedContacts(List<CBContactBean> tmpContactsCopy, ParseContactListener listener) {
        // Keyed by contactId, so a merged-away contact can be dropped by id and a reverse pair can
        // be recognised as already handled.
        HashMap<String, CBContactBean> finalContacts = new HashMap<>();
        pairsForMerge.clear();
        contactPairs.clear();
        int counter = 1;
        for (CBContactBean tmpContact : tmpContactsCopy) {
            for (int i = 0; i < tmpContactsCopy.size(); i++) {
                // Unlike autoMergeContacts, a null contactId here only skips that one comparison
                // instead of ending the method.
                if (tmpContact.contactId != null && tmpContactsCopy.get(i).contactId != null && !tmpContact.contactId.equalsIgnoreCase(tmpContactsCopy.get(i).contactId)) {
                    finalContacts.put(tmpContact.contactId, tmpContact);

                    phoneAndCompany(tmpContact, tmpContactsCopy.get(i));
                    email(tmpContact, tmpContactsCopy.get(i));
                    firstName(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastName(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNameCompany(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNameEmail(tmpContact, tmpContactsCopy.get(i));
                    firstNameLastNamePhone(tmpContact, tmpContactsCopy.get(i));
                }
            }
            // Reports progress as (total, done); with 3 contacts the calls are (3,1), (3,2),
            // (3,3).
            listener.onDiagnoseProcess(tmpContactsCopy.size(), counter);
            counter++;

        }
        // With no matches the caller gets the original list object back, in its original order.
        if (contactPairs.isEmpty()) {
            listener.onParseCompleted(tmpContactsCopy);
        } else {
            // Fills the map with every contact so that any contact without a match is still
            // returned.
            for (int i=0;i<tmpContactsCopy.size();i++){
                finalContacts.put(tmpContactsCopy.get(i).contactId, tmpContactsCopy.get(i));
            }
            for (Pair<CBContactBean, CBContactBean> pair : contactPairs) {
                CBContactBean firstContact = pair.first;
                CBContactBean secondContact = pair.second;
                // The containsKey checks stop reverse pairs. For example, after (A, B) merges B
                // into A and removes B, the later (B, A) fails because B is no longer a key, so A
                // is never merged back into B.
                if (firstContact != null && secondContact != null
                        && finalContacts.containsKey(firstContact.contactId) && finalContacts.containsKey(secondContact.contactId)) {
                    firstContact.profile = firstContact.profile == null ? secondContact.profile : firstContact.profile;
                    firstContact.suggestionId = firstContact.suggestionId == null ? secondContact.suggestionId : firstContact.suggestionId;
                    firstContact.jobs.addAll(secondContact.jobs);
                    firstContact.addresses.addAll(secondContact.addresses);
                    firstContact.phones.addAll(secondContact.phones);
                    firstContact.emails.addAll(secondContact.emails);
                    firstContact.urls.addAll(secondContact.urls);
                    firstContact.socialProfiles.addAll(secondContact.socialProfiles);
                    firstContact.notes.addAll(secondContact.notes);
                    firstContact.ims.addAll(secondContact.ims);
                    firstContact.prefix = firstContact.prefix == null ? secondContact.prefix : firstContact.prefix;
                    firstContact.userId = firstContact.userId == null ? secondContact.userId : firstContact.userId;

                    CBContactBean cleanContact = CBDataManager.INSTANCE.cleanContact(firstContact);
                    cleanContact.isDuplicateInSource = true;

                    // The cleaned survivor replaces the original under its id, but later pairs
                    // still hold the original bean objects taken from contactPairs.
                    finalContacts.put(firstContact.contactId, cleanContact);
                    finalContacts.remove(secondContact.contactId);
                }
            }
            // The result order follows HashMap iteration, not the input order.
            Collection<CBContactBean> values=finalContacts.values();

            listener.onParseCompleted(new ArrayList<>(values));

        }
    }

    /**
     * Matches two contacts that have no first or last name but both have phones and jobs. It pairs
     * them if any phone matches after UtilityKt.normalizeContact, or if any organization matches
     * after trimming and ignoring case. Either shared phone or shared company alone is enough.
     */
    private void phoneAndCompany(CBContactBean firstContact, CBContactBean secondContact) {
        // firstName and lastName are dereferenced directly here and in every matcher, so these
        // methods expect both to be non-null on every contact.
        if (!firstContact.firstName.isEmpty() || !secondContact.firstName.isEmpty()) return;
        if (!firstContact.lastName.isEmpty() || !secondContact.lastName.isEmpty() || firstContact.phones.isEmpty() || secondContact.phones.isEmpty() || firstContact.jobs.isEmpty() || secondContact.jobs.isEmpty())
            return;
        for (CBPhoneBean phone : firstContact.phones) {
            for (int i = 0; i < secondContact.phones.size(); i++) {
                if (UtilityKt.normalizeContact(phone.value).equalsIgnoreCase(UtilityKt.normalizeContact(secondContact.phones.get(i).value))) {
                    pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
                    contactPairs.add(new Pair<>(firstContact, secondContact));
                }
            }
        }
        for (CBContactJobBean job : firstContact.jobs) {
            for (int i = 0; i < secondContact.jobs.size(); i++) {
                // Jobs with a null organization on either side are skipped rather than treated as
                // equal.
                if (job.organization != null && secondContact.jobs.get(i).organization != null && job.organization.trim().equalsIgnoreCase(secondContact.jobs.get(i).organization.trim())) {
                    pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
                    contactPairs.add(new Pair<>(firstContact, secondContact));
                }
            }

        }
    }

    /**
     * Matches contacts that have nothing but emails: both must lack names, phones and jobs, and
     * share at least one email, compared trimmed and ignoring case.
     */
    private void email(CBContactBean firstContact, CBContactBean secondContact) {
        if (!firstContact.firstName.isEmpty() || !secondContact.firstName.isEmpty()) return;
        if (!firstContact.lastName.isEmpty() || !secondContact.lastName.isEmpty()) return;
        if (!firstContact.phones.isEmpty() || !secondContact.phones.isEmpty()) return;
        if (!firstContact.jobs.isEmpty() || !secondContact.jobs.isEmpty()) return;
        if (firstContact.emails.isEmpty() || secondContact.emails.isEmpty()) return;

        for (CBEmailBean email : firstContact.emails) {
            for (int i = 0; i < secondContact.emails.size(); i++) {
                // Email values are trimmed without a null check, so a null email value would throw
                // here.
                if (email.value.trim().equalsIgnoreCase(secondContact.emails.get(i).value.trim())) {
                    pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
                    contactPairs.add(new Pair<>(firstContact, secondContact));
                }
            }
        }
    }

    /**
     * Matches contacts identified only by a first name: no emails, last names, phones or jobs on
     * either side. " Anna" and "anna" pair because both sides are trimmed and compared ignoring
     * case.
     */
    private void firstName(CBContactBean firstContact, CBContactBean secondContact) {

        if (!firstContact.emails.isEmpty() || !secondContact.emails.isEmpty()) return;
        if (!firstContact.lastName.isEmpty() || !secondContact.lastName.isEmpty()) return;
        if (!firstContact.phones.isEmpty() || !secondContact.phones.isEmpty()) return;
        if (!firstContact.jobs.isEmpty() || !secondContact.jobs.isEmpty()) return;
        if (firstContact.firstName.isEmpty() || secondContact.firstName.isEmpty()) return;

        if (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())) {
            pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
            contactPairs.add(new Pair<>(firstContact, secondContact));
        }
    }

    /**
     * Matches contacts with no emails or phones, equal first and last names, and the same number
     * of jobs where at least one job pair agrees on both organization and title. Last names are
     * not required to be non-empty, so two empty last names count as equal.
     */
    private void firstNameLastNameCompany(CBContactBean firstContact, CBContactBean secondContact) {
        boolean isCompanyOK = false;
        if (!firstContact.emails.isEmpty() || !secondContact.emails.isEmpty()) return;
        if (!firstContact.phones.isEmpty() || !secondContact.phones.isEmpty()) return;
        if (firstContact.firstName.isEmpty() || secondContact.firstName.isEmpty()) return;
        if (firstContact.jobs.isEmpty() || secondContact.jobs.isEmpty()) return;
        // Equal job counts are required, yet only one matching job pair is needed; with jobs
        // [Acme/CTO, Beta/Dev] and [Acme/CTO, Gamma/QA] the check passes.
        if (firstContact.jobs.size() != secondContact.jobs.size()) return;

        for (CBContactJobBean job : firstContact.jobs) {
            for (int i = 0; i < secondContact.jobs.size(); i++) {
                if (job.organization != null
                        && secondContact.jobs.get(i).organization != null
                        && job.title != null
                        && secondContact.jobs.get(i).title != null) {
                    // The OR-assignment keeps isCompanyOK true once any pair matches; job pairs
                    // with a null organization or title never contribute.
                    isCompanyOK |= job.organization.trim().equalsIgnoreCase(secondContact.jobs.get(i).organization.trim())
                            && job.title.trim().equalsIgnoreCase(secondContact.jobs.get(i).title.trim());
                }
            }
        }

        if (!isCompanyOK) return;
        if (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
            contactPairs.add(new Pair<>(firstContact, secondContact));
        }
    }

    /**
     * Matches contacts with equal non-empty first and last names and at least one shared email;
     * phones and jobs are not considered.
     */
    private void firstNameLastNameEmail(CBContactBean firstContact, CBContactBean secondContact) {
        if (firstContact.firstName.isEmpty() || secondContact.firstName.isEmpty()) return;
        if (firstContact.lastName.isEmpty() || secondContact.lastName.isEmpty()) return;
        if (firstContact.emails.isEmpty() || secondContact.emails.isEmpty()) return;

        if (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            for (CBEmailBean email : firstContact.emails) {
                for (int i = 0; i < secondContact.emails.size(); i++) {
                    if (email.value.trim().equalsIgnoreCase(secondContact.emails.get(i).value.trim())) {
                        pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
                        contactPairs.add(new Pair<>(firstContact, secondContact));
                    }
                }

            }
        }
    }

    /**
     * Matches contacts with no emails or phones and equal non-empty first and last names, whatever
     * their jobs. For pairs that also have equal jobs it fires together with
     * firstNameLastNameCompany, and the set keeps one entry.
     */
    private void firstNameLastName(CBContactBean firstContact, CBContactBean secondContact) {
        if (!firstContact.emails.isEmpty() || !secondContact.emails.isEmpty()) return;
        if (!firstContact.phones.isEmpty() || !secondContact.phones.isEmpty()) return;
        if (firstContact.firstName.isEmpty() || secondContact.firstName.isEmpty()) return;
        if (firstContact.lastName.isEmpty() || secondContact.lastName.isEmpty()) return;

        if (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
            contactPairs.add(new Pair<>(firstContact, secondContact));
        }
    }

    /**
     * Matches contacts with no emails, equal non-empty first and last names, and at least one
     * phone equal after UtilityKt.normalizeContact; jobs are ignored.
     */
    private void firstNameLastNamePhone(CBContactBean firstContact, CBContactBean secondContact) {
        if (!firstContact.emails.isEmpty() || !secondContact.emails.isEmpty()) return;
        if (firstContact.phones.isEmpty() || secondContact.phones.isEmpty()) return;
        if (firstContact.firstName.isEmpty() || secondContact.firstName.isEmpty()) return;
        if (firstContact.lastName.isEmpty() || secondContact.lastName.isEmpty()) return;

        if (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            for (CBPhoneBean phone : firstContact.phones) {
                for (int i = 0; i < secondContact.phones.size(); i++) {
                    if (UtilityKt.normalizeContact(phone.value).equalsIgnoreCase(UtilityKt.normalizeContact(secondContact.phones.get(i).value))) {
                        pairsForMerge.add(new Pair<>(firstContact.contactId, secondContact.contactId));
                        contactPairs.add(new Pair<>(firstContact, secondContact));
                    }
                }

            }

        }
    }

    /**
     * Re-reads all stored contacts and, for each one, collects the ids of others that
     * makeSuggestions links to it. Each group of at least two ids is sorted and stored as a
     * duplicate suggestion, marked as ignored when its group id matches one in the ignored list.
     */
    private void prepareDuplicatesSuggestions() {

        // Keyed by dupeSuggestionGroupId, so groups that end up with the same id are saved once.
        HashMap<String, CBDupeSuggestionBean> ambiguousDuplicates;
        List<CBContactBean> contacts = new ArrayList<>();
        Cursor c;
        c = CBData.getInstance().getAllContactsWithoutShare();
        // Same cursor walk as diagnoseContacts; an Exception part-way through keeps the contacts
        // read so far.
        if (c != null && c.moveToFirst()) {
            c.moveToFirst();
            try {
                do {
                    int androidSourceId = c.getInt(c.getColumnIndex("_id"));
                    String contactId = CBData.getInstance().getContactID(androidSourceId);
                    CBContactBean contact = CBData.getContact(contactId);
                    if (contact != null) {
                        contacts.add(contact);
                    }
                } while (c.moveToNext());
            } catch (Exception e) {
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }

        ambiguousDuplicates = new HashMap<>();
        // Sorting before insertion lets mirror groups collapse. If A and B only match each other,
        // A yields [A, B] and B yields [B, A], which sorts to [A, B], so one group remains. If A
        // matches B and C but B matches only A, both [A, B, C] and [A, B] are kept.
        Set<ArrayList<String>> duplicates = new HashSet<>();
        for (CBContactBean contact : contacts) {
            ArrayList<String> tempArray = new ArrayList<>();
            tempArray.add(contact.contactId);
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null && contacts.get(i).contactId != null && contact.contactId != null && !contact.contactId.equalsIgnoreCase(contacts.get(i).contactId)) {
                    String id = makeSuggestions(contact, contacts.get(i));
                    if (!CBUtil.isEmpty(id))
                        tempArray.add(id);
                }
            }
            if (tempArray.size() >= 2) {
                Collections.sort(tempArray);
                duplicates.add(tempArray);
            }
        }
        for (ArrayList<String> list : duplicates) {
            CBDupeSuggestionBean cbDupeSuggestionBean = new CBDupeSuggestionBean();
            for (int i = 0; i < list.size(); i++) {
                // The group id is the sorted ids appended in order to whatever
                // dupeSuggestionGroupId a new bean starts with, so identical id sets always give
                // the same group id.
                cbDupeSuggestionBean.dupeSuggestionGroupId = cbDupeSuggestionBean.dupeSuggestionGroupId + list.get(i);
            }
            cbDupeSuggestionBean.contactList.addAll(list);
            // Fetched again for every group; an ignored group is still saved, carrying isIgnored
            // true.
            List<CBDupeSuggestionBean> ignoredDuplicateList = CBDataManager.INSTANCE.getIgnoredDuplicates();
            if (ignoredDuplicateList.isEmpty()) {
                ambiguousDuplicates.put(cbDupeSuggestionBean.dupeSuggestionGroupId, cbDupeSuggestionBean);
            } else {
                for (int j = 0; j < ignoredDuplicateList.size(); j++) {
                    // isIgnored accumulates by OR over the whole ignored list; putting under the
                    // same key on each pass leaves just the final bean.
                    cbDupeSuggestionBean.isIgnored = cbDupeSuggestionBean.isIgnored
                            || ignoredDuplicateList.get(j).dupeSuggestionGroupId.equalsIgnoreCase(cbDupeSuggestionBean.dupeSuggestionGroupId);
                    ambiguousDuplicates.put(cbDupeSuggestionBean.dupeSuggestionGroupId, cbDupeSuggestionBean);
                }
            }

        }
        // Nothing is saved when no group was found.
        if (!ambiguousDuplicates.isEmpty()) {
            CBDataManager.INSTANCE.saveDuplicates(ambiguousDuplicates);
        }
    }

    /**
     * Returns secondContact.contactId as soon as one rule matches, otherwise null. The rules are
     * tried in order: equal non-empty first and last names; a shared email; a shared phone; a
     * shared email with equal last names; a shared phone with equal last names.
     */
    private String makeSuggestions(CBContactBean firstContact, CBContactBean secondContact) {
        if (!firstContact.firstName.isEmpty()
                && !secondContact.firstName.isEmpty()
                && !firstContact.lastName.isEmpty()
                && !secondContact.lastName.isEmpty()
                && firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            return secondContact.contactId;

        } else if (!firstContact.emails.isEmpty() && !secondContact.emails.isEmpty() && (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                || (firstContact.firstName.isEmpty() && !secondContact.firstName.isEmpty()) || (!firstContact.firstName.isEmpty() && secondContact.firstName.isEmpty()))) {
            for (int i = 0; i < firstContact.emails.size(); i++) {
                // Blank or null email values are skipped on both sides, so two empty emails never
                // count as a match.
                if (firstContact.emails.get(i).value == null || firstContact.emails.get(i).value.trim().isEmpty()) continue;
                for (int j = 0; j < secondContact.emails.size(); j++) {
                    if (secondContact.emails.get(j).value == null || secondContact.emails.get(j).value.trim().isEmpty()) continue;
                    if (firstContact.emails.get(i).value.trim().equalsIgnoreCase(secondContact.emails.get(j).value.trim())) {
                        return secondContact.contactId;
                    }
                }
            }
        }
        if (!firstContact.phones.isEmpty() && !secondContact.phones.isEmpty() && (firstContact.firstName.trim().equalsIgnoreCase(secondContact.firstName.trim())
                || (firstContact.firstName.isEmpty() && !secondContact.firstName.isEmpty()) || (!firstContact.firstName.isEmpty() && secondContact.firstName.isEmpty()))) {
            for (int i = 0; i < firstContact.phones.size(); i++) {
                // Only the second contact's phone entries are null-checked; the first contact's
                // phone values are trimmed directly.
                if (!firstContact.phones.get(i).value.trim().isEmpty()) {
                    for (int j = 0; j < secondContact.phones.size(); j++) {
                        if(secondContact.phones.get(j)==null || secondContact.phones.get(j).value==null || secondContact.phones.get(j).value.trim().isEmpty()) continue;
                        if (UtilityKt.normalizeContact(firstContact.phones.get(i).value).equalsIgnoreCase(UtilityKt.normalizeContact(secondContact.phones.get(j).value))) {
                            return secondContact.contactId;

                        }
                    }
                }
            }
        }
        // Reached when the name-based email and phone rules found nothing; it retries the email
        // match using equal last names instead of first names.
        if (!firstContact.emails.isEmpty() && !secondContact.emails.isEmpty() && !firstContact.lastName.isEmpty() && !secondContact.lastName.isEmpty() && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            for (int i = 0; i < firstContact.emails.size(); i++) {
                if (!firstContact.emails.get(i).value.trim().isEmpty()) {
                    for (int j = 0; j < secondContact.emails.size(); j++) {
                        if (!secondContact.emails.get(j).value.trim().isEmpty()) {
                            if (firstContact.emails.get(i).value.trim().equalsIgnoreCase(secondContact.emails.get(j).value.trim())) {
                                return secondContact.contactId;
                            }
                        }

                    }
                }
            }

        }
        // Same retry for phones: equal non-empty last names plus a normalized phone match.
        if (!firstContact.phones.isEmpty() && !secondContact.phones.isEmpty() && !firstContact.lastName.isEmpty() && !secondContact.lastName.isEmpty() && firstContact.lastName.trim().equalsIgnoreCase(secondContact.lastName.trim())) {
            for (int i = 0; i < firstContact.phones.size(); i++) {
                if (!firstContact.phones.get(i).value.trim().isEmpty()) {
                    for (int j = 0; j < secondContact.phones.size(); j++) {
                        if (!secondContact.phones.get(j).value.trim().isEmpty()) {
                            if (UtilityKt.normalizeContact(firstContact.phones.get(i).value).equalsIgnoreCase(UtilityKt.normalizeContact(secondContact.phones.get(j).value))) {
                                return secondContact.contactId;
                            }

                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Merges the listed contacts into the first one, in list order, using the same fill-if-null
     * and append rules as the automatic merge. The others are deleted and the survivor is updated
     * through CBCrudManager. With fewer than two ids it reports completion with null and does
     * nothing else.
     */
    public void mergeContacts(List<String> duplicateContactIds, ArrayList<String> groupIds, final MergeListener listener) {
        final ArrayList<CBContactBean> deleteSources = new ArrayList<>();
        for (int i = 0; i < duplicateContactIds.size(); i++) {
            // Every id is looked up before any check, so an unknown id shows up here as a null
            // entry.
            deleteSources.add(CBData.getContact(duplicateContactIds.get(i)));
        }
        if (deleteSources.size() > 1) {
            CBContactBean resultContact = deleteSources.get(0);
            // A missing survivor fails before anything changes. A missing later contact fails
            // part-way, after the survivor's in-memory bean has already absorbed the earlier ones,
            // but before any request is sent.
            if (resultContact == null) {
                listener.onMergeFailed();
                return;
            }
            final ArrayList<String> deletedContactIds = new ArrayList<>();
            for (int i = 0; i < deleteSources.size(); i++) {
                if (i != 0) {
                    CBContactBean currentBean = deleteSources.get(i);
                    if (currentBean == null) {
                        listener.onMergeFailed();
                        return;
                    }
                    deletedContactIds.add(currentBean.contactId);
                    resultContact.profile = resultContact.profile == null ? currentBean.profile : resultContact.profile;
                    resultContact.suggestionId = resultContact.suggestionId == null ? currentBean.suggestionId : resultContact.suggestionId;
                    resultContact.jobs.addAll(currentBean.jobs);
                    resultContact.addresses.addAll(currentBean.addresses);
                    resultContact.phones.addAll(currentBean.phones);
                    resultContact.emails.addAll(currentBean.emails);
                    resultContact.urls.addAll(currentBean.urls);
                    resultContact.socialProfiles.addAll(currentBean.socialProfiles);
                    resultContact.notes.addAll(currentBean.notes);
                    resultContact.ims.addAll(currentBean.ims);
                    resultContact.prefix = resultContact.prefix == null ? currentBean.prefix : resultContact.prefix;
                    resultContact.userId = resultContact.userId == null ? currentBean.userId : resultContact.userId;
                }
            }
            final CBContactBean cleanContact = CBDataManager.INSTANCE.cleanContact(resultContact);
            // Both requests are sent one after the other without waiting. On the delete side,
            // online removes the duplicate groups and reports completion with null, offline
            // removes the groups without reporting, and an error reports failure.
            CBCrudManager.INSTANCE.deleteContact(deletedContactIds, new OnNetworkActions() {
                @Override
                public void online(CBContactBean contactBean) {
                    if (!groupIds.isEmpty()) {
                        CBDataManager.INSTANCE.removeDuplicateByIds(groupIds);
                    }

                    listener.onMergeCompleted(null);
                }

                @Override
                public void offline() {
                    if (!groupIds.isEmpty()) {
                        CBDataManager.INSTANCE.removeDuplicateByIds(groupIds);
                    }

                }

                @Override
                public void onError(String error) {
                    listener.onMergeFailed();
                }
            });
            final ContactUploadBean uploadBean = new ContactUploadBean();
            // cleanContact is applied again to the already-cleaned survivor before upload.
            uploadBean.contact = CBDataManager.INSTANCE.cleanContact(cleanContact);
            // On the update side, online only upserts locally and does not call the listener,
            // offline reports the survivor's id, and an error reports failure. The listener can
            // therefore hear from both requests.
            CBCrudManager.INSTANCE.updateContact(uploadBean, new OnNetworkActions() {
                @Override
                public void online(CBContactBean contactBean) {

                    CBData.getInstance().upsertContact(uploadBean.contact, false);

                }

                @Override
                public void offline() {
                    listener.onMergeCompleted(uploadBean.contact.contactId);
                }

                @Override
                public void onError(String error) {
                    listener.onMergeFailed();
                }
            });

        } else {
            listener.onMergeCompleted(null);

        }
    }

    /**
     * Manual merge: the survivor, the first id in mergeModel.contactIds, takes its names and one
     * primary job from the model, then absorbs the other contacts by the usual rules. It sends a
     * delete and an update request; with fewer than two ids it only reports completion with null.
     */
    public void mergeContacts(final ManualMergeModel mergeModel, final MergeListener listener) {
        final ArrayList<CBContactBean> deleteSources = new ArrayList<>();
        for (int i = 0; i < mergeModel.contactIds.size(); i++) {
            deleteSources.add(CBData.getContact(mergeModel.contactIds.get(i)));
        }
        if (deleteSources.size() > 1) {
            CBContactBean resultContact = deleteSources.get(0);
            if (resultContact == null) {
                listener.onMergeFailed();
                return;
            }
            resultContact.firstName=mergeModel.firstName;
            resultContact.lastName=mergeModel.lastName;
            // Clearing drops the survivor's own jobs, but the jobs of the absorbed contacts are
            // still appended below, so the result holds the model's job first followed by theirs.
            resultContact.jobs.clear();
            CBContactJobBean currentJob =new CBContactJobBean();
            currentJob.title=mergeModel.jobTitle;
            currentJob.organization=mergeModel.organization;
            currentJob.isPrimary=true;
            resultContact.jobs.add(currentJob);
            final ArrayList<String> deletedContactIds = new ArrayList<>();
            for (int i = 0; i < deleteSources.size(); i++) {
                if (i != 0) {
                    CBContactBean currentBean = deleteSources.get(i);
                    if (currentBean == null) {
                        listener.onMergeFailed();
                        return;
                    }
                    deletedContactIds.add(currentBean.contactId);
                    resultContact.profile = resultContact.profile == null ? currentBean.profile : resultContact.profile;
                    resultContact.suggestionId = resultContact.suggestionId == null ? currentBean.suggestionId : resultContact.suggestionId;
                    resultContact.jobs.addAll(currentBean.jobs);
                    resultContact.addresses.addAll(currentBean.addresses);
                    resultContact.phones.addAll(currentBean.phones);
                    resultContact.emails.addAll(currentBean.emails);
                    resultContact.urls.addAll(currentBean.urls);
                    resultContact.socialProfiles.addAll(currentBean.socialProfiles);
                    resultContact.notes.addAll(currentBean.notes);
                    resultContact.ims.addAll(currentBean.ims);
                    resultContact.prefix = resultContact.prefix == null ? currentBean.prefix : resultContact.prefix;
                    resultContact.userId = resultContact.userId == null ? currentBean.userId : resultContact.userId;
                }
            }
            // The delete clears mergeModel.groupId from the duplicate store both online and
            // offline; a delete error is not reported to the listener.
            CBCrudManager.INSTANCE.deleteContact(deletedContactIds, new OnNetworkActions() {
                @Override
                public void online(CBContactBean contactBean) {
                    ArrayList<String> duplicateGroupId = new ArrayList<>();
                    duplicateGroupId.add(mergeModel.groupId);
                    CBDataManager.INSTANCE.removeDuplicateByIds(duplicateGroupId);
                }

                @Override
                public void offline() {
                    ArrayList<String> duplicateGroupId = new ArrayList<>();
                    duplicateGroupId.add(mergeModel.groupId);
                    CBDataManager.INSTANCE.removeDuplicateByIds(duplicateGroupId);
                }

                @Override
                public void onError(String error) {
                }
            });
            final ContactUploadBean uploadBean = new ContactUploadBean();
            uploadBean.contact = CBDataManager.INSTANCE.cleanContact(resultContact);
            // Completion comes from the update alone: online upserts locally and then reports the
            // id, offline reports the id without a local upsert, and an error reports failure.
            CBCrudManager.INSTANCE.updateContact(uploadBean, new OnNetworkActions() {
                @Override
                public void online(CBContactBean contactBean) {
                    CBData.getInstance().upsertContact(uploadBean.contact, false);
                    listener.onMergeCompleted(uploadBean.contact.contactId);
                }

                @Override
                public void offline() {
                    listener.onMergeCompleted(uploadBean.contact.contactId);
                }

                @Override
                public void onError(String error) {
                    listener.onMergeFailed();
                }
            });

        } else {
            listener.onMergeCompleted(null);

        }
    }

    /**
     * Sends one CBCrudManager delete for all contacts absorbed by autoMergeContacts, only when
     * there is at least one. Online and offline both just log the count, and an error is ignored.
     */
    private void deleteDuplicates(final ArrayList<String> deletedContactIds) {
        if (!deletedContactIds.isEmpty()) {
            CBCrudManager.INSTANCE.deleteContact(deletedContactIds, new OnNetworkActions() {
                @Override
                public void online(CBContactBean contactBean) {
                    CBLog.log("Auto Merged Duplicates Deleted count" + deletedContactIds.size());
                }

                @Override
                public void offline() {
                    CBLog.log("Auto Merged Duplicates Deleted count" + deletedContactIds.size());

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    /**
     * Callback for the manual merge methods; onMergeCompleted receives the survivor's contactId,
     * or null when there was nothing to merge or when the delete request reports first.
     */
    public interface MergeListener {
        void onMergeCompleted(String contactId);

        void onMergeFailed();
    }
}
