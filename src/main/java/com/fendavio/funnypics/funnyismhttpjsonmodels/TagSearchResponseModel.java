/*
 * Gson shape of one tag search hit, holding only its name.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class TagSearchResponseModel {
    public String name;
}
