/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

import java.util.List;

public interface ParentComponent extends Component {
    ParentComponent surface(Surface surface);

    Surface surface();

    ParentComponent padding(Insets padding);

    Insets padding();

    ParentComponent horizontalAlignment(HorizontalAlignment alignment);

    HorizontalAlignment horizontalAlignment();

    ParentComponent verticalAlignment(VerticalAlignment alignment);

    VerticalAlignment verticalAlignment();

    ParentComponent removeChild(Component child);

    /** The children in insertion order (a read-only view). */
    List<Component> children();

    /** The deepest component at (x, y) that this parent lets a click reach, or this one. */
    Component childAt(int x, int y);
}
