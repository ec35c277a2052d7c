/*
 * Kotlin set helper facade in which each static method forwards to the part class that implements
 * it, giving callers one entry point for emptySet, plus, setOf and setOfNotNull.
 */
package kotlin.collections;

import java.util.Set;

public final class SetsKt extends SetsKt___SetsKt {
    public static <T> Set<T> emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    public static <T> Set<T> plus(Set<? extends T> set, Iterable<? extends T> iterable) {
        return SetsKt___SetsKt.plus(set, iterable);
    }

    public static <T> Set<T> setOf(T element) {
        // The single-element overload goes to the JVM-specific part.
        return SetsKt__SetsJVMKt.setOf(element);
    }

    public static <T> Set<T> setOf(T... elements) {
        return SetsKt__SetsKt.setOf(elements);
    }

    public static <T> Set<T> setOfNotNull(T... elements) {
        return SetsKt__SetsKt.setOfNotNull(elements);
    }
}
