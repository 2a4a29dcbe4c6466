/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a request that the metadata provider refuses.
 */
package com.soldanor.metadata.provider;

public class MetadataRequestException extends Exception {
}
