package com.soldanor.interfaces;

/**
 * A request that the MPN service cannot serve.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
