/*
 * Describes one contact in a backup: name parts, organization, note and birthday. It also holds
 * lists of emails, URLs, phones, postal addresses, dates, instant messaging handles, social
 * profiles and account sources, each list holding small type-tagged entries.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBBackupContactBean implements Serializable {

	public String id;
	/**
	 * Defaults to "Person" unless it is set otherwise.
	 */
	public String type = "Person";
	public String familyName;
	public String givenName;
	public String middleName;
	public String namePrefix;
	public String nameSuffix;
	public String phoneticGivenName;
	public String phoneticMiddleName;
	public String phoneticFamilyName;
	public String organizationName;
	public String departmentName;
	public String jobTitle;
	public String note;
	public String previousFamilyName;

	public CBBirthdayBean birthday;
	
	/**
	 * A profile on a social service, with username, user identifier and profile URL.
	 */
	public static class CBSocialProfileBean implements Serializable {
		public String username;
		public String type;
		public String userIdentifier;
		public String urlString;
		public String service;
	}
	
	/**
	 * A typed handle on a messaging service.
	 */
	public static class CBImBean implements Serializable {
		public String username;
		public String type;
		public String service;
	}

	/**
	 * Entry type for the dates list: a typed year, day and month.
	 */
	public static class CBProfileBean implements Serializable {
		public int year;
		public int day;
		public int month;
		public String type;
	}

	public static class CBAddressBean implements Serializable {
		public String type;
		public String street;
		public String city;
		public String state;
		public String postalCode;
		public String country;
		public String ISOCountryCode;
	}

	public static class CBPhoneBean implements Serializable {
		public String type;
		public String value;
	}

	public static class CBUrlBean implements Serializable {
		public String type;
		public String value;
	}

	public static class CBEmailBean implements Serializable {
		public String type;
		public String value;
	}
	
	/**
	 * The account a contact came from, given by name and type.
	 */
	public static class CBAccountSourceBean implements Serializable {
		public String name;
		public String type;
	}

	/**
	 * Year, day and month are plain ints, so any part left unset reads as 0; the birthday field
	 * itself stays null until it is set.
	 */
	public static class CBBirthdayBean implements Serializable
	{   public int      year;
	    public int      day;
	    public int      month;
	}                            

	/**
	 * Every list starts empty rather than null, so a new contact can be iterated and added to
	 * without null checks.
	 */
	public ArrayList<CBEmailBean> emailAddresses = new ArrayList<CBBackupContactBean.CBEmailBean>();
	public ArrayList<CBUrlBean> urls = new ArrayList<CBUrlBean>();
	public ArrayList<CBPhoneBean> phoneNumbers = new ArrayList<CBPhoneBean>();
	public ArrayList<CBAddressBean> postalAddresses = new ArrayList<CBAddressBean>();
	public ArrayList<CBProfileBean> dates = new ArrayList<CBProfileBean>();
	public ArrayList<CBImBean> instantMessages = new ArrayList<CBImBean>();
	public ArrayList<CBSocialProfileBean> socialProfiles = new ArrayList<CBSocialProfileBean>();
	public ArrayList<CBAccountSourceBean> accountSources = new ArrayList<CBAccountSourceBean>();
}
