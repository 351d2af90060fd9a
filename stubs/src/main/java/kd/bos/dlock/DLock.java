// Stand-in for the platform's DLock: an in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    /**
     * Locks live only in this JVM, unlike the platform's DLock, which holds a key across servers.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long millis) {
        try {
            return lock.tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
