/*
 * Constructed with a ParentRepository, which it keeps in a private property.
 */
package com.branetro.model.events

import com.branetro.repository.ParentRepository

class ParentSessionEnded(private val repository : ParentRepository)
