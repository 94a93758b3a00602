/*
 * Holds one contact's display fields and orders instances by sortKey, ignoring case, with a null
 * key sorting before any non-null key.
 */
package com.fenratix.circleback.bean;

public class CBMissingAllInformationBean implements Comparable {
     public String _id;
     public String sortKeyFirst;
     public String sortKeyLast;
     public String suggestionCount;

     public String sortKey;

     public String contactId;
     public String organization;
     public String firstName;
     public String lastName;
     public String photoUrl;
     public String emailValue;
     public String phoneValue;


     @Override
     public int compareTo(Object another) {
          // The argument must be a CBMissingAllInformationBean, or this cast throws
          // ClassCastException.
          String otherKey = ((CBMissingAllInformationBean) another).sortKey;
          // Two null keys compare as equal; for example, null against "Ann" gives -1, and "ann"
          // against "Ann" gives 0.
          if (sortKey == null)
               return otherKey == null ? 0 : -1;
          if (otherKey == null)
               return 1;
          return sortKey.compareToIgnoreCase(otherKey);
     }

     @Override
     public String toString() {
          return sortKey;
     }

}
