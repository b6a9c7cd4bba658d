package com.valbeza.util;

import java.util.Collections;
import java.util.Vector;

public class Sort {

    /** Sorts the vector in place, by the elements' natural order. */
    public static void list(Vector items) {
        // Elements must be mutually Comparable, or a ClassCastException is thrown. Equal elements
        // keep their relative order.
        Collections.sort(items);
    }
}
