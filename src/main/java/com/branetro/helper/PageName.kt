/*
 * Enumerates two page names, each paired with its lowercase string value.
 */
package com.branetro.helper

enum class PageName(val value: String) {
    USER("user"),
    SCHOOL("school"),
}
