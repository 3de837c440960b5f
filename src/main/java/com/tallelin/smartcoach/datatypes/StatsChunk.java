package com.tallelin.smartcoach.datatypes;

import java.util.ArrayList;

/**
 * One block of statistics: positive and negative counts, their total, its rows and the field
 * actions behind them.
 */
public class StatsChunk {

    private String name;
    // "positive", "negative" or "neutral"
    private String type;
    private int positive;
    private int negative;
    private int total;
    private ArrayList<StatsChunkData> datum = new ArrayList<>();
    private ArrayList<FieldAction> filteredActions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addPositive(int count) {
        positive += count;
    }

    public int getPositive() {
        return positive;
    }

    public void addNegative(int count) {
        negative += count;
    }

    public int getNegative() {
        return negative;
    }

    public void computeTotal() {
        // The add methods do not update total, so call this after the last addPositive or
        // addNegative. E.g. 3 positive and 2 negative give 5.
        total = positive + negative;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Header colour from the type: green positive, red negative, dark grey otherwise.
     */
    public int getColor() {
        // Colours are ARGB with full alpha; a null type or any other string gets the grey.
        if ("positive".equals(type)) return 0xFF6AA84F;
        if ("negative".equals(type)) return 0xFFED1A1A;
        return 0xFF333333;
    }

    public ArrayList<StatsChunkData> getDatum() {
        return datum;
    }

    public ArrayList<FieldAction> getFilteredActions() {
        return filteredActions;
    }
}
