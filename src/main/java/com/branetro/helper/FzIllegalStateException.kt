/*
 * Exception that carries only a message; it extends Exception, not IllegalStateException.
 */
package com.branetro.helper

class FzIllegalStateException(message: String) : Exception(message)
