/*
 * Names a boolean setting as two constants, each holding its matching Boolean value.
 */
package com.branetro.helper

enum class CompactMode(val value: Boolean) { TRUE(true), FALSE(false) }
