package com.soldanor.mpndb;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A session-bound object exposing an active flag.
 */
public interface ActiveFlagged extends SessionBound {
	AtomicBoolean isActive();
}
