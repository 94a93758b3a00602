/*
 * Holds a list of signatures that starts empty; the constructor adds nothing further.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class SignatureListsBean {
     public List<SignatureBean> signatures = new ArrayList<SignatureBean>();
     
     public SignatureListsBean() {
     }
}
