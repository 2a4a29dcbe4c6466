/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the base of the kernel's request tasks. A task declares its own entry point.
 */
package com.soldanor.common.tasks;

public abstract class Task {
}
