/*
 * Named, indexed group of Location objects; the list reference is final, but callers add to the
 * list.
 */
package com.jalveria.mop;

import java.util.ArrayList;
import java.util.List;

class LocationBucket {
    public String name;
    public int index;
    public final List<Location> locations = new ArrayList<Location>();

    public LocationBucket(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
