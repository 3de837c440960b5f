package com.tallelin.smartcoach.rpc;

/**
 * A POST parameter: key, how ServerRequest turns the value into text, and the value (String,
 * Integer, JsonArray or JsonObject).
 */
public class RequestParameter {

    public enum ParameterType { STRING, INTEGER, JSON_ARRAY, JSON_OBJECT }

    private String key;
    private ParameterType type;
    /**
     * Its runtime class must fit type, e.g. an Integer for INTEGER; nothing here checks the pair.
     */
    private Object parameter;

    public RequestParameter(String key, ParameterType type, Object parameter) {
        this.key = key;
        this.type = type;
        this.parameter = parameter;
    }

    public String getKey() {
        return key;
    }

    public ParameterType getType() {
        return type;
    }

    public Object getParameter() {
        return parameter;
    }
}
