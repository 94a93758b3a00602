/*
 * Wraps a list of delete statuses for sync staging entries; the list starts empty rather than
 * null.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingDeleteStatusListBean {
    public List<CSSyncStagingDeleteStatusBean> syncStagingStatusList = new ArrayList<CSSyncStagingDeleteStatusBean>();
}
