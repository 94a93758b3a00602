package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

/**
 * The CBContactJobBean holds information related to a contacts job title and organization
 *
 *
 */
public class CBContactJobBean implements Serializable{
	
	/*
	 * The title this person has at the organization
	 */
	public String title = "";
	
	/*
	 * The name of the company for this job
	 */
	public String organization = "";
	
	/*
	 * Set to true if this job is the main job
	 */
	public boolean isPrimary;
	
	
	/**
	 * Only title and organization are compared, case-sensitive. isPrimary is ignored, so a primary
	 * "Engineer" job equals a non-primary "Engineer" job at the same organization.
	 */
	@Override
	public boolean equals(Object o) {
		
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof CBContactJobBean)) {
			return false;
		}
		
		
		CBContactJobBean rhs = (CBContactJobBean) o;
		
		// Blank titles, as judged by CBUtil.isEmpty, match each other.
		if(CBUtil.isEmpty(this.title)){
			if(!CBUtil.isEmpty(rhs.title)){
				return false;
			}
		}else{
			if(!this.title.equals(rhs.title)){
				return false;
			}
		}
		
		
		if(CBUtil.isEmpty(this.organization)){
			if(!CBUtil.isEmpty(rhs.organization)){
				return false;
			}
		}else{
			if(!this.organization.equals(rhs.organization)){
				return false;
			}
		}
		
		return true;
	}
}
