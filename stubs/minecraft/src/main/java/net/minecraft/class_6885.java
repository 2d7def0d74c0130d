/* Stand-in for Minecraft's RegistryEntryList (intermediary class_6885), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    List<class_6880<T>> entries();

    @Override default Iterator<class_6880<T>> iterator() { return entries().iterator(); }

    default int method_40247() { return entries().size(); }

    default Stream<class_6880<T>> method_40239() { return entries().stream(); }

    /** A plain list of entries (RegistryEntryList.Direct). */
    static <T> class_6885<T> of(List<class_6880<T>> entries) {
        List<class_6880<T>> copy = List.copyOf(entries);
        return () -> copy;
    }

    /** The entries of a tag (RegistryEntryList.Named). */
    final class class_6888<T> implements class_6885<T> {
        private final class_6862<T> tag;
        private final List<class_6880<T>> entries;

        /**
         * The entries are fixed when the list is built; Minecraft's Named list starts empty and is
         * filled when tags are bound.
         */
        public class_6888(class_6862<T> tag, List<class_6880<T>> entries) {
            this.tag = tag;
            this.entries = List.copyOf(entries);
        }

        @Override public List<class_6880<T>> entries() { return entries; }

        /** getTag() */
        public class_6862<T> method_40251() { return tag; }

        @Override public String toString() { return "Named[" + tag + "]" + entries; }
    }
}
