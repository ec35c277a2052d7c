/*
 * Models a device within a zone and builds it from three network shapes: a user device record, a
 * zone device record and a zone device details record. The secondary constructor and the two
 * companion factories map each shape onto the fields, and the factories go through the primary
 * constructor before adjusting owner, guest flag, protection and VPN address. The Gson annotations
 * fix the JSON field names, and equality rests on id alone.
 */
package com.branetro.model

import com.branetro.network.model.UserDeviceDto
import com.branetro.network.model.UserIdNameDto
import com.branetro.network.model.ZoneDeviceDetailsDto
import com.branetro.network.model.ZoneDeviceDto
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.apache.commons.lang3.BooleanUtils

class ZoneDevice : Serializable {
  @SerializedName("id")
  val id: String

  @SerializedName("type")
  var type: DeviceType = DeviceType.OTHER
  @SerializedName("owner")
  var owner: UserIdNameDto?
  @SerializedName("name")
  var name: String = ""
  @SerializedName("mac")
  val mac: String?
  @SerializedName("imei")
  val imei: String?
  @SerializedName("vpnIp")
  var vpnIp: String?
  @SerializedName("isProtected")
  var isProtected: Boolean = false
  @SerializedName("guestDevice")
  var guestDevice: Boolean = false
  @SerializedName("borrow")
  var borrow: Borrow? = null
  @SerializedName("primaryZone")
  var primaryZone: Boolean? = null
    /**
     * Only the primary constructor can set this; the user device constructor leaves it null.
     */
    private set

  constructor(id: String,
              type: DeviceType = DeviceType.OTHER,
              owner: UserIdNameDto?,
              name: String = "",
              mac: String?,
              imei: String?,
              vpnIp: String?,
              isProtected: Boolean = false,
              guestDevice: Boolean = false,
              borrow: Borrow? = null,
              primaryZone: Boolean? = null) {
    this.id = id
    this.type = type
    this.owner = owner
    this.name = name
    this.mac = mac
    this.imei = imei
    this.vpnIp = vpnIp
    this.isProtected = isProtected
    this.guestDevice = guestDevice
    this.borrow = borrow
    this.primaryZone = primaryZone
  }

  /**
   * Borrow and primary zone stay null here, and a null name becomes an empty string.
   */
  constructor(owner: UserIdNameDto?, dto: UserDeviceDto, guestDevice: Boolean) {
    id = dto.id
    type = DeviceType.fromString(dto.type)
    this.owner = owner
    name = dto.name ?: ""
    mac = dto.mac
    imei = dto.imei
    vpnIp = dto.vpnIp
    // A null mdmEnabled counts as unprotected.
    isProtected = BooleanUtils.isTrue(dto.mdmEnabled)
    this.guestDevice = guestDevice
  }

  /**
   * True for any protected device, and for every Android or iOS device even when unprotected.
   */
  fun isProtectableByManagedApp(): Boolean {
    return isProtected || type == DeviceType.ANDROID || type == DeviceType.IOS
  }

  /**
   * Equality and hashing use only id, so two copies with different names or owners are equal and
   * collide in sets.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    val device = other as ZoneDevice
    return id == device.id
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }

  companion object {

    /**
     * Uses uuid when present, else id; imei and VPN address start null, and protection comes from
     * hasService.
     */
    fun fromZoneDeviceDto(dto: ZoneDeviceDto): ZoneDevice {
      val device = ZoneDevice(
        dto.uuid ?: dto.id,
        DeviceType.fromString(dto.type),
        null,
        dto.name,
        dto.mac,
        null,
        null,
        dto.hasService,
        dto.guestDevice,
        null,
        null
      )
      // A guest device with no guest record falls back to the owner, e.g. guestDevice true and
      // guest null yields dto.owner.
      if (device.guestDevice && dto.guest != null) {
        device.owner = dto.guest
      } else if (dto.owner != null) {
        device.owner = dto.owner
      } else {
        device.owner = null
      }


      return device
    }

    fun fromZoneDeviceDetailsDto(dto: ZoneDeviceDetailsDto): ZoneDevice {
      val device = ZoneDevice(dto.device.id,
        dto.device.type,
        null,
        dto.device.name,
        dto.device.mac,
        dto.device.imei,
        null,
        false,
        false,
        null,
        dto.primaryZone);
      val deviceDto = dto.device;
      // The guest record alone decides the guest flag, replacing the false passed above.
      if (dto.guest != null) {
        device.guestDevice = true
        device.owner = dto.guest;
      } else {
        device.guestDevice = false
        device.owner = deviceDto.owner;
      }

      // Without mobile management data the device is unprotected and has no VPN address.
      if (deviceDto.mobileManagement != null) {
        device.vpnIp = deviceDto.mobileManagement.vpnIp
        device.isProtected = deviceDto.mobileManagement.clientEnabled;
      } else {
        device.isProtected = false
        device.vpnIp = null
      }

      // A borrow is built only when an end time is set; missing first or last names become empty
      // strings.
      if (deviceDto.borrowEndTime != null) {
        device.borrow = Borrow(
          User(
            deviceDto.user.id,
            deviceDto.user.name?.firstName ?: "",
            deviceDto.user.name?.lastName ?: ""),
          deviceDto.borrowEndTime)
      }

      return device
    }
  }
}
