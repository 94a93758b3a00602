/*
 * Holds contact issues in a list that starts empty rather than null.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CBContactIssueListBean {

	public List<CBContactIssueBean> contactIssueList = new ArrayList<CBContactIssueBean>();

}
