// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.runtime.struct.QueryStruct;

import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleUnaryOperator;

/** The math.* library. Angles are in degrees, as in Bedrock MoLang. */
public final class MoLangMath {
    public static final QueryStruct LIBRARY = new QueryStruct(new HashMap<>());

    static {
        unary("abs", Math::abs);
        unary("ceil", Math::ceil);
        unary("floor", Math::floor);
        unary("exp", Math::exp);
        unary("ln", Math::log);
        unary("sqrt", Math::sqrt);
        unary("round", v -> (double) Math.round(v));
        unary("trunc", v -> v < 0 ? Math.ceil(v) : Math.floor(v));
        unary("sin", v -> Math.sin(Math.toRadians(v)));
        unary("cos", v -> Math.cos(Math.toRadians(v)));
        unary("asin", v -> Math.toDegrees(Math.asin(v)));
        unary("acos", v -> Math.toDegrees(Math.acos(v)));
        unary("atan", v -> Math.toDegrees(Math.atan(v)));
        unary("hermite_blend", t -> 3 * t * t - 2 * t * t * t);
        LIBRARY.addFunction("pi", p -> Math.PI)
                .addFunction("atan2", p -> Math.toDegrees(Math.atan2(p.getDouble(0), p.getDouble(1))))
                .addFunction("pow", p -> Math.pow(p.getDouble(0), p.getDouble(1)))
                .addFunction("mod", p -> p.getDouble(0) % p.getDouble(1))
                .addFunction("min", p -> Math.min(p.getDouble(0), p.getDouble(1)))
                .addFunction("max", p -> Math.max(p.getDouble(0), p.getDouble(1)))
                .addFunction("clamp", p -> Math.max(p.getDouble(1), Math.min(p.getDouble(2), p.getDouble(0))))
                .addFunction("lerp", p -> p.getDouble(0) + (p.getDouble(1) - p.getDouble(0)) * p.getDouble(2))
                .addFunction("lerp_rotate", p -> {
                    double from = p.getDouble(0), delta = ((p.getDouble(1) - from) % 360 + 540) % 360 - 180;
                    return from + delta * p.getDouble(2);
                })
                .addFunction("random", p -> random(p.getDouble(0), p.getDouble(1)))
                .addFunction("random_integer", p -> (double) randomInt(p.getInt(0), p.getInt(1)))
                .addFunction("die_roll", p -> {
                    double sum = 0;
                    for (int i = 0; i < p.getInt(0); i++) sum += random(p.getDouble(1), p.getDouble(2));
                    return sum;
                })
                .addFunction("die_roll_integer", p -> {
                    double sum = 0;
                    for (int i = 0; i < p.getInt(0); i++) sum += randomInt(p.getInt(1), p.getInt(2));
                    return sum;
                });
    }

    private MoLangMath() {}

    private static void unary(String name, DoubleUnaryOperator op) {
        LIBRARY.addFunction(name, p -> op.applyAsDouble(p.getDouble(0)));
    }

    private static double random(double low, double high) {
        return low + ThreadLocalRandom.current().nextDouble() * (high - low);
    }

    private static int randomInt(int low, int high) {
        return ThreadLocalRandom.current().nextInt(Math.min(low, high), Math.max(low, high) + 1);
    }
}
