/*
 * Carries a list of matches, each pairing an external source id with an entity id.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CBMatchesWithUpdatesBean implements Serializable{

	/**
	 * Starts as an empty list rather than null.
	 */
	public List<CBMatchesWithUpdatesItemBean> matchesWithUpdates = new ArrayList<CBMatchesWithUpdatesItemBean>();

	public static class CBMatchesWithUpdatesItemBean implements Serializable{
		public String externalSourceId;
		public String entityId;
	}
}
