package com.soldanor.mpn.apns;

import com.soldanor.common.NotificationException;
import com.soldanor.init.ConfigReader;
import com.soldanor.init.ConfigValueException;
import com.soldanor.init.Logger;
import com.soldanor.mpn.CommandQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of the push providers: a provider builds the notification of an operation and sends
 * it; the command queue hears how each operation ends.
 */
public abstract class AbstractPushProvider {

  /** The queue that watches the operations and counts what they send. */
  protected final CommandQueue monitor;

  /** When set, notifications are handed to this queue instead of being sent. */
  protected CommandQueue redirectQueue;

  protected AbstractPushProvider(CommandQueue queue) {
    this.monitor = queue;
  }

  /** Readies the provider; notifications are redirected if the module is set so. */
  public void initialize() {
    if (monitor.isRedirecting()) {
      redirectQueue = monitor;
    }
  }

  public abstract String getProtocolName();

  public abstract Logger getLogger(Operation op);

  public abstract long getTimeout();

  public abstract long getBufferSize();

  public abstract boolean isRegistered(String topic);

  public abstract String getCertificatePath(String topic);

  protected abstract List<String> getFieldNames(String topic);

  /** Builds the notification, or returns null if another task goes on with the operation. */
  protected abstract Object sendNotification(Operation op, Map<String, Object> fields) throws NotificationException;

  protected abstract void send(Operation op, Object notification) throws SendException;

  /** The field names of the topic with the given number: its "fields" entry, comma-separated. */
  protected List<String> readFieldNames(ConfigReader config, int index) throws ConfigValueException {
    List<String> names = new ArrayList<>();
    for (String name : config.getString("topic." + index + ".fields").split(",")) {
      if (!name.trim().isEmpty()) {
        names.add(name.trim());
      }
    }
    return names;
  }

  /** Builds and sends the notification of an operation; a failure ends the operation. */
  public void submit(Operation op, Map<String, Object> fields) {
    try {
      Object notification = sendNotification(op, fields);
      if (notification != null) {
        send(op, notification);
      }
    } catch (NotificationException | SendException e) {
      op.queue.fail(op, e);
    }
  }
}
