// Stand-in for the ad SDK's AdSlot (com.lordavia.adbase): an ad position and its size in dip.
package com.lordavia.adbase.service.model;

public class AdSlot {
    public enum Type {
        TYPE_GDTUnion
    }

    private final String id;
    private final Type type;
    private final int width;
    private final int height;

    public AdSlot(String id, Type type, int width, int height) {
        this.id = id;
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
