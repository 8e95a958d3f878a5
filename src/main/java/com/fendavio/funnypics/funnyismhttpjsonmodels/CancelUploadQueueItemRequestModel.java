/*
 * Request body carrying the queueTokenId of one upload queue item.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class CancelUploadQueueItemRequestModel {
    public String queueTokenId;
}
