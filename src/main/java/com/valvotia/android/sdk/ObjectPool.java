/*
 * Fixed-capacity stack of reusable objects. release pushes an instance and acquire pops the most
 * recently released one, or returns null when the pool is empty. release returns false when the
 * pool is full and throws if the same instance, compared by identity, is already pooled.
 */
package com.valvotia.android.sdk;

class ObjectPool {
    private final Object[] pool;
    private int count;

    ObjectPool(int maxPoolSize) {
        if(maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxPoolSize];
    }

    private boolean contains(Object instance) {
        for (int i = 0, size = count; i < size; i++) {
            if (pool[i] == instance)
                return true;
        }
        return false;
    }

    public Object acquire() {
        if (count > 0) {
            // For example, with capacity 2, releasing a and then b means acquire returns b and
            // clears its slot.
            int i = --count;
            Object instance = pool[i];
            pool[i] = null;
            return instance;
        }
        return null;
    }

    public boolean release(Object instance) {
        if (contains(instance))
            throw new IllegalStateException("Already in the pool!");
        if (count < pool.length) {
            pool[count++] = instance;
            return true;
        }
        return false;
    }

}
