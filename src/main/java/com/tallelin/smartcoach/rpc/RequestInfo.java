package com.tallelin.smartcoach.rpc;

import android.os.Handler;

import java.util.ArrayList;

/**
 * One API call: server URL, method path (joined without separator), parameters and the Handler
 * that gets the response.
 */
public class RequestInfo {

    private String server;
    private String method;
    private ArrayList<RequestParameter> params = new ArrayList<>();
    private Handler handler;

    /**
     * The handler stays null until setHandler is called; params start empty.
     */
    public RequestInfo(String server, String method) {
        this.server = server;
        this.method = method;
    }

    public String getServer() {
        return server;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addParam.
     */
    public ArrayList<RequestParameter> getParams() {
        return params;
    }

    public void addParam(RequestParameter param) {
        params.add(param);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
