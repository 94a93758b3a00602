/*
 * Wraps a list of sync staging entries, initialised empty so callers can iterate at once.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingListsBean {
    public List<CSSyncStagingListBean> syncStagingList = new ArrayList<CSSyncStagingListBean>();
}
