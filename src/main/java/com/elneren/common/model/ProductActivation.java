/*
 * Holds the activation answer in fields that have getters only, so the values come in through
 * reflection, as with Gson's fromJson. Fields missing from the JSON stay 0, false or null.
 */
package com.elneren.common.model;

/**
 * The portal's answer to the product activation check.
 */
public class ProductActivation {
    private int daysTillExpiry;
    private boolean informAboutExpiry;
    private String webShopURI;
    private String businessName;

    public int getDaysTillExpiry() {
        return daysTillExpiry;
    }

    public boolean isInformAboutExpiry() {
        return informAboutExpiry;
    }

    public String getWebShopURI() {
        return webShopURI;
    }

    public String getBusinessName() {
        return businessName;
    }
}
