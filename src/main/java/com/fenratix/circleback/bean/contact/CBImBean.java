package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

/**
 * The CBImBean holds information related to an instant messaging address
 *
 *
 */

public class CBImBean implements Serializable{

	/*
	 * The instant message address
	 */
	public String value;
	
	/*
	 * The value of the im's type
	 */
	public String type;
	
	
	/**
	 * Type is compared first, then value, both case-sensitive. Empty values, as judged by
	 * CBUtil.isEmpty, match each other regardless of how they are blank.
	 */
	@Override
	public boolean equals(Object o) {
		
			if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof CBImBean)) {
			return false;
		}
		
		
		CBImBean rhs = (CBImBean) o;
		
		if(CBUtil.isEmpty(this.type)){
			if(!CBUtil.isEmpty(rhs.type)){
				return false;
			}
		}else{
			if(!this.type.equals(rhs.type)){
				return false;
			}
		}
		
		
		if(CBUtil.isEmpty(this.value)){
			if(!CBUtil.isEmpty(rhs.value)){
				return false;
			}
		}else{
			if(!this.value.equals(rhs.value)){
				return false;
			}
		}
		
		return true;
	}
}
