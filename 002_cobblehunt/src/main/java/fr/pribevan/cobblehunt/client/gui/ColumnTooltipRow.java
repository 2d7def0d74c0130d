/*
 * A full-width horizontal row that draws its own tooltip instead of the placeholder one. The given
 * lines are wrapped to the screen and split into a header block and a bullet list. The list is
 * laid out through ColumnListLayout with a page footer. Wrapping is cached until the font or
 * screen size changes, and mouse scroll over the row moves between pages. The page index persists
 * across draws and resets to zero when lines are replaced.
 */
package fr.pribevan.cobblehunt.client.gui;

import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.Sizing;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

/** Row whose tooltip lays its list entries out in scrollable, paginated columns. */
@Environment(EnvType.CLIENT)
final class ColumnTooltipRow extends FlowLayout {
  /**
   * Raw lines as last given; the wrapped headers and entries below are derived from them lazily in
   * drawTooltip.
   */
  private List<String> source;
  private List<class_5481> headers = List.of();
  private List<class_5481> entries = List.of();
  /**
   * Font used for the cached wrap; setting it to null forces the next draw to rewrap.
   */
  private class_327 preparedFont;
  /**
   * pages starts at 1, so scrolling before the first draw falls through to the default handler.
   */
  private int screenWidth, screenHeight, headerWidth, entryWidth, page, pages = 1;

  ColumnTooltipRow(List<String> lines) {
    super(Sizing.fill(100), Sizing.content(), FlowLayout.Algorithm.HORIZONTAL);
    listTooltip(lines);
    // Non-empty placeholder so a tooltip is drawn; the actual content is rendered in drawTooltip.
    tooltip(class_2561.method_43470(" "));
  }

  void listTooltip(List<String> lines) {
    source = List.copyOf(lines);
    // Clearing the font invalidates the cache, so the new lines are wrapped on the next draw.
    preparedFont = null;
    page = 0;
  }

  @Override
  public void drawTooltip(OwoUIDrawContext context, int mouseX, int mouseY, float partialTicks, float delta) {
    if (!shouldDrawTooltip(mouseX, mouseY)) return;
    class_327 font = class_310.method_1551().field_1772;
    // Usable size is the screen minus a margin of 18, never below 32.
    int width = Math.max(32, context.method_51421() - 18), height = Math.max(32, context.method_51443() - 18);
    if (preparedFont != font || screenWidth != width || screenHeight != height) {
      preparedFont = font; screenWidth = width; screenHeight = height;
      List<class_5481> head = new ArrayList<>(), body = new ArrayList<>();
      boolean inList = false;
      for (String line : source) {
        // Once a line starts with the bullet marker, that line and every later one go to the list
        // body, even if they lack the marker; only earlier lines become headers.
        if (line.startsWith(" • ")) inList = true;
        (inList ? body : head).addAll(font.method_1728(class_2561.method_43470(line), width));
      }
      headers = List.copyOf(head); entries = List.copyOf(body);
      headerWidth = headers.stream().mapToInt(font::method_30880).max().orElse(0);
      // Defaults to 1 when there are no entries, so the layout's column width stays positive.
      entryWidth = entries.stream().mapToInt(font::method_30880).max().orElse(1);
    }
    int lineHeight = font.field_2000 + 1, headerHeight = headers.size() * lineHeight + 2;
    // The list area keeps at least two lines of height even when the headers fill the screen.
    ColumnListLayout layout = ColumnListLayout.fit(entries.size(), entryWidth, width, Math.max(lineHeight * 2, height - headerHeight), lineHeight, page);
    // Stores the clamped page, so scrolling starts from a valid index after the entry count
    // changes.
    page = layout.page(); pages = layout.pages();
    String footer = pages > 1 ? font.method_27523(CobbleHuntI18n.tr("tooltip.list_page", page + 1, pages), width) : "";
    context.drawTooltip(font, mouseX, mouseY, List.of(new class_5684() {
      public int method_32661() { return headerHeight + layout.height(); }
      public int method_32664(class_327 f) { return Math.max(Math.max(headerWidth, layout.width()), f.method_1727(footer)); }
      public void method_32666(class_327 f, int x, int y, class_332 g) {
        for (int i = 0; i < headers.size(); i++) g.method_51430(f, headers.get(i), x, y + i * lineHeight, 0xFFFFFFFF, false);
        for (int i = 0; i < layout.count(); i++) g.method_51430(f, entries.get(layout.start() + i), x + layout.x(i), y + headerHeight + layout.y(i), 0xFFFFFFFF, false);
        if (!footer.isEmpty()) g.method_51433(f, footer, x, y + method_32661() - lineHeight, 0xFFAAAAAA, false);
      }
    }));
    context.method_51452();
  }

  @Override
  public boolean onMouseScroll(double mouseX, double mouseY, double amount) {
    if (pages <= 1 || amount == 0) return super.onMouseScroll(mouseX, mouseY, amount);
    // Scrolling down (negative amount) advances a page and scrolling up goes back, clamped to the
    // valid range. The event is consumed only while there are several pages.
    page = Math.max(0, Math.min(pages - 1, page + (amount < 0 ? 1 : -1)));
    return true;
  }
}
