/*
 * Receives the server's JSON reply, such as {"state":0}; with no setter, only deserialization
 * fills state.
 */
package com.rendario.galabasesdk.logmanager.data;

/**
 * The log server's reply; state 0 means the records were accepted.
 */
public class LogResultBean {
    private int state;

    public int getState() {
        return state;
    }
}
