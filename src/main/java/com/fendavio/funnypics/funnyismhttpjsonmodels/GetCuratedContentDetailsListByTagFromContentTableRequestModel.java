package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request for a list of content for one tag, with a sort order, count and skip values, and
 * thumbnail size.
 */
public class GetCuratedContentDetailsListByTagFromContentTableRequestModel {
    public String ExternalAppID;
    public String tag;
    public String sortOrder;
    public int count;
    public int skip;
    public boolean includeVideoContent;
    public int thumbnailHeight;
    public int thumbnailWidth;

    /**
     * includeVideoContent starts true; a caller must set it false to leave video out.
     */
    public GetCuratedContentDetailsListByTagFromContentTableRequestModel() {
        includeVideoContent = true;
    }
}
