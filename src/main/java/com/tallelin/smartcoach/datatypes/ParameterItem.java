/*
 * Holds one choosable item of a Parameter, known only by its name.
 */
package com.tallelin.smartcoach.datatypes;

public class ParameterItem {

    private String name;

    public String getName() {
        return name;
    }
}
