/* Stand-in for Minecraft's PacketCodec (intermediary class_9139), written from CobbleHunt's calls. */
package net.minecraft;

import com.mojang.datafixers.util.Function4;

import java.util.function.Function;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** PacketCodec.tuple: the four fields encoded in order, decoded in the same order. */
    static <B, C, T1, T2, T3, T4> class_9139<B, C> method_56905(
            class_9139<? super B, T1> c1, Function<C, T1> f1,
            class_9139<? super B, T2> c2, Function<C, T2> f2,
            class_9139<? super B, T3> c3, Function<C, T3> f3,
            class_9139<? super B, T4> c4, Function<C, T4> f4,
            Function4<T1, T2, T3, T4, C> to) {
        return new class_9139<>() {
            @Override public C decode(B buf) {
                T1 a = c1.decode(buf);
                T2 b = c2.decode(buf);
                T3 c = c3.decode(buf);
                T4 d = c4.decode(buf);
                return to.apply(a, b, c, d);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, f1.apply(value));
                c2.encode(buf, f2.apply(value));
                c3.encode(buf, f3.apply(value));
                c4.encode(buf, f4.apply(value));
            }
        };
    }
}
