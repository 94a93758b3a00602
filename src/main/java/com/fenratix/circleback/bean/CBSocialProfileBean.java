/*
 * A social profile's url and type, both starting as empty strings rather than null.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSocialProfileBean implements Serializable {
     public String url = "";
     public String profileType = "";
}
