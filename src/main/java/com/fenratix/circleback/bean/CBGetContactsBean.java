/*
 * Holds one page of contacts with query details such as sort field and order, page size, page
 * number, totals and server time, plus deleted contact identifiers and optional cache information.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBGetContactsBean implements Serializable{
    public CBQueryDetailsBean queryDetails;
    public ArrayList<CBContactBean> contactList;
    public ArrayList<String> deletedContactIds;

    public static class CBQueryDetailsBean implements Serializable{
        public String sortField;
        public String sortOrder;
        public int pageSize;
        public int totalResults;
        public boolean resultsWereCached;
        public boolean queryExeededThreshold;
        public int page;
        public long currentServerTime;
        public int totalPages;
        public CBResultsCacheInfoBean resultsCacheInfo;
    }

    /**
     * A cache identifier with its own total result count, referenced from the query details.
     */
    public static class CBResultsCacheInfoBean implements Serializable{
        public String cacheId;
        public int totalResults;
    }
}
