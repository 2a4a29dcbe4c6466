package com.soldanor.mpndb;

/**
 * Marker interface for objects tied to a Hibernate session.
 */
public interface SessionBound {
}
