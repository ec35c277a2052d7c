/*
 * Carries one FilterClientService status, exposed to Java as a plain field.
 */
package com.branetro.model.events

import com.branetro.fc.FilterClientService

class FilterClientStatusChangedEvent(@JvmField val status: FilterClientService.Status)
