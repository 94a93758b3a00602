package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

/**
 * The CBEmailBean holds information related to an email address
 *
 *
 */
public class CBEmailBean implements Serializable{

	/*
	 * The value of the email
	 */
	public String value;
	
	/*
	 * The type of the email
	 */
	public String type;
	
	@Override
	public boolean equals(Object o) {
		
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof CBEmailBean)) {
			return false;
		}
		
		
		CBEmailBean rhs = (CBEmailBean) o;
		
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
