/*
 * Groups per-entry sync staging statuses under a job identifier; the status list starts empty.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingStatusListBean {
    public String jobId;
    public List<CSSyncStagingStatusBean> syncStagingStatusList = new ArrayList<CSSyncStagingStatusBean>();
}
