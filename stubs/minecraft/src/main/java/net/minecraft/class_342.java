/*
 * Stand-in for Minecraft's TextFieldWidget (class_342), written from CobbleHunt's calls. owo-lib
 * injects its Component interface into vanilla widgets; here the widget carries that state by
 * extending owo's BaseComponent. The cursor always sits at the end of the text.
 */
package net.minecraft;

import io.wispforest.owo.ui.base.BaseComponent;

public class class_342 extends BaseComponent {
    private String text = "";
    private int maxLength = 32;

    /** setMaxLength: also cuts the current text. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) set(text.substring(0, maxLength));
    }

    /** setText */
    public void method_1852(String text) {
        set(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /** getText */
    public String method_1882() { return text; }

    /** charTyped: appends a printable character while there is room. */
    public boolean method_25400(char chr, int modifiers) {
        if (Character.isISOControl(chr) || chr == '\u00a7' || text.length() >= maxLength) return false;
        set(text + chr);
        return true;
    }

    /** keyPressed: backspace (259) removes the last character. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 259 || text.isEmpty()) return false;
        set(text.substring(0, text.length() - 1));
        return true;
    }

    private void set(String newText) {
        if (newText.equals(text)) return;
        text = newText;
        onTextChanged(newText);
    }

    /** Called after every change of the text. */
    protected void onTextChanged(String text) {}

    @Override
    public boolean onCharTyped(char chr, int modifiers) { return method_25400(chr, modifiers); }

    @Override
    public boolean onKeyPress(int keyCode, int scanCode, int modifiers) { return method_25404(keyCode, scanCode, modifiers); }

    @Override
    public boolean canFocus(FocusSource source) { return true; }

    @Override
    protected int determineHorizontalContentSize() { return 150; }

    @Override
    protected int determineVerticalContentSize() { return 20; }
}
