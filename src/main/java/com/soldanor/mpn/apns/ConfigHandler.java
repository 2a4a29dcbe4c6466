package com.soldanor.mpn.apns;

import com.soldanor.init.ConfigReader;
import com.soldanor.init.Logger;

/**
 * Logs what the configuration reader finds odd in the provider's configuration.
 */
public class ConfigHandler implements ConfigReader.Listener {

  private static final Logger log = Logger.getLogger("mpn.apns.config");

  final AbstractPushProvider provider;

  public ConfigHandler(AbstractPushProvider provider) {
    this.provider = provider;
  }

  @Override
  public void onWarning(String message) {
    log.warn(message);
  }
}
