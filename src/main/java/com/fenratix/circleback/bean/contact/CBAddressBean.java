/*
 * Holds an address as seven strings that all start empty, and defines equality and hashing over
 * them so that values CBUtil.isEmpty judges empty match each other. CBContactBean's equals
 * compares address lists through List.contains, which relies on this equals.
 */
package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

/**
 * The CBAddressBean holds information related to an address
 *
 *
 */
public class CBAddressBean implements Serializable{

	/*
	 * firstline in the address
	 */
	public String address1 = "";
	
	
	
	/*
	 * Second line in an address
	 */
	public String address2 = "";
	
	/*
	 * City of address
	 */
	public String city = "";
	
	/*
	 * Country of address
	 */
	public String countryName = "";
	
	/*
	 * Postal code of address
	 */
	public String postalCode = "";
	
	/*
	 * State of address
	 */
	public String stateOrProvince = "";
	
	/*
	 * Type of address, Home, Business, Other
	 */
	public String type = "";
	
	/**
	 * Checks fields in a fixed order, from type first to countryName last, and returns false at
	 * the first difference; non-empty values are compared with case-sensitive String.equals, so
	 * "Main St" and "main st" differ.
	 */
	@Override
	public boolean equals(Object o) {
		
			if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof CBAddressBean)) {
			return false;
		}
		
		
		CBAddressBean rhs = (CBAddressBean) o;
		
		// When this side is empty, the other side must be empty too; otherwise String.equals
		// decides, so a non-empty value never matches an empty or null one.
		if(CBUtil.isEmpty(this.type)){
			if(!CBUtil.isEmpty(rhs.type)){
				return false;
			}
		}else{
			if(!this.type.equals(rhs.type)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.address1)){
			if(!CBUtil.isEmpty(rhs.address1)){
				return false;
			}
		}else{
			if(!this.address1.equals(rhs.address1)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.address2)){
			if(!CBUtil.isEmpty(rhs.address2)){
				return false;
			}
		}else{
			if(!this.address2.equals(rhs.address2)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.city)){
			if(!CBUtil.isEmpty(rhs.city)){
				return false;
			}
		}else{
			if(!this.city.equals(rhs.city)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.stateOrProvince)){
			if(!CBUtil.isEmpty(rhs.stateOrProvince)){
				return false;
			}
		}else{
			if(!this.stateOrProvince.equals(rhs.stateOrProvince)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.postalCode)){
			if(!CBUtil.isEmpty(rhs.postalCode)){
				return false;
			}
		}else{
			if(!this.postalCode.equals(rhs.postalCode)){
				return false;
			}
		}
		
		if(CBUtil.isEmpty(this.countryName)){
			if(!CBUtil.isEmpty(rhs.countryName)){
				return false;
			}
		}else{
			if(!this.countryName.equals(rhs.countryName)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Hashes the same seven fields that equals checks, each through hashOf, so any two addresses
	 * that equals accepts produce the same hash.
	 */
	@Override
	public int hashCode() {
		// Example: with only city "Paris" set, result stays 0 through address2, becomes h at city
		// (h being "Paris".hashCode()), then 31h, 961h, and finally 29791h, with int overflow
		// wrapping.
		int result = hashOf(this.type);
		result = 31 * result + hashOf(this.address1);
		result = 31 * result + hashOf(this.address2);
		result = 31 * result + hashOf(this.city);
		result = 31 * result + hashOf(this.stateOrProvince);
		result = 31 * result + hashOf(this.postalCode);
		result = 31 * result + hashOf(this.countryName);
		return result;
	}
	
	/**
	 * Maps any value CBUtil.isEmpty accepts to 0, matching equals, which treats all such values as
	 * equal.
	 */
	private static int hashOf(String value) {
		return CBUtil.isEmpty(value) ? 0 : value.hashCode();
	}
}
