package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request for one content item by app id and external id, with a thumbnail height and width.
 */
public class GetCuratedContentDetailsFromContentTableRequestModel {
    public String ExternalAppID;
    public String ExternalID;
    public boolean includeVideoContent;
    public int thumbnailHeight;
    public int thumbnailWidth;

    /**
     * Video content is included unless the caller clears the flag after construction.
     */
    public GetCuratedContentDetailsFromContentTableRequestModel() {
        includeVideoContent = true;
    }
}
