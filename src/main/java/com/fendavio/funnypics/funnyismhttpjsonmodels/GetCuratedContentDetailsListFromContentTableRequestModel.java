package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request for a list of content for one app id, with a sort order, count and skip values, and
 * thumbnail size.
 */
public class GetCuratedContentDetailsListFromContentTableRequestModel {
    public String ExternalAppID;
    public String sortOrder;
    public int count;
    public int skip;
    public boolean includeVideoContent;
    public int thumbnailHeight;
    public int thumbnailWidth;

    /**
     * includeVideoContent starts true; a caller must set it false to leave video out.
     */
    public GetCuratedContentDetailsListFromContentTableRequestModel() {
        includeVideoContent = true;
    }
}
