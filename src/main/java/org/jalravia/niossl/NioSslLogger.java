/*
 * Debug logging callback; logDebugs reports whether debug output is wanted.
 */
package org.jalravia.niossl;

public interface NioSslLogger {
    void debug(String message);

    boolean logDebugs();
}
