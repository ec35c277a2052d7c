/*
 * Holds the parent app's session and cached state as plain mutable fields, with no logic of its
 * own. Every field starts empty: the session start time at 0, tokens and user info null, each
 * persisted collection as a newly built default instance, and web URLs as an empty list. Only the
 * nullable fields can therefore need null checks when read.
 */
package com.branetro.repository

import com.branetro.model.UserInfo
import com.branetro.network.AuthToken
import com.branetro.network.model.WebUrls
import com.branetro.repository.persistence.model.PersistedDevices
import com.branetro.repository.persistence.model.PersistedGroupProfiles
import com.branetro.repository.persistence.model.PersistedLocalConfig
import com.branetro.repository.persistence.model.PersistedMembers
import com.branetro.repository.persistence.model.PersistedTimeZones
import com.branetro.repository.persistence.model.PersistedTodoItems

class ParentModel {
    var sessionStartTime: Long = 0
    var authToken: AuthToken? = null
    var userInfo: UserInfo? = null
    var persistedLocalConfig: PersistedLocalConfig = PersistedLocalConfig()
    var persistedGroupProfiles: PersistedGroupProfiles = PersistedGroupProfiles()
    var persistedDevices: PersistedDevices = PersistedDevices()
    var persistedMembers: PersistedMembers = PersistedMembers()
    var persistedTimeZones: PersistedTimeZones = PersistedTimeZones()
    var pushToken: String? = null
    var pushTokenIsPendingToBeSent: Boolean = false
    var persistedTodoItems: PersistedTodoItems = PersistedTodoItems()
    var expiredPushTokenPendingToBeSent: String? = null
    var webUrls: List<WebUrls.UrlNamedValue> = emptyList()
}
