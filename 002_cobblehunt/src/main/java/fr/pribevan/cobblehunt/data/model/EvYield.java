package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * EV yield of a species or form, as in Cobblemon's species files. Absent keys stay 0. The
 * alternates accept the American spelling.
 */
public class EvYield {
    @SerializedName("hp") public int hp;
    @SerializedName("attack") public int attack;
    @SerializedName(value = "defence", alternate = "defense") public int defence;
    @SerializedName("special_attack") public int specialAttack;
    @SerializedName(value = "special_defence", alternate = "special_defense") public int specialDefence;
    @SerializedName("speed") public int speed;
}
