/* Stand-in for Minecraft's ResourceManager (intermediary class_3300), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface class_3300 {
    /** getAllNamespaces */
    Set<String> method_14487();

    /** getResource: the top pack's copy. */
    Optional<class_3298> method_14486(class_2960 id);

    /**
     * findResources: every file under data/<ns>/<startingPath>/ (recursively), id = ns:full path,
     * the filter tested on that id; the top pack wins. Sorted by id.
     */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter);

    /** findAllResources: like findResources, with every pack's copy, lowest priority first. */
    Map<class_2960, List<class_3298>> method_41265(String startingPath, Predicate<class_2960> filter);
}
