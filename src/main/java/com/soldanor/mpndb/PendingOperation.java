package com.soldanor.mpndb;

import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Session;

/**
 * An operation bound to a Hibernate session, which starts in the pending state.
 */
class PendingOperation extends SessionEntry implements ActiveFlagged {
	//*************************************************************
	//***************          PUBLIC FIELDS            ***********
	//*************************************************************
	
	/**
	 * Flag telling whether the operation is still active.
	 */
	private final AtomicBoolean active = new AtomicBoolean(true);

	//*************************************************************
	//***************          PRIVATE FIELDS            **********
	//*************************************************************
	
	/**
	 * The state of the operation; initially pending.
	 */
	private OperationState state;
	
	//*************************************************************
	//***************             METHODS                **********
	//*************************************************************

	/**
	 * Generic constructor.
	 * @param session
	 * @param identifier
	 */
	public PendingOperation(Session session, String identifier) {
		super(session, identifier);
		state = OperationState.pending;
	}

	/* (non-Javadoc)
	 * @see com.soldanor.mpndb.ActiveFlagged#isActive()
	 */
	@Override
	public AtomicBoolean isActive() {
		return active;
	}

	// Reads the state of the given operation
	static OperationState getState(PendingOperation operation) {
		return operation.state;
	}

	// Sets the state of the given operation and returns it
	static OperationState setState(PendingOperation operation, OperationState state) {
		operation.state = state;
		return state;
	}
}
