/*
 * Gson shape of a referral-code reply, holding only the link.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

public class GetReferralCodeResponseModel {
    public String ReferralLink;
}
