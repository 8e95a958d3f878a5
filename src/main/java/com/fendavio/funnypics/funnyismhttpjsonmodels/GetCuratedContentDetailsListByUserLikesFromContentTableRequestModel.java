package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request for a list of content tied to UserName, with a sort order, count and skip values, and
 * thumbnail size.
 */
public class GetCuratedContentDetailsListByUserLikesFromContentTableRequestModel {
    public String ExternalAppID;
    public String UserName;
    public String sortOrder;
    public int count;
    public int skip;
    public boolean includeVideoContent;
    public int thumbnailHeight;
    public int thumbnailWidth;

    /**
     * includeVideoContent starts true; a caller must set it false to leave video out.
     */
    public GetCuratedContentDetailsListByUserLikesFromContentTableRequestModel() {
        includeVideoContent = true;
    }
}
