/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the configuration reader, as ConfigReader, that also names its file for messages.
 */
package com.soldanor.init;

import java.io.File;
import java.io.IOException;

public class ConfigurationReader extends ConfigReader {

    public ConfigurationReader(File file, Listener listener, Logger logger) throws IOException, ConfigFormatException {
        super(file, listener, logger);
    }

    /** The name of the file, for messages. */
    public String getFileName() {
        return getName();
    }
}
