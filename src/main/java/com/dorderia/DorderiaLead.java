package com.dorderia;

import b.c.f;

import com.dorderia.errors.MktoException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject holding lead fields under the KEY_ names. Every String value over 200 characters is
 * cut to its first 200 before being stored.
 */
public class DorderiaLead extends JSONObject {
	public static final String KEY_LAST_NAME = "lastName";
	public static final String KEY_FIRST_NAME = "firstName";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_POSTAL_CODE = "postalCode";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TWITTER = "twitterId";
	public static final String KEY_FACEBOOK = "facebookId";
	public static final String KEY_LINKEDIN = "linkedinId";
	public static final String KEY_LEAD_SOURCE = "leadSource";
	public static final String KEY_BIRTHDAY = "dateOfBirth";
	public static final String KEY_FACEBOOK_PROFILE_URL = "facebookProfileURL";
	public static final String KEY_FACEBOOK_PROFILE_PIC = "facebookPhotoURL";

	/**
	 * The truncation log messages hard-code 200, so they must change together with this value.
	 */
	private static final int ClIENT_MAX_STRING_LENGTH = 200;

	private void set(String key, boolean value) {
		try {
			this.put(key, value);
		} catch (JSONException e) {
			f.c("MktoLead - Key is null.");
		}
	}

	/**
	 * Sets the values for a custom field.
	 * @param fieldName the name of the field
	 * @param value the value to store in the field
	 */
	public void setCustomField(String fieldName, String value) {
		// Limit strings truncate longer strings.
		if ((value != null) && (value.length() > ClIENT_MAX_STRING_LENGTH)) {
			// For example, a 250-character value keeps characters 0 to 199. A null value passes
			// through to putOpt.
			value = value.substring(0, ClIENT_MAX_STRING_LENGTH); 
			f.c("Truncating field " + fieldName + " to 200 characters");
		}
		try {
			// putOpt does nothing when the value is null, so passing null leaves any earlier value
			// for this field in place rather than removing it.
			this.putOpt(fieldName, value);
		} catch (JSONException e) {
			f.c("Value for Field " + fieldName + " is a non-finite number.");
		}
	}

	private void set(String key, String value) {
		// Limit strings truncate longer strings.
		if ((value != null) && (value.length() > ClIENT_MAX_STRING_LENGTH)) {
			value = value.substring(0, ClIENT_MAX_STRING_LENGTH); 
			f.c("Truncating field " + key + " to 200 characters");
		}
		try {
			// Same null rule as setCustomField: a null value neither stores nor clears the key.
			this.putOpt(key, value);
		} catch (JSONException e) {
			f.c("Value for Field " + key + " is a non-finite number.");
		}
	}

	/**
	 * Sets the lead's first name.
	 * @param firstName
	 */
	public void setFirstName(String firstName) {
		set(KEY_FIRST_NAME, firstName);
	}

	/**
	 * Sets the lead's last name.
	 * @param lastName
	 */
	public void setLastName(String lastName) {
		set(KEY_LAST_NAME, lastName);
	}

	/**
	 * Sets the lead's address.
	 * @param address
	 */
	public void setAddress(String address) {
		set(KEY_ADDRESS, address);
	}

	/**
	 * Sets the lead's city.
	 * @param city
	 */
	public void setCity(String city) {
		set(KEY_CITY, city);
	}

	/**
	 * Sets the lead's state.
	 * @param state
	 */
	public void setState(String state) {
		set(KEY_STATE, state);
	}

	/**
	 * Sets the lead's country.
	 * @param country
	 */
	public void setCountry(String country) {
		set(KEY_COUNTRY, country);
	}

	/**
	 * Sets the lead's postal code.
	 * @param postalCode
	 */
	public void setPostalCode(String postalCode) {
		set(KEY_POSTAL_CODE, postalCode);
	}

	/**
	 * Sets the lead's gender.
	 * @param gender
	 */
	public void setGender(String gender) {
		set(KEY_GENDER, gender);
	}

	/**
	 * Sets the lead's email.
	 * @param email
	 * @throws MktoException 
	 */
	public void setEmail(String email) throws MktoException {
		// If f.a rejects the address, the exception is thrown before anything is stored, so any
		// earlier email stays unchanged.
		if (!f.a((CharSequence) email)) {
			throw new MktoException("Invalid email address");
		} else {
			set(KEY_EMAIL, email);
		}
	}

	/**
	 * Sets the lead's twitter id.
	 * @param twitterId
	 */
	public void setTwitterId(String twitterId) {
		set(KEY_TWITTER, twitterId);
	}

	/**
	 * Sets the lead's facebook id.
	 * @param facebookId
	 */
	public void setFacebookId(String facebookId) {
		set(KEY_FACEBOOK, facebookId);
	}

	/**
	 * Sets the lead's linkedin id.
	 * @param linkedinId
	 */
	public void setLinkedinId(String linkedinId) {
		set(KEY_LINKEDIN, linkedinId);
	}

	/**
	 * Sets the lead's source.
	 * @param leadSource
	 */
	public void setLeadSource(String leadSource) {
		set(KEY_LEAD_SOURCE, leadSource);
	}

	/**
	 * Sets the lead's birthdate.
	 * @param birthDay
	 */
	public void setBirthDay(String birthDay) {
		set(KEY_BIRTHDAY, birthDay);
	}

	/**
	 * Sets the lead's facebook profile URL.
	 * @param profileUrl
	 */
	public void setFacebookProfileURL(String profileUrl) {
		set(KEY_FACEBOOK_PROFILE_URL, profileUrl);
	}

	/**
	 * Sets the lead's facebook profile photo URL.
	 * @param profilePicUrl
	 */
	public void setFacebookProfilePicURL(String profilePicUrl) {
		set(KEY_FACEBOOK_PROFILE_PIC, profilePicUrl);
	}
}
