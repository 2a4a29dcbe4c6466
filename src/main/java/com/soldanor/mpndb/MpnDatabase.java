package com.soldanor.mpndb;

import com.soldanor.mpndb.beans.Subscription;

import java.io.File;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

/**
 * The MPN database: a Hibernate session factory built from the configuration folder, and the
 * operations that read and write the beans, each inside a pending operation.
 */
public class MpnDatabase {

	/**
	 * The name of the Hibernate configuration file in the configuration folder.
	 */
	public static final String CONFIG_FILE = "hibernate.cfg.xml";

	final Metadata metadata;

	private final SessionFactory sessionFactory;

	private volatile boolean closed;

	MpnDatabase(File baseDir) throws MpnDbException {
		File config = new File(baseDir, CONFIG_FILE);
		StandardServiceRegistry registry = null;
		try {
			registry = new ResolvingRegistryBuilder(this, new BootstrapServiceRegistryBuilder().build(), baseDir)
					.configure(config).build();
			metadata = new MetadataSources(registry).buildMetadata();
			sessionFactory = metadata.buildSessionFactory();
		} catch (RuntimeException e) {
			if (registry != null) {
				StandardServiceRegistryBuilder.destroy(registry);
			}
			throw new MpnDbException("Cannot open the database of " + config.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Opens a session and a transaction for a new operation.
	 * @throws DatabaseConfig if the database is closed
	 */
	public ActiveFlagged acquire(String name) throws MpnDbException, DatabaseConfig {
		if (closed) {
			throw new DatabaseConfig();
		}
		try {
			Session session = sessionFactory.openSession();
			session.beginTransaction();
			return new PendingOperation(session, name);
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		}
	}

	/**
	 * Commits the operation's transaction.
	 */
	public void renew(ActiveFlagged operation) throws MpnDbException {
		PendingOperation pending = (PendingOperation) operation;
		DbLockManager lock = DbLockManager.getInstance();
		if (lock != null) {
			lock.lockForWrite();
		}
		try {
			pending.session.getTransaction().commit();
			PendingOperation.setState(pending, OperationState.committed);
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		} finally {
			if (lock != null) {
				lock.unlockForWrite();
			}
		}
	}

	/**
	 * Ends an operation that is no longer active: nothing it did is committed.
	 */
	public void save(ActiveFlagged operation) {
		PendingOperation pending = (PendingOperation) operation;
		pending.session.getTransaction().rollback();
		PendingOperation.setState(pending, OperationState.closed);
	}

	/**
	 * Rolls the operation's transaction back.
	 */
	public void abort(ActiveFlagged operation) {
		PendingOperation pending = (PendingOperation) operation;
		if (pending.session.getTransaction().isActive()) {
			pending.session.getTransaction().rollback();
		}
		PendingOperation.setState(pending, OperationState.rolledBack);
	}

	/**
	 * Closes the operation's session, rolling back what was neither committed nor ended.
	 */
	public void release(ActiveFlagged operation) {
		if (operation == null) {
			return;
		}
		PendingOperation pending = (PendingOperation) operation;
		if (PendingOperation.getState(pending) == OperationState.pending) {
			abort(pending);
		}
		pending.session.close();
		PendingOperation.setState(pending, OperationState.closed);
	}

	public <T> T get(ActiveFlagged operation, Class<T> type, String id) throws MpnDbException {
		try {
			return ((PendingOperation) operation).session.get(type, id);
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		}
	}

	public void store(ActiveFlagged operation, Object bean) throws MpnDbException {
		try {
			((PendingOperation) operation).session.saveOrUpdate(bean);
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		}
	}

	public void delete(ActiveFlagged operation, Object bean) throws MpnDbException {
		try {
			((PendingOperation) operation).session.delete(bean);
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		}
	}

	/**
	 * Lists the subscriptions of a device, or all subscriptions if deviceId is null.
	 */
	public List<Subscription> listSubscriptions(ActiveFlagged operation, String deviceId) throws MpnDbException {
		try {
			Session session = ((PendingOperation) operation).session;
			if (deviceId == null) {
				return session.createQuery("from Subscription order by subscriptionId", Subscription.class).list();
			}
			return session.createQuery("from Subscription where device.deviceId = :deviceId order by subscriptionId",
					Subscription.class).setParameter("deviceId", deviceId).list();
		} catch (HibernateException e) {
			throw new MpnDbException(e.getMessage(), e);
		}
	}

	/**
	 * Closes the database; later operations are refused with DatabaseConfig.
	 */
	public void close() {
		closed = true;
		sessionFactory.close();
	}
}
