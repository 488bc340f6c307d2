/*
 * Null-safe helpers; safe turns a null list into an empty one that can be iterated.
 */
package it.near.sdk.utils.lang;

import java.util.Collections;
import java.util.List;

public class Lang {

    /**
     * @return the list itself, or an empty list for null
     */
    public static <T> List<T> safe(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
