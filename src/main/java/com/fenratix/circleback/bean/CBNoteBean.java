/*
 * Holds one note of a contact: its type, text, blocked and starred flags, and source contexts.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBNoteBean implements Serializable{
    public String type;
    public String value;
    public boolean isblocked;
    public boolean starred;
    public ArrayList<String> sourceContexts = new ArrayList<>();
}
