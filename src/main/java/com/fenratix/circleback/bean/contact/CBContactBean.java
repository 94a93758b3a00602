package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.bean.CBIgnoredFieldBean;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The CBContactBean holds information related to a contact
 *
 *
 */
public class CBContactBean implements Serializable{


	public boolean iAmMe = false;
	
	/*
	 * Bean denoting if contact is flagged for deletion
	 */
	public boolean isDeleted = false;
		
	/*
	 * Bean denoting if contact is flagged for upload queue
	 */
	public boolean isUploaded = false;
	/*
	 * Bean denoting if contact is in the archive category
	 */
	public boolean isArchive = false;
	
	/*
	 * Bean denoting if contact is flagged for favorite status
	 */
	public boolean isFavorite = false;
	
	/*
	 * Bean denoting if contact is from a scanned card
	 */
	public boolean isScanned = false;
	
	/*
	 * Bean denoting if contact is from an email scan
	 */
	public boolean isEmailScanContact = false;
	
	/*
	 * Bean denoting if contact is a shared contact
	 */
	public boolean isSharedContact = false;
	
	/*
	 * The userId this contact belongs to 
	 */
	public String userId = "";
	
	/*
	 * The id of the contact
	 */
	public String contactId;
	
	/*
	 * The url to the image for this contact
	 */
	public String imageUri = "";
	
	

	/*
	 * The name prefix (Mr. Miss)
	 */
	public String prefix = "";
	
	/*
	 * First name of the contact
	 */
	public String firstName = "";
	
	/*
	 * Last name of the contact
	 */
	public String lastName = "";
	
	/*
	 * Date the contact was created on
	 */
	public String createdOn;
	
	/*
	 * The date the contact was updated on
	 */
	public String updatedOn;
	
	/*
	 * Set to true if this contact can be unmerged (i.e. it was merged by Circleback of contacts from different external cards)
	 */
	public boolean isUnmergeable;
	
	public String requestId;
	
	/*
	 * All jobs for the contact
	 */
	public ArrayList<CBContactJobBean> jobs = new ArrayList<CBContactJobBean>();

	/*
	 * All emails for the contact
	 */
	public ArrayList<CBEmailBean> emails = new ArrayList<CBEmailBean>();

	/*
	 * All phones for the contact
	 */
	public ArrayList<CBPhoneBean> phones = new ArrayList<CBPhoneBean>();
	
	/*
	 * All addresses for the contact
	 */
	public ArrayList<CBAddressBean> addresses = new ArrayList<CBAddressBean>();
	
	/*
	 * All social profiles for the contact
	 */
	public ArrayList<CBSocialProfileBean> socialProfiles = new ArrayList<CBSocialProfileBean>();
	
	/*
	 * All ims for the contact
	 */
	public ArrayList<CBImBean> ims = new ArrayList<CBImBean>();

	/*
	 * All notes for the contact
	 */
	public ArrayList<CBNoteBean> notes = new ArrayList<CBNoteBean>();
	
	/*
	 * All urls for the contact
	 */
	
	public ArrayList<CBUrlBean> urls = new ArrayList<CBUrlBean>();
	
	
	public ArrayList<CBIgnoredFieldBean> ignoredFields = new ArrayList<CBIgnoredFieldBean>();
		
	/*
	 * The profile information for this contact
	 */
	public CBProfileBean profile;
	
	/*
	 * Server flag denoting if the contact is a duplicated because the contact came from the same source
	 */
	public boolean isDuplicateInSource;
	
	/*
	 * Server flag denoting if the contact was manually merged
	 */
	public boolean isManuallyMerged;
	
	/*
	 * Server id of the suggestion - only provided if requesting suggestion list
	 */
	public String suggestionId = "";
	
	

	

	/**
	 * Equality covers prefix, names, and the jobs, emails, phones, addresses, IMs, notes and URLs
	 * lists, then the birth date fields of the profile. Ids, flags, dates, social profiles and
	 * ignored fields do not take part.
	 */
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof CBContactBean)) {
			return false;
		}

		
		
		CBContactBean rhs = (CBContactBean) o;
		
		// Two names that CBUtil.isEmpty reports as empty match each other. Otherwise the values
		// must be equal, case-sensitive.
		if(CBUtil.isEmpty(this.prefix)){
			if(!CBUtil.isEmpty(rhs.prefix)){
				return false;
			}
		}else{
			if(!this.prefix.equals(rhs.prefix)){
				return false;
			}
		}
		
		
		if(CBUtil.isEmpty(this.firstName)){
			if(!CBUtil.isEmpty(rhs.firstName)){
				return false;
			}
		}else{
			if(!this.firstName.equals(rhs.firstName)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.lastName)){
			if(!CBUtil.isEmpty(rhs.lastName)){
				return false;
			}
		}else{
			if(!this.lastName.equals(rhs.lastName)){
				return false;
			}
		}
		
		
		// Each list must have the same size and contain the other's members in both directions,
		// ignoring order. Duplicates are not counted, so [A, A, B] equals [A, B, B].
		if(this.jobs.size() != rhs.jobs.size()){			
			return false;
		}
		for(CBContactJobBean nextJob : this.jobs){
			if(!rhs.jobs.contains(nextJob)){
				return false;
			}
		}
		for(CBContactJobBean nextJob : rhs.jobs){
			if(!this.jobs.contains(nextJob)){
				return false;
			}
		}
		
		if(this.emails.size() != rhs.emails.size()){
			return false;
		}
		for(CBEmailBean nextJob : this.emails){
			if(!rhs.emails.contains(nextJob)){
				return false;
			}
		}
		for(CBEmailBean nextJob : rhs.emails){
			if(!this.emails.contains(nextJob)){
				return false;
			}
		}
		
		if(this.phones.size() != rhs.phones.size()){
			return false;
		}
		for(CBPhoneBean nextJob : this.phones){
			if(!rhs.phones.contains(nextJob)){
				return false;
			}
		}
		for(CBPhoneBean nextJob : rhs.phones){
			if(!this.phones.contains(nextJob)){
				return false;
			}
		}
		
		
		if(this.addresses.size() != rhs.addresses.size()){
			return false;
		}
		for(CBAddressBean nextJob : this.addresses){
			if(!rhs.addresses.contains(nextJob)){
				return false;
			}
		}
		for(CBAddressBean nextJob : rhs.addresses){
			if(!this.addresses.contains(nextJob)){
				return false;
			}
		}
		
		if(this.ims.size() != rhs.ims.size()){
			return false;
		}
		for(CBImBean nextJob : this.ims){
			if(!rhs.ims.contains(nextJob)){
				return false;
			}
		}
		for(CBImBean nextJob : rhs.ims){
			if(!this.ims.contains(nextJob)){
				return false;
			}
		}
		
		
		if(this.notes.size() != rhs.notes.size()){
			return false;
		}
		for(CBNoteBean nextJob : this.notes){
			if(!rhs.notes.contains(nextJob)){
				return false;
			}
		}
		for(CBNoteBean nextJob : rhs.notes){
			if(!this.notes.contains(nextJob)){
				return false;
			}
		}
		
		if(this.urls.size() != rhs.urls.size()){
			return false;
		}
		for(CBUrlBean nextJob : this.urls){
			if(!rhs.urls.contains(nextJob)){
				return false;
			}
		}
		for(CBUrlBean nextJob : rhs.urls){
			if(!this.urls.contains(nextJob)){
				return false;
			}
		}
		
		
		// Profiles are checked last because this block returns early when both are null.
		if(this.profile == null){
			// if this is null, then the rhs must also be null
			if(rhs.profile == null){
				return true;
			}else{
				return false;
			} 
		}else if(rhs.profile == null){
			// this profile is set but the rhs profile is not
			return false;
		}else{
			if(this.profile.birthMonth != rhs.profile.birthMonth){
				return false;
			}
			
			if(this.profile.birthDay != rhs.profile.birthDay){
				return false;
			}
			if(this.profile.birthYear != rhs.profile.birthYear){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A contact counts as empty when all eight detail lists are empty. Names, prefix, ids and
	 * flags are ignored here, so a contact holding only a first name is empty.
	 */
	public boolean isEmptyContact(){
		if(this.addresses.size() > 0){
			return false;
		}
		
		if(this.emails.size() > 0){
			return false;
		}
		
		if(this.ims.size() > 0){
			return false;
		}
		
		if(this.jobs.size() > 0){
			return false;
		}
		
		if(this.notes.size() > 0){
			return false;
		}
		
		if(this.phones.size() > 0){
			return false;
		}
		
		if(this.socialProfiles.size() > 0){
			return false;
		}
		
		if(this.urls.size() > 0){
			return false;
		}
		
		return true;
	}
}
