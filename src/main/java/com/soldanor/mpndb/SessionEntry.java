package com.soldanor.mpndb;

import org.hibernate.Session;

/**
 * An entry bound to a known Hibernate session.
 */
class SessionEntry implements SessionBound {

	//*************************************************************
	//***************              METHODS               **********
	//*************************************************************

	/**
	 * Generic constructor.
	 * @param session
	 * @param identifier
	 */
	public SessionEntry(Session session, String identifier) {
		this.session = session;
		this.identifier = identifier;
        this.createdAt = System.currentTimeMillis();
	}

	//*************************************************************
	//***************             FIELDS                 **********
	//*************************************************************
	
	/**
	 * The Hibernate session of this entry.
	 */
    public final Session session;
    
	/**
	 * The identifier of this entry.
	 */
    public final String identifier;
    
    /**
	 * The creation time, in milliseconds.
	 */
	protected final long createdAt;
}
