/*
 * Describes one sync staging entry: its identifiers, source context, sync type and mode,
 * timestamps and the contact it carries.
 */
package com.fenratix.circleback.bean;

public class CSSyncStagingListBean {
    public String syncStagingId;
    public String userId;
    public String contactId;
    public String sourceContext;
    public String syncType;
    public String syncMode;
    public long createdOn;
    public long updatedOn;
    public CBContactBean contact;
}
