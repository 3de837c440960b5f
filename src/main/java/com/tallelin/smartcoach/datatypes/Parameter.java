package com.tallelin.smartcoach.datatypes;

import java.util.ArrayList;

/**
 * A personalised parameter: its type (a ParameterTypes name) and the items to choose from.
 */
public class Parameter {

    public enum ParameterTypes { INCLUSIVE, EXCLUSIVE, SEQUENCE }

    /**
     * A ParameterTypes name held as text, not the enum itself.
     */
    private String type;
    private ArrayList<ParameterItem> items = new ArrayList<>();

    public String getType() {
        return type;
    }

    public ArrayList<ParameterItem> getItems() {
        return items;
    }
}
