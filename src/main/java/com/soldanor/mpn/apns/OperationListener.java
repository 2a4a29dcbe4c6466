package com.soldanor.mpn.apns;

/**
 * Told how an operation ends.
 */
public interface OperationListener {

  void onSuccess(Operation op);

  void onFailure(Operation op, Throwable t);
}
