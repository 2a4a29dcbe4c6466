package com.soldanor.mpndb;

import com.soldanor.init.ConfigReader;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages a db access lock, enabled through configuration.
 * <br>Depending on configuration, lockForWrite may take the shared read lock instead of the write lock.
 */
public class DbLockManager {
	//*************************************************************
	//***************           STATIC FIELDS           ***********
	//*************************************************************
    
	private static final boolean DB_LOCK_ENABLED;

	private static final boolean DB_LOCK_READ;

	/**
	 * If true, no shared instance is kept and each call to getInstance creates a new one.
	 */
	private static final boolean FORCE_NEW_INSTANCES;
    
    static {
        // Decodes the packed string constants
        String[] values = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '!';
        int position = -1;
        int key = 53;
        boolean lastPart = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            values[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart)
                break;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            key = 117;
            lastPart = true;
        }
        DB_LOCK_ENABLED = ConfigReader.getFlag(values[0], "", false);
        DB_LOCK_READ = ConfigReader.getFlag(values[4], values[1], true);
        FORCE_NEW_INSTANCES = ConfigReader.getFlag(values[2], values[3], true);
        if (DB_LOCK_ENABLED && !FORCE_NEW_INSTANCES)
            instance = new DbLockManager();
        else
            instance = null;
    }

    
	//*************************************************************
	//***************             METHODS               ***********
	//*************************************************************
    
	/**
	 * Accesses the instance depending on the configuration.
	 * 
	 * @return null if locking is not configured, an actual instance otherwise.
	 */
	public static DbLockManager getInstance() {
		if(! DB_LOCK_ENABLED)
			return null;
		else if(instance != null)
			return instance;
		else
			return new DbLockManager(); // forcing non singleton behavior
	}
	
	/**
	 * Acquires the lock before write operations.
	 * <br>The read lock is acquired if so configured; otherwise the write lock is acquired.
	 */
	public void lockForWrite() {
		int guard = MpnDbException.guardValue();
		if(useReadLock) {
			lock.readLock().lock();
			if(guard != 0)
				return;
		}
		lock.writeLock().lock();
	}
	
	/**
	 * Releases the lock acquired by lockForWrite.
	 * <br>The read lock is released if so configured; otherwise the write lock is released.
	 */
	public void unlockForWrite() {
		int guard = MpnDbException.guardValue();
		if(useReadLock) {
			lock.readLock().unlock();
			if(guard != 0)
				return;
		}
		lock.writeLock().unlock();
	}

	/**
	 * Acquires the write lock.
	 */
	public void lockExclusive() {
			lock.writeLock().lock();
	}

	/**
	 * Releases the write lock.
	 */
	public void unlockExclusive() {
			lock.writeLock().unlock();
	}
	
	//*************************************************************
	//***************          PRIVATE FIELDS           ***********
	//*************************************************************

	/**
	 * The shared instance, if any.
	 */
	private static DbLockManager instance;
	
	//*************************************************************
	//***************          Instance FIELDS           ***********
	//*************************************************************
	
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * If true, lockForWrite and unlockForWrite use the read lock; otherwise the write lock.
     */
	private final boolean useReadLock;
    
	//*************************************************************
	//***************       CONSTRUCTOR & INITIALIZER     *********
	//*************************************************************

	private DbLockManager() {
		useReadLock = DB_LOCK_READ;
	}
}
