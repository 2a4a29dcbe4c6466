package com.soldanor.mpndb;

/**
 * The states of a pending database operation.
 */
enum OperationState {
	pending, committed, rolledBack, closed
}
