/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a token that the kernel hands out at start; the module only holds arrays of them.
 */
package com.soldanor.init;

public class InitToken {
}
