/*
 * Flat row of contact display fields with a list position and an int contact id.
 */
package com.fenratix.circleback.bean;

public class CSContactListBean {
     public int position;
     public int contactId;
     public String firstName;
     public String lastName;
     public String jobTitle;
     public String jobOrganization;
     public String email;
     public String phone;


     /**
      * Each string field starts as an empty string, while position and contactId default to 0.
      */
     public CSContactListBean() {
          firstName = "";
          lastName = "";
          jobTitle = "";
          jobOrganization = "";
          email = "";
          phone = "";

     }


}
