/* Stand-in for Fabric Loader's SemanticVersion, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

import java.util.Optional;

public interface SemanticVersion extends Version {
    int getVersionComponentCount();

    /** The component at that position, 0 past the end. */
    int getVersionComponent(int pos);

    Optional<String> getPrereleaseKey();

    Optional<String> getBuildKey();

    static SemanticVersion parse(String s) throws VersionParsingException {
        return new net.fabricmc.loader.impl.VersionParser.Semantic(s);
    }
}
