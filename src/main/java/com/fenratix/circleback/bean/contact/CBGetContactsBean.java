/*
 * One page of contacts with query details: server time, total results and pages, page size and
 * page number.
 */
package com.fenratix.circleback.bean.contact;

import java.io.Serializable;
import java.util.ArrayList;

public class CBGetContactsBean implements Serializable {
	
	public ArrayList<CBContactBean> contactList =  new ArrayList<CBContactBean>();
	
	/**
	 * Created eagerly, so queryDetails starts non-null with every number at 0.
	 */
	public QueryDetails queryDetails = new QueryDetails();
	
	public static class QueryDetails implements Serializable{
		public long currentServerTime = 0;
		
		public int totalResults;
		public int totalPages;
		public int pageSize;
		public int page;
		
	}

}
