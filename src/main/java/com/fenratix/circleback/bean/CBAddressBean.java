/*
 * Holds one postal address of a contact as serializable fields: type, starred and blocked flags
 * and source contexts wrap a value object with the address lines, city, region, country, postal
 * code and optional coordinates.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBAddressBean implements Serializable{
    public CBAddressValueBean value = new CBAddressValueBean();
    public String type;
    public boolean starred;
    public boolean isblocked;
    public ArrayList<String> sourceContexts = new ArrayList<>();

    public static class CBAddressValueBean implements Serializable {
        public String address1;
        public String address2;
        public String city;
        public String countryName;
        public String postalCode;
        public String stateOrProvince;
        public CBGeoDataBean geoData;
    }

    public static class CBGeoDataBean implements Serializable {
        public float lat;
        public float lon;
    }
}
