/*
 * Gson model of one effect. Missing keys keep empty strings, a chance of 1.0 and a value of 0.0.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

public class Effect {
    @SerializedName("type") public String type = "";

    @SerializedName("subcategory") public String subcategory = "";

    @SerializedName("chance") public double chance = 1.0;
    @SerializedName("value") public double value = 0.0;
}
