/*
 * Configuration error thrown by ConfigLoader.load; adds nothing to BaseException.
 */
package com.soldanor.mpndb;

import com.soldanor.init.BaseException;

public class DatabaseConfig extends BaseException {
}
