/*
 * Names the two kinds, child and parent, that a selectable user carries.
 */
package com.branetro.ui.userselection

enum class UserType {
    CHILD,
    PARENT
}
