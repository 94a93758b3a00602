/*
 * Reports whether one sync staging entry succeeded; the Boolean may be null.
 */
package com.fenratix.circleback.bean;

public class CSSyncStagingStatusBean {
    public String syncStagingId;
    public Boolean success;
}
