/*
 * Loads an MpnDatabase from a base directory, reporting failure as MpnDbException or
 * DatabaseConfig.
 */
package com.soldanor.mpndb;

import java.io.File;

public interface ConfigLoader {
	MpnDatabase load(File baseDir) throws MpnDbException, DatabaseConfig;
}
