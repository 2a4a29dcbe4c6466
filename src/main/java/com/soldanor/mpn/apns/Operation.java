package com.soldanor.mpn.apns;

import com.soldanor.mpn.CommandQueue;

/**
 * One notification on its way to a device.
 */
public class Operation {

  /** The application the notification is for. */
  public String topic;

  public String deviceToken;

  /** The badge to show instead of the format's, if any. */
  public Integer badge;

  /** The payload, once built. */
  public String payload;

  /** The length of the payload sent before for the same subscription. */
  public long previousLength;

  /** The subscription that raised the notification. */
  public String target;

  /** The device the notification goes to. */
  public String subscription;

  /** The name of this operation in logs. */
  public String device;

  /** The queue told of the outcome. */
  public final CommandQueue queue;

  public Operation(CommandQueue queue) {
    this.queue = queue;
  }
}
