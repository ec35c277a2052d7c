package com.branetro.fc.core;

/**
 * Interface for components that can release memory on request.
 */
public interface Trimmable {
    /**
     * Release memory that the implementer can easily reallocate.
     *
     * @param level reported severity level from the OS (or otherwise)
     */
    void onTrimMemory(final int level);
}
