/*
 * Holds one map entry: a name, a latitude and longitude, an open flag and an opening time range,
 * all set once by the constructor and read back through getters.
 */
package com.jallerel.streetfood.shared.model;

import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

public class MapItem {
    String name;
    /**
     * Boxed, so a coordinate can be null; unboxing a null result of getLat or getLng into a double
     * throws a NullPointerException.
     */
    Double lat;
    Double lng;
    boolean open;
    OpeningTimeRange opening;

    public MapItem(String name, Double lat, Double lng, boolean open, OpeningTimeRange opening) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.open = open;
        this.opening = opening;
    }

    public String getName() {
        return name;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public boolean isOpen() {
        return open;
    }

    public OpeningTimeRange getOpening() {
        return opening;
    }
}
