/*
 * Fills the injectable fields of a BaseFragment through thirteen static methods, each of which
 * assigns one argument to the same-named field of the passed instance. Compared with
 * BaseActivity_MembersInjector, the fragment also receives a Time and an ImageLoader, but no
 * PermissionsService. The calls share no state and can run in any order. Nothing is validated, so
 * passing null leaves that field null.
 */
package com.branetro.ui;

import com.branetro.analytics.EventLogger;
import com.branetro.app.AppConfig;
import com.branetro.helper.DeviceInfo;
import com.branetro.helper.ImageLoader;
import com.branetro.helper.NetworkUtils;
import com.branetro.helper.Time;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.Preferences;
import com.branetro.repository.TodoItemManager;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

public final class BaseFragment_MembersInjector {
  public static void injectNetworkUtils(BaseFragment instance, NetworkUtils networkUtils) {
    instance.networkUtils = networkUtils;
  }

  public static void injectDeviceInfo(BaseFragment instance, DeviceInfo deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void injectLog(BaseFragment instance, Logger log) {
    instance.log = log;
  }

  public static void injectTodoItemManager(BaseFragment instance,
      TodoItemManager todoItemManager) {
    instance.todoItemManager = todoItemManager;
  }

  public static void injectParentRepository(BaseFragment instance,
      ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }

  public static void injectDeviceRepository(BaseFragment instance,
      DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }

  public static void injectPreferences(BaseFragment instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  /**
   * This field is eventBus with a capital B, whereas BaseActivity's field is eventbus; a rename
   * must keep each injector in step with its own class.
   */
  public static void injectEventBus(BaseFragment instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  /**
   * Time is a dependency that only the fragment has; the activity injector has no equivalent
   * setter.
   */
  public static void injectTime(BaseFragment instance, Time time) {
    instance.time = time;
  }

  public static void injectGson(BaseFragment instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * ImageLoader is likewise set only on fragments.
   */
  public static void injectImageLoader(BaseFragment instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectEventLogger(BaseFragment instance, EventLogger eventLogger) {
    instance.eventLogger = eventLogger;
  }

  public static void injectConfig(BaseFragment instance, AppConfig config) {
    instance.config = config;
  }
}
