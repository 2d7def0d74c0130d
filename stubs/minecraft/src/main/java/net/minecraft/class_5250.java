/* Stand-in for Minecraft's MutableText (class_5250), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.function.UnaryOperator;

/** A literal or translatable text with a style; translation happens in getString (key itself when missing). */
public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args.clone();
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    /** getStyle */
    public class_2583 method_10866() { return style; }

    @Override
    public String getString() {
        if (literal != null) return literal;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        return class_1074.method_4662(key, plain);
    }

    @Override
    public String toString() { return getString(); }
}
