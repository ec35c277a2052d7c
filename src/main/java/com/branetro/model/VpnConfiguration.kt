/*
 * Copies a VPN connection DTO's gateway, credentials, protocol, ip and profile URL into private
 * fields and exposes the given safe network list.
 */
package com.branetro.model

import com.branetro.network.mdmapi.dto.SafeNetworkDto
import com.branetro.network.mdmapi.dto.VpnConnectionDto

class VpnConfiguration (vpnConnection: VpnConnectionDto, @JvmField val safeNetworks: List<SafeNetworkDto>) {
  private val gateway: String
  private val username: String
  private val password: String
  private val protocol: String
  private val ip: String
  private val profileUrl: String

  /**
   * Each field is read once at construction, so later reassignments on the DTO are not reflected
   * here.
   */
  init {
    gateway = vpnConnection.gateway
    username = vpnConnection.username
    password = vpnConnection.password
    protocol = vpnConnection.protocol
    ip = vpnConnection.ip
    profileUrl = vpnConnection.profileUrl
  }
}
