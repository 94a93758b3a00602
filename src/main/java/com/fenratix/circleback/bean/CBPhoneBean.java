/*
 * Holds one phone entry of a contact: its type, number text, starred and blocked flags, and source
 * contexts.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBPhoneBean implements Serializable{
    public String type;
    public String value;
    public boolean starred;
    public boolean isblocked;
    public ArrayList<String> sourceContexts = new ArrayList<>();
}
