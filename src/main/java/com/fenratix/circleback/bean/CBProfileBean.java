/*
 * Holds a birth date split into day, month and year integers, with source contexts.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBProfileBean implements Serializable{
    public int birthDay;
    public int birthMonth;
    public int birthYear;
    public ArrayList<String> sourceContexts = new ArrayList<>();
}
