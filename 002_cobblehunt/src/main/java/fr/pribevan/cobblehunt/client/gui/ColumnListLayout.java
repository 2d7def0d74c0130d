/*
 * Computes a paginated column grid for a list of entries that share one width. fit picks the row
 * and column counts for the available space, clamps the requested page and sizes the result. x and
 * y then give each shown entry's offset, filling each column top to bottom before moving right.
 */
package fr.pribevan.cobblehunt.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Layout partagé pour afficher une liste en colonnes avec pagination stable. */
@Environment(EnvType.CLIENT)
record ColumnListLayout(
    int rows,
    int columns,
    int columnWidth,
    int lineHeight,
    int gap,
    int page,
    int pages,
    int start,
    int count,
    int width,
    int height) {

  static ColumnListLayout fit(
      int count, int widest, int availableWidth, int availableHeight, int lineHeight, int page) {
    int gap = 12;
    int width = Math.max(1, availableWidth);
    int columnWidth = Math.max(1, Math.min(widest, width));
    int columns = Math.max(1, (width + gap) / (columnWidth + gap));
    int rows = Math.max(1, availableHeight / lineHeight);
    boolean paginated = count > rows * columns;
    if (paginated) rows = Math.max(1, (availableHeight - lineHeight - 2) / lineHeight);
    int capacity = rows * columns;
    int pages = Math.max(1, (count + capacity - 1) / capacity);
    page = Math.max(0, Math.min(page, pages - 1));
    int start = page * capacity;
    int shown = Math.min(capacity, Math.max(0, count - start));
    // Columns shrink to what the shown entries need, so a short last page is no wider than
    // necessary.
    columns = Math.max(1, (shown + rows - 1) / rows);
    return new ColumnListLayout(
        rows,
        columns,
        columnWidth,
        lineHeight,
        gap,
        page,
        pages,
        start,
        shown,
        columns * columnWidth + (columns - 1) * gap,
        Math.min(rows, shown) * lineHeight + (pages > 1 ? lineHeight + 2 : 0));
  }

  int x(int index) {
    return index / rows * (columnWidth + gap);
  }
  int y(int index) {
    return index % rows * lineHeight;
  }
}
