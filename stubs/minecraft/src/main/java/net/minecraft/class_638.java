/* Stand-in for Minecraft's ClientWorld (class_638), written from CobbleHunt's calls. */
package net.minecraft;

/** The client's world of one connection: the registries and recipes it received. */
public class class_638 {
    private final class_5455 registryManager;
    private final class_1863 recipeManager;

    public class_638(class_5455 registryManager, class_1863 recipeManager) {
        this.registryManager = registryManager;
        this.recipeManager = recipeManager;
    }

    /** getRegistryManager */
    public class_5455 method_30349() { return registryManager; }

    /** getRecipeManager */
    public class_1863 method_8433() { return recipeManager; }
}
