/*
 * Shows the steps for installing the app on a child's device and lets the parent share the
 * download links. The host activity must implement SetUpChildDeviceListener. Later, Done and back
 * all hand control back through onDeviceAdditionNext. The share link builds its text from the
 * store URL resources, picks a message that includes the iOS link only when that resource is
 * non-empty, and wraps a plain-text send in a chooser.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui

class SetUpChildDeviceFragment : BaseFragment() {
    /**
     * Resolved by casting the host activity on every read, so a host that does not implement the
     * interface, or a detached fragment whose activity is null, makes this access throw.
     */
    val listener: SetUpChildDeviceListener
        get() = activity as SetUpChildDeviceListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup_child_device, container, false)
    }

    override fun getAnalyticsScreen(): AnalyticsScreen? =
        AnalyticsScreen.ADD_DEVICE

    /**
     * Returning true consumes the back press, so the default back handling is skipped and the host
     * decides where to go, exactly as for Later and Done.
     */
    override fun onBackPressed(): Boolean {
        listener.onDeviceAdditionNext(this)
        return true
    }

    interface SetUpChildDeviceListener {
        fun onDeviceAdditionNext(fragment: SetUpChildDeviceFragment)
    }

    /**
     * Everything is looked up through requireView(), which at this point is the view passed in;
     * only the second step string takes a format argument, the app name.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.install_managed_app_step_1)
            .text = getString(R.string.setup_child_step_1)
        requireView().findViewById<TextView>(R.id.install_managed_app_step_2)
            .text = getString(R.string.setup_child_step_2, "Sample Guard App")
        val fullString = getString(R.string.setup_child_send_link)
        // The lambda given to Ui.linkify builds the share chooser from this view's context each
        // time the link is tapped.
        Ui.linkify(requireView().findViewById<TextView>(R.id.share), fullString, fullString, false, true) {
            startActivity(createShareIntent(view.context))
        }

        // Later and Done report the same event, so the host receives identical calls for both.
        requireView().findViewById<Button>(R.id.later).setOnClickListener {
            listener.onDeviceAdditionNext(this)
        }

        requireView().findViewById<Button>(R.id.done).setOnClickListener {
            listener.onDeviceAdditionNext(this)
        }
    }

    /**
     * Looked up fresh on each read. For example, an empty app_ios_url selects the Android-only
     * template, which takes the name and the Android URL. Otherwise the android_first template
     * takes the name, the Android URL and the iOS URL, in that order.
     */
    private val deviceAdditionShareContent: String
        get() {
            val androidUrl = getString(R.string.app_android_url)
            val iOSUrl = getString(R.string.app_ios_url)
            return if (iOSUrl.isEmpty()) {
                getString(R.string.device_addition_share_content_android,
                    "Sample Guard App",
                    androidUrl)
            } else {
                getString(R.string.device_addition_share_content_android_first,
                    "Sample Guard App",
                    androidUrl,
                    iOSUrl)
            }
        }

    /**
     * Wraps an ACTION_SEND carrying the share text in a chooser titled from share_to_child_device,
     * so the user picks the target app on every share.
     */
    private fun createShareIntent(context: Context): Intent {
        val title = context.getString(R.string.share_to_child_device)
        val content = deviceAdditionShareContent
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, content)
        return Intent.createChooser(sendIntent, title)
    }
}
