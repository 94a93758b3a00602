package com.fenratix.circleback.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's choices for merging one suggested duplicate group by hand. The first id in
 * contactIds is the contact that survives; the chosen name and job replace its own. Name and job
 * start empty, so a merge with no job chosen adds no job. photoId stays null when no photo was
 * picked, and groupId names the suggestion group that the merge resolves.
 */
public class ManualMergeModel {

	public List<String> contactIds = new ArrayList<String>();

	public String firstName = "";

	public String lastName = "";

	public String jobTitle = "";

	public String organization = "";

	public String photoId;

	public String groupId;
}
