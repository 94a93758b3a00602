/*
 * Links an entry to its identifier within one named external source context.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBExternalSourceBean implements Serializable{
    public String sourceContext;
    public String externalSourceId;
}
