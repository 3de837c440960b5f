/*
 * Marks a failed request; isError returns true, all other fields inherited.
 */
package com.tallelin.smartcoach.rpc;

public class ServerResponseError extends ServerResponse {

    public ServerResponseError(){

    }

    @Override
    public Boolean isError(){
        return true;
    }

}
