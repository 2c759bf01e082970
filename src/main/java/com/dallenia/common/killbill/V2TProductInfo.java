/*
 * Holds catalog details for a product: display names for the product and the plan, a price in US
 * dollars and the catalog effective date kept as text. It inherits savedTime and the Gson setup
 * from VVMKillBillObject, and fromJson goes through parseJson. The setters return this so values
 * can be chained, and toString prints a readable block whose lines nest under a parent's toString.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

public class V2TProductInfo extends VVMKillBillObject {
    /**
     * parseJson already logs malformed JSON and returns null, so the result must be checked for
     * null.
     */
    public static V2TProductInfo fromJson(String jsonStr) {
        try {
            return parseJson(jsonStr, V2TProductInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing V2TProductInfo json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    @SerializedName("productPrettyName")
    private String productPrettyName = null;

    @SerializedName("planPrettyName")
    private String planPrettyName = null;

    @SerializedName("v2tPriceUSD")
    private float v2tPriceUSD = 0f;

    @SerializedName("catalogEffectiveDate")
    private String catalogEffectiveDate = null;

    /**
     * Null when no date was set or the stored text (a Joda DateTime string) does not parse.
     */
    public java.time.Instant getCatalogEffectiveDate() {
        if (catalogEffectiveDate == null) {
            return null;
        }
        try {
            // OffsetDateTime.parse needs a full date-time with an offset such as Z or +02:00, so
            // text holding only a date fails and ends in null.
            return java.time.OffsetDateTime.parse(catalogEffectiveDate).toInstant();
        } catch (java.time.format.DateTimeParseException e) {
            VvmLog.error("getCatalogEffectiveDate exception " + e.getMessage());
            return null;
        }
    }

    public float getV2tPriceUSD() {
        return v2tPriceUSD;
    }

    public V2TProductInfo setCatalogEffectiveDate(String catalogEffectiveDate) {
        this.catalogEffectiveDate = catalogEffectiveDate;
        return this;
    }

    public V2TProductInfo setPlanPrettyName(String planPrettyName) {
        this.planPrettyName = planPrettyName;
        return this;
    }

    public V2TProductInfo setProductPrettyName(String productPrettyName) {
        this.productPrettyName = productPrettyName;
        return this;
    }

    public V2TProductInfo setV2tPriceUSD(float v2tPriceUSD) {
        this.v2tPriceUSD = v2tPriceUSD;
        return this;
    }

    @Override
    public String toString() {
        // formatField turns null into "null" and indents any line breaks inside a value. The float
        // price is boxed, so it always prints as a number.
        return "class V2TProductInfo {\n"
                + "    productPrettyName: " + formatField(productPrettyName) + "\n"
                + "    planPrettyName: " + formatField(planPrettyName) + "\n"
                + "    v2tPriceUSD: " + formatField(v2tPriceUSD) + "\n"
                + "    catalogEffectiveDate: " + formatField(catalogEffectiveDate) + "\n"
                + "    savedTime: " + formatField(savedTime) + "\n"
                + "}";
    }
}
