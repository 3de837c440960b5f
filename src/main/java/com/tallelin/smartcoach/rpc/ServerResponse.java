/*
 * Holds the outcome of one request: Gson fills the fields from the top-level response keys, and
 * ServerRequest then replaces response with the raw "data" text or the full error body. isError
 * returns false here and true in ServerResponseError, so callers can tell failures apart without
 * type checks.
 */
package com.tallelin.smartcoach.rpc;

public class ServerResponse {

    // Mandatory information
    private Boolean success;
    /**
     * Primitive numbers default to 0 when the key is missing.
     */
    private float execTime;

    // Extra information
    private int code;
    private String message;

    private float timeOnFunction;
    private String infoMethod;
    private String infoClass;
    private Boolean isArray;

    // The data, it is decoded in different ways if success or not
    private String response;

    /**
     * No-argument constructor Gson can use when creating instances.
     */
    public ServerResponse(){

    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
    
    public int getCode() {
        return code;
    }

    public void setCode(int errorCode) {
        this.code = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getInfoMethod() {
        return infoMethod;
    }

    public void setInfoMethod(String infoMethod) {
        this.infoMethod = infoMethod;
    }

    public String getInfoClass() {
        return infoClass;
    }

    public void setInfoClass(String infoReturnClass) {
        this.infoClass = infoReturnClass;
    }

    public Boolean getIsArray() {
        return isArray;
    }

    public void setIsArray(Boolean infoIsArray) {
        this.isArray = infoIsArray;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public float getExecTime() {
        return execTime;
    }

    public void setExecTime(float execTime) {
        this.execTime = execTime;
    }

    public float getTimeOnFunction() {
        return timeOnFunction;
    }

    public void setTimeOnFunction(float timeOnFunction) {
        this.timeOnFunction = timeOnFunction;
    }

    public Boolean isError(){
        return false;
    }
}
