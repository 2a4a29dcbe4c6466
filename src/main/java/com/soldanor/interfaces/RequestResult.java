package com.soldanor.interfaces;

/**
 * The result of an executed request, as it is answered to the client.
 */
public interface RequestResult {
}
