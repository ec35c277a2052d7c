/*
 * Represents an app from a DTO by id and name, with an intent and an icon that can be attached
 * later. Equality and hashing rest on the id alone.
 */
package com.branetro.model

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import com.branetro.network.mdmapi.dto.PrivilegedAppDto

class PrivilegedApp(val id: String, var name: String? = null, var intent: Intent? = null) {

    var drawable: Drawable? = null

    constructor(dto: PrivilegedAppDto) : this(dto.id, dto.name)

    override fun equals(other: Any?): Boolean {
        return other is PrivilegedApp && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "[$id, $name]"
    }

    @Throws(ActivityNotFoundException::class)
    fun launch(context: Context) {
        // With no intent set, launch throws ActivityNotFoundException itself, the same exception
        // that startActivity raises when no activity handles the intent.
        intent?.let {
            context.startActivity(it)
        } ?: run {
            throw ActivityNotFoundException()
        }
    }
}
