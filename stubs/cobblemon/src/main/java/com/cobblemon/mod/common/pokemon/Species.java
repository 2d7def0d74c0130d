// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_2960;

import java.util.ArrayList;
import java.util.List;

/** A species read from a species/**.json file; its id is &lt;namespace&gt;:&lt;file name&gt;. */
public final class Species {
    private final class_2960 resourceIdentifier;
    private final String name;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final List<FormData> forms = new ArrayList<>();

    /**
     * Reads only the name, the types and the forms from the file; Cobblemon's species also carries
     * base stats, abilities, moves and more, none of which exist here.
     */
    public Species(class_2960 resourceIdentifier, JsonObject json) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = text(json.get("name"), resourceIdentifier.method_12832());
        this.primaryType = ElementalType.get(text(json.get("primaryType"), null));
        this.secondaryType = ElementalType.get(text(json.get("secondaryType"), null));
        if (json.get("forms") instanceof JsonArray array) {
            for (JsonElement element : array) {
                if (!(element instanceof JsonObject form)) continue;
                List<String> aspects = new ArrayList<>();
                if (form.get("aspects") instanceof JsonArray list) list.forEach(a -> aspects.add(a.getAsString()));
                forms.add(new FormData(this, text(form.get("name"), "Normal"), aspects,
                        ElementalType.get(text(form.get("primaryType"), null)),
                        ElementalType.get(text(form.get("secondaryType"), null))));
            }
        }
    }

    private static String text(JsonElement element, String fallback) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    public class_2960 getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }
    public ElementalType getPrimaryType() { return primaryType; }
    public ElementalType getSecondaryType() { return secondaryType; }
    public List<FormData> getForms() { return List.copyOf(forms); }
    @Override public String toString() { return resourceIdentifier.toString(); }
}
