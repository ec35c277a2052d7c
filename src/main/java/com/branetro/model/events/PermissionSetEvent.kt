/*
 * Pairs a permission type with its granted flag, both exposed as Java fields.
 */
package com.branetro.model.events

import com.branetro.model.PermissionType

class PermissionSetEvent(@JvmField val permission: PermissionType, @JvmField val isGranted: Boolean)
