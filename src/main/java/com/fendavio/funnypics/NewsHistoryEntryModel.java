package com.fendavio.funnypics;

import java.util.Date;

/**
 * This class is a data structure for User-centered News and History entries
 */

public class NewsHistoryEntryModel {

    public String contentId;
    public String thumbnailUrl;
    /**
     * Compared against R.integer.actionType* values; unmatched codes render with no verb.
     */
    public int actionType;
    public int subjectType;
    public String actorName;
    public Date timeStamp;
    public String contentTitle;

}
