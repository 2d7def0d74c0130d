/*
 * Gson model of one herd member. Missing keys fall back to the initializers, so an entry giving
 * only a pokemon is a follower, not a leader, with weight 1.0 and maxTimes 10.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

public class HerdablePokemon {
    @SerializedName("pokemon") public String pokemon = "";
    @SerializedName("levelRange") public String levelRange = "";
    @SerializedName("levelRangeOffset") public String levelRangeOffset = "";
    @SerializedName("herdLevelRange") public String herdLevelRange = "";
    @SerializedName("isLeader") public boolean isLeader = false;
    @SerializedName("isFollower") public boolean isFollower = true;
    @SerializedName("weight") public double weight = 1.0;
    @SerializedName("maxTimes") public int maxTimes = 10;
}
