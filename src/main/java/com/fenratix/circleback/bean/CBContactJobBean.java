/*
 * Holds one job entry of a contact: organisation, title, industry and a primary flag in a value
 * object, wrapped with type, starred and blocked flags and source contexts.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactJobBean implements Serializable{
    public CBContactJobValueBean value = new CBContactJobValueBean();
    public String type;
    public boolean starred;
    public boolean isblocked;
    public ArrayList<String> sourceContexts = new ArrayList<>();

    public static class CBContactJobValueBean implements Serializable {
        public String organization;
        public String title;
        public boolean isPrimary;
        public String industry;
    }
}
