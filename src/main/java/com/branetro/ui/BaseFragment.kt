/*
 * Gives fragments a common base that injects shared dependencies in onCreate and reports the
 * analytics screen name on resume. Progress dialogs are delegated to the hosting BaseActivity, so
 * one dialog is shared across the activity and its fragments. It also shows colour-coded snackbars
 * and reads string arguments with an empty-string fallback. Each BaseFragment is a
 * BackButtonHandler that declines the press by default, so the activity's normal back behaviour
 * runs unless a subclass overrides onBackPressed.
 */
package com.branetro.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.analytics.EventLogger
import com.branetro.app.App
import com.branetro.app.AppConfig
import com.branetro.helper.DeviceInfo
import com.branetro.helper.ImageLoader
import com.branetro.helper.NetworkUtils
import com.branetro.helper.Time
import com.branetro.helper.logger.Logger
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import com.branetro.repository.TodoItemManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

/**
 * With the default id of 0, Fragment inflates no layout, so subclasses must then supply their own
 * view.
 */
abstract class BaseFragment(@LayoutRes id: Int = 0) : Fragment(id), BaseActivity.BackButtonHandler {

    @Inject
    lateinit var imageLoader: ImageLoader
    @Inject
    lateinit var config: AppConfig
    @Inject
    lateinit var eventBus: EventBus
    @Inject
    lateinit var log: Logger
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
    lateinit var time: Time
    @Inject
    lateinit var deviceInfo: DeviceInfo
    @Inject
    lateinit var gson: Gson
    @Inject
    lateinit var eventLogger: EventLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fields are injected here, so reading them earlier, such as in onAttach, throws for an
        // uninitialized lateinit.
        App.injector().inject(this)
    }

    override fun onResume() {
        super.onResume()
        // Null unless a subclass overrides getAnalyticsScreen or getScreenName, in which case
        // nothing is logged.
        getScreenName()?.let {
            eventLogger.setCurrentScreen(it)
        }
    }

    @CallSuper
    open fun getScreenName() : String? = getAnalyticsScreen()?.getName()

    @CallSuper
    open fun getAnalyticsScreen(): AnalyticsScreen? {
        return null
    }

    protected open fun showProgressDialog(titleId: Int?, messageId: Int) {
        (activity as? BaseActivity)?.apply {
            showProgressDialog(titleId, messageId)
        } ?: return
    }

    protected open fun showProgressDialog(title: String, messageId: Int) {
        (activity as? BaseActivity)?.apply {
            // The message is resolved through the fragment's resources, while the title is passed
            // through unchanged.
            val message: String = this@BaseFragment.getString(messageId)
            showProgressDialog(title, message)
        } ?: return
    }

    protected open fun showProgressDialog() {
        // Shows an empty title with the default please-wait message.
        showProgressDialog("", R.string.please_wait)
    }

    protected open fun dismissProgressDialog() {
        (activity as? BaseActivity)?.dismissProgressDialog()
    }

    enum class Message {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    protected open fun showSnackbarMessage(message: String, type: Message = Message.NEUTRAL, anchor: View? = null) {
        // Snackbar.make needs an attached view, so the method returns early before onCreateView or
        // after the fragment is detached.
        val view = view ?: return
        if (!isAdded) return

        val snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // Text colour is the same for all types; only the background changes below.
        snackBar.setTextColor(ContextCompat.getColor(snackBar.context, R.color.text_primary_light))

        // Configure style based on type
        when (type) {
            Message.NEGATIVE -> {
                snackBar.view.setBackgroundColor(ContextCompat.getColor(snackBar.context, R.color.danger))
            }
            Message.POSITIVE -> {
                snackBar.view.setBackgroundColor(ContextCompat.getColor(snackBar.context, R.color.brand_primary))
            }
            else -> {
            } // Do nothing. Default styling
        }
        // A null anchor keeps the snackbar's default position.
        snackBar.setAnchorView(anchor)
        snackBar.show()
    }

    protected fun getStringFromArguments(key: String):String {
        // Bundle.getString returns the default when the key is absent or maps to null, and the
        // elvis handles a missing arguments bundle, so the result is never null.
        return arguments?.getString(key, "") ?: ""
    }

    // Controls back button handling. Intended to be overridden in any place that needs to handle
    // the back button but need a return value
    override fun onBackPressed(): Boolean {
        // Returning false makes BaseActivity fall through to its own default back handling.
        return false
    }
}
