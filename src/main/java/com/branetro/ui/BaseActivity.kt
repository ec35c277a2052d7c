/*
 * Gives every screen activity a common base: dependency injection, event bus registration,
 * analytics screen reporting, a single shared progress dialog, and back-press routing to the
 * fragment in the content container. onCreate injects the fields first and then registers with the
 * bus. onDestroy unregisters and closes any open dialog, so the bus and the dialog are held only
 * for the activity's lifetime. Fragments added through addToFragmentManager land in
 * android.R.id.content, and that is the container onBackPressed inspects.
 */
package com.branetro.ui

import android.app.ProgressDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.analytics.EventLogger
import com.branetro.app.App
import com.branetro.app.AppConfig
import com.branetro.app.PermissionsService
import com.branetro.helper.DeviceInfo
import com.branetro.helper.NetworkUtils
import com.branetro.helper.Ui
import com.branetro.helper.logger.Logger
import com.branetro.model.events.AppEnteredForeground
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import com.branetro.repository.TodoItemManager
import com.google.gson.Gson
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var config: AppConfig
    @Inject
    lateinit var log: Logger
    @Inject
    lateinit var eventbus: EventBus
    @Inject
    lateinit var preferences: Preferences
    @Inject
    lateinit var parentRepository: ParentRepository
    @Inject
    lateinit var deviceRepository: DeviceRepository
    @Inject
    lateinit var todoItemManager: TodoItemManager
    @Inject
    lateinit var networkUtils: NetworkUtils
    @Inject
    lateinit var gson: Gson
    @Inject
    lateinit var eventLogger: EventLogger
    @Inject
    lateinit var deviceInfo: DeviceInfo
    @Inject
    lateinit var permissionsService: PermissionsService

    /**
     * Non-null only while a dialog is on screen; showProgressDialog reuses it and
     * dismissProgressDialog clears it.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before register, because eventbus is a lateinit field filled by inject;
        // reversing the two would throw on the uninitialized property.
        App.injector().inject(this)
        eventbus.register(this)
    }

    override fun onResume() {
        super.onResume()

        // A null screen name skips the analytics call entirely.
        getScreenName()?.let {
            eventLogger.setCurrentScreen(it)
        }
    }

    private fun getTopMostFragment(): Fragment? {
        // Uses the same container id as addToFragmentManager, so fragments added there are the
        // ones offered the back press.
        return supportFragmentManager.findFragmentById(android.R.id.content)
    }

    abstract fun getAnalyticsScreen(): AnalyticsScreen?

    open fun getScreenName(): String? {
        return getAnalyticsScreen()?.getName()
    }

    /**
     * A null titleId yields an empty title; for example, showProgressDialog(null,
     * R.string.please_wait) shows only the message.
     */
    fun showProgressDialog(titleId: Int? = R.string.please_wait, messageId: Int = R.string.please_wait) {
        val title = titleId?.let { getString(it) } ?: ""
        val message = getString(messageId)
        showProgressDialog(title, message)
    }

    fun showProgressDialog() {
        showProgressDialog(R.string.please_wait, R.string.please_wait)
    }

    fun showProgressDialog(title: String, message: String) {
        // If the dialog has been instantiated that means it has not been dismissed.
        // Change the loading text only.
        progressDialog?.apply {
            setTitle(title)
            setMessage(message)
            // apply is inline, so this return exits showProgressDialog itself and no second dialog
            // is created.
            return
        }

        ProgressDialog(this).apply {
            setTitle(title)
            setMessage(message)
            // Not cancelable, so the user cannot close it; only dismissProgressDialog or onDestroy
            // removes it.
            setCancelable(false)
            isIndeterminate = true
            show()
        }.also { progressDialog = it }
    }

    fun dismissProgressDialog() {
        progressDialog?.apply {
            dismiss()
        }
        // Cleared so the next show builds a new dialog instead of retitling a dismissed one.
        progressDialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register call in onCreate.
        eventbus.unregister(this)
        dismissProgressDialog()
    }

    override fun onBackPressed() {
        val topFragment = getTopMostFragment()

        if (topFragment is BackButtonHandler) {
            val wasHandled = (topFragment as BackButtonHandler).onBackPressed()
            // True means the fragment consumed the press, so the default back behaviour is
            // skipped.
            if (wasHandled) {
                return
            }
        }
        super.onBackPressed()
    }

    open fun addToFragmentManager(fragment: Fragment, addToBackStack: Boolean) {
        val sfm = supportFragmentManager
        Ui.addToFragmentManager(android.R.id.content, sfm, fragment, addToBackStack)
    }

    @Subscribe
    fun appEnteredForeground(event: AppEnteredForeground) {
    }

    /**
     * Implemented by fragments that want the first chance at a back press; return true to consume
     * it.
     */
    interface BackButtonHandler {
        fun onBackPressed(): Boolean
    }
}
