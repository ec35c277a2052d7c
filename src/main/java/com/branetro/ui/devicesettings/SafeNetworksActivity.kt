/*
 * Lists the safe networks from the current device's VPN configuration in a vertical RecyclerView.
 * onCreate reads the list once into safeNetworks before attaching the inner Adapter. The Adapter
 * reports the list size as its item count and binds each entry's SSID and description into a row.
 */
package com.branetro.ui.devicesettings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.ViewHolder
import com.branetro.network.mdmapi.dto.SafeNetworkDto
import com.branetro.ui.BaseActivity

class SafeNetworksActivity : BaseActivity() {

  override fun getAnalyticsScreen(): AnalyticsScreen? {
    return AnalyticsScreen.SAFE_NETWORKS
  }

  private lateinit var safeNetworks: List<SafeNetworkDto>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_safe_networks)

    // Falls back to an empty list when there is no device, VPN configuration or safe network list,
    // so the adapter then shows zero rows.
    safeNetworks = deviceRepository.device?.vpnConfiguration?.safeNetworks ?: emptyList()

    findViewById<TextView>(R.id.nav_bar_title).setText(R.string.safe_networks_title)

    val backButton = findViewById<ImageButton>(R.id.nav_bar_back)
    backButton.visibility = View.VISIBLE
    findViewById<ImageButton>(R.id.nav_bar_back).setOnClickListener { finish() }

    findViewById<RecyclerView>(R.id.recyclerView).adapter = Adapter()
    findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
      LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
  }

  private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(
        layoutInflater.inflate(R.layout.list_item_safe_network, parent, false)
      )
    }

    override fun getItemCount(): Int = safeNetworks.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val safeNetwork = safeNetworks[position]
      with(holder.itemView) {
        findViewById<TextView>(R.id.label).text = safeNetwork.ssid
        findViewById<TextView>(R.id.value).text = safeNetwork.description
        // The divider is hidden only on the last row. With three networks, position 2 gets
        // INVISIBLE, which still keeps its space in the layout.
        findViewById<View>(R.id.divider).visibility =
          if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE
      }
    }

  }

}
