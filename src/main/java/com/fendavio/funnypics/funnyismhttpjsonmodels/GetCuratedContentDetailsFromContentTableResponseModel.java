package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Declares no fields, so an instance carries no data at all.
 */
public class GetCuratedContentDetailsFromContentTableResponseModel {
}
