package com.soldanor.mpn.apns;

/**
 * A notification that cannot be sent.
 */
public class SendException extends Exception {

  public SendException(String message) {
    super(message);
  }

  public SendException(String message, Throwable cause) {
    super(message, cause);
  }
}
