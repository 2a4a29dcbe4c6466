/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a failure of the metadata provider.
 */
package com.soldanor.metadata.provider;

public class MetadataProviderException extends Exception {
}
