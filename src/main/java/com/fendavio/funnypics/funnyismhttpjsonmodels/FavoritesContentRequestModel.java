package com.fendavio.funnypics.funnyismhttpjsonmodels;

/**
 * Request body naming one content item by id and app name.
 */
public class FavoritesContentRequestModel {

    public String id;
    public String appname;
}
