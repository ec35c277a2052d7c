/*
 * Contract for saving, loading as nullable, and clearing one model type.
 */
package com.branetro.repository.persistence

interface Persister<T> {
  fun persist(model: T)
  fun inflate(clazz: Class<T>): T?
  fun clear()
}
