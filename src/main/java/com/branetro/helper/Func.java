/*
 * Generic helpers that apply a Predicate over a collection: filter collects every match in
 * iteration order into a new list, findFirst returns the first match, and contains is built on
 * findFirst.
 */
package com.branetro.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Util methods that can be called in code that does not need Android Context
public final class Func {
    public interface Predicate<T> {
        boolean test(T object);
    }

    public static <T> List<T> filter(final Collection<? extends T> collection, final Predicate<? super T> predicate) {
        final List<T> result = new ArrayList<>();
        for(T obj : collection) {
            if (predicate.test(obj)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Returns null both when nothing matches and when the matching element is itself null.
     */
    public static <T> T findFirst(final Collection<? extends T> collection, final Predicate<? super T> predicate) {
        for(T obj : collection) {
            if (predicate.test(obj)) {
                return obj;
            }
        }
        return null;
    }

    public static <T> boolean contains(final Collection<? extends T> collection, final Predicate<? super T> predicate) {
        // A matching null element counts as not found, because the check is against findFirst's
        // null result.
        return findFirst(collection, predicate) != null;
    }
}
