/*
 * Splits a ParentModel into seven parts and stores each one through its own persister made by
 * CryptoFilePersisterFactory. persist writes every part, and the public persistX methods let
 * callers write a single part alone. inflate builds a fresh ParentModel, giving any part that is
 * not stored an empty instance, or for time zones a built-in list. clear removes every part.
 */
package com.branetro.repository.persistence

import com.branetro.network.AuthToken
import com.branetro.network.model.TimeZone
import com.branetro.repository.ParentModel
import com.branetro.repository.persistence.model.PersistedDevices
import com.branetro.repository.persistence.model.PersistedGroupProfiles
import com.branetro.repository.persistence.model.PersistedLocalConfig
import com.branetro.repository.persistence.model.PersistedMembers
import com.branetro.repository.persistence.model.PersistedSession
import com.branetro.repository.persistence.model.PersistedTimeZones
import com.branetro.repository.persistence.model.PersistedTodoItems

internal class ZoneManagerPersister(
  cryptoFilePersisterFactory: CryptoFilePersisterFactory
) : Persister<ParentModel> {
  /**
   * Each part gets its own persister, created under a distinct name.
   */
  private val sessionPersister = cryptoFilePersisterFactory.create<PersistedSession>("Session")

  private val devicesPersister = cryptoFilePersisterFactory.create<PersistedDevices>("ZoneDevicesManager")

  private val membersPersister = cryptoFilePersisterFactory.create<PersistedMembers>("ZoneMemberManager")

  private val groupProfilesPersister = cryptoFilePersisterFactory.create<PersistedGroupProfiles>("GroupProfileManager")

  private val todoItemsPersister = cryptoFilePersisterFactory.create<PersistedTodoItems>("TodoItemManager")

  private val localConfigPersister = cryptoFilePersisterFactory.create<PersistedLocalConfig>("ZoneLocalConfig")

  private val timeZonesPersister = cryptoFilePersisterFactory.create<PersistedTimeZones>("TimeZoneManager")

  /**
   * Parts are written one after another, so if one write throws, the parts before it stay written
   * and the rest are not written.
   */
  override fun persist(model: ParentModel) {
    persistSession(model)
    persistDevices(model)
    persistMembers(model)
    persistLocalConfig(model)
    persistGroupProfiles(model)
    persistTimeZones(model)
    persistTodoItems(model)
  }

  fun persistSession(model: ParentModel) {
    // The token is flattened into separate fields. With no token, the type, token and refresh
    // token are stored as null and the expiry as 0.
    val authToken = model.authToken
    sessionPersister.persist(
      PersistedSession(
        authToken?.type,
        authToken?.token,
        authToken?.refreshToken,
        authToken?.expiresAt ?: 0L,
        model.sessionStartTime,
        model.userInfo,

        model.pushTokenIsPendingToBeSent,
        model.pushToken,
        model.expiredPushTokenPendingToBeSent
      )
    )
  }

  fun persistDevices(model: ParentModel) {
    devicesPersister.persist(model.persistedDevices)
  }

  fun persistMembers(model: ParentModel) {
    membersPersister.persist(model.persistedMembers)
  }

  fun persistLocalConfig(model: ParentModel) {
    localConfigPersister.persist(model.persistedLocalConfig)
  }

  fun persistTimeZones(model: ParentModel) {
    timeZonesPersister.persist(model.persistedTimeZones)
  }

  fun persistGroupProfiles(model: ParentModel) {
    groupProfilesPersister.persist(model.persistedGroupProfiles)
  }

  fun persistTodoItems(model: ParentModel) {
    todoItemsPersister.persist(model.persistedTodoItems)
  }

  override fun inflate(clazz: Class<ParentModel>): ParentModel {
    val parentModel = ParentModel()

    // With no stored session, the auth token, session, user and push-token fields keep their
    // ParentModel defaults. With a session, a token is rebuilt through AuthToken.bearer with the
    // stored expiry and refresh token, but only when an access token was stored; otherwise
    // authToken is set to null.
    sessionPersister.inflate(PersistedSession::class.java)?.let { session ->
      parentModel.authToken = session.accessToken?.let { bearerToken ->
        AuthToken.bearer(
          bearerToken,
          session.accessTokenExpiryTime,
          session.refreshToken
        )
      }

      parentModel.sessionStartTime = session.sessionStartTime
      parentModel.userInfo = session.userInfo

      parentModel.pushTokenIsPendingToBeSent = session.pushTokenIsPendingToBeSent
      parentModel.pushToken = session.pushToken
      parentModel.expiredPushTokenPendingToBeSent = session.expiredPushTokenPendingToBeSent
    }

    // A part that is not stored becomes an empty instance, so every part is non-null right after
    // inflate.
    parentModel.persistedDevices = devicesPersister.inflate(PersistedDevices::class.java)
      ?: PersistedDevices()

    parentModel.persistedMembers = membersPersister.inflate(PersistedMembers::class.java)
      ?: PersistedMembers()

    parentModel.persistedGroupProfiles = groupProfilesPersister.inflate(PersistedGroupProfiles::class.java)
      ?: PersistedGroupProfiles()

    parentModel.persistedTodoItems = todoItemsPersister.inflate(PersistedTodoItems::class.java)
      ?: PersistedTodoItems()

    parentModel.persistedLocalConfig = localConfigPersister.inflate(PersistedLocalConfig::class.java)
      ?: PersistedLocalConfig()

    // Time zones fall back to the fixed list from defaultTimeZones instead of an empty instance.
    parentModel.persistedTimeZones = timeZonesPersister.inflate(PersistedTimeZones::class.java)
      ?: defaultTimeZones()

    return parentModel
  }

  /**
   * Removes every stored part, including the session, so a following inflate yields empty parts
   * and the default time zone list.
   */
  override fun clear() {
    sessionPersister.clear()
    devicesPersister.clear()
    membersPersister.clear()
    groupProfilesPersister.clear()
    todoItemsPersister.clear()
    localConfigPersister.clear()
    timeZonesPersister.clear()
  }

  /**
   * Builds 18 entries, 13 Australian and 5 Asian. Each is given the zone ID and the same text with
   * underscores turned into spaces; for example, Australia/Lord_Howe comes with Australia/Lord
   * Howe.
   */
  private fun defaultTimeZones(): PersistedTimeZones =
    PersistedTimeZones().apply {
      timeZones = listOf(
        TimeZone("Australia/Adelaide", "Australia/Adelaide"),
        TimeZone("Australia/Brisbane", "Australia/Brisbane"),
        TimeZone("Australia/Broken_Hill", "Australia/Broken Hill"),
        TimeZone("Australia/Canberra", "Australia/Canberra"),
        TimeZone("Australia/Currie", "Australia/Currie"),
        TimeZone("Australia/Darwin", "Australia/Darwin"),
        TimeZone("Australia/Eucla", "Australia/Eucla"),
        TimeZone("Australia/Hobart", "Australia/Hobart"),
        TimeZone("Australia/Lindeman", "Australia/Lindeman"),
        TimeZone("Australia/Lord_Howe", "Australia/Lord Howe"),
        TimeZone("Australia/Melbourne", "Australia/Melbourne"),
        TimeZone("Australia/Perth", "Australia/Perth"),
        TimeZone("Australia/Sydney", "Australia/Sydney"),
        TimeZone("Asia/Jakarta", "Asia/Jakarta"),
        TimeZone("Asia/Jayapura", "Asia/Jayapura"),
        TimeZone("Asia/Pontianak", "Asia/Pontianak"),
        TimeZone("Asia/Manila", "Asia/Manila"),
        TimeZone("Asia/Makassar", "Asia/Makassar")
      )
    }
}
