/*
 * Holds one name entry with type, starred flag and source contexts; the nested value keeps
 * capitalised name parts, and neither value nor contexts is initialised here.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBNameBean implements Serializable{
    public ArrayList<String> sourceContexts;
    public CBNameValueBean value;
    public String type;
    public boolean starred;
    public static class CBNameValueBean implements Serializable{
        public String First;
        public String Last;
        public String Middle;
        public String Prefix;
        public String Suffix;
    }
}
