/*
 * Pairs a returned contact with a Boolean merged flag that may be null.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBContactResponseBean implements Serializable {
    public CBContactBean contact;
    public Boolean isMerged;
}
