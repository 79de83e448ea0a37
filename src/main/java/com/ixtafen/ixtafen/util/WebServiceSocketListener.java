/*
 * Callback for WebServiceSocket answers, given the endpoint number so one listener can serve
 * several endpoints.
 */
package com.ixtafen.ixtafen.util;

/**
 * Receives the whole answer body of a WebServiceSocket request, on the main thread.
 */
public interface WebServiceSocketListener {
    public void onConnectionDone(int endPoint, String response);
}
