package com.branetro.helper

/**
 * Wraps content so that it is only handed out once.
 *
 * LiveData<Event<String>> logoutEventLiveData
 *
 * In the observer function, we can consume the content of an event, ensuring that the content is only processed
 * once.
 *
 * logoutEventLiveData.observe(viewLifecycleOwner, Observer {
 *  event ->
 *  val logoutString: String? = event.consume() // will be null if event has already been consumed, or will be the
 *  underlying payload. Note that if there is a legitimate null value, this can yield ambiguous results.
 * }
 *
 */
open class Event<T>(private val content: T?) {

    /**
     * Once set, nothing resets it, so every later consume() returns null.
     */
    private var consumed: Boolean = false

    fun consume(): T? {
        return if (consumed) {
            null
        } else {
            consumed = true
            content
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // The class must match exactly, so a subclass of Event never equals an Event.
        if (other?.javaClass != Event::class.java) return false

        other as Event<*>

        if (content != other.content) return false
        // The flag takes part in equality and hashCode, so an event's hash changes after
        // consume().
        if (consumed != other.consumed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = content?.hashCode() ?: 0
        result = 31 * result + consumed.hashCode()
        return result
    }

}
