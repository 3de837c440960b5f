package com.tallelin.smartcoach.datatypes;

/**
 * One row of a StatsChunk: a label, its colour and a count.
 */
public class StatsChunkData {

    private String name;
    private int color;
    private int count;

    /**
     * All values are fixed here; the class has no setters.
     */
    public StatsChunkData(String name, int color, int count) {
        this.name = name;
        this.color = color;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }
}
