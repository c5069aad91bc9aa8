package com.moe.pushlibrary.exceptions;

/**
 * Thrown by RestClient when MoEHelper.initialize has not stored an app id yet.
 */
public class SDKNotInitializedException extends Exception {

    public SDKNotInitializedException(String message) {
        super(message);
    }
}
