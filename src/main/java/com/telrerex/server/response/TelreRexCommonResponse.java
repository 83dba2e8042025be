/*
 * Lets callers assign the inherited responseEvent field from an integer request type.
 */
package com.telrerex.server.response;

public class TelreRexCommonResponse extends AlaResponse {
    public void setRequestType(int type){
        responseEvent = type;
    }
}
