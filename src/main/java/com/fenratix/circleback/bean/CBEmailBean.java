/*
 * Holds one email entry of a contact: its type, text, starred and blocked flags, and source
 * contexts.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBEmailBean implements Serializable{
    public ArrayList<String> sourceContexts = new ArrayList<>();
    public String type;
    public String value;
    public boolean starred;
    public boolean isblocked;
}
