/*
 * Fills the injectable fields of a BaseActivity through twelve static methods, each of which
 * copies one argument into the same-named field of the given instance. The methods share no state
 * and do not depend on one another, so they can run in any order. No argument is checked, so a
 * null argument simply stores null. The fields are written directly, so they must stay reachable
 * from this package.
 */
package com.branetro.ui;

import com.branetro.analytics.EventLogger;
import com.branetro.app.AppConfig;
import com.branetro.app.PermissionsService;
import com.branetro.helper.DeviceInfo;
import com.branetro.helper.NetworkUtils;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.Preferences;
import com.branetro.repository.TodoItemManager;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

public final class BaseActivity_MembersInjector {
  public static void injectNetworkUtils(BaseActivity instance, NetworkUtils networkUtils) {
    instance.networkUtils = networkUtils;
  }

  public static void injectDeviceInfo(BaseActivity instance, DeviceInfo deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void injectLog(BaseActivity instance, Logger log) {
    instance.log = log;
  }

  public static void injectParentRepository(BaseActivity instance,
      ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }

  public static void injectTodoItemManager(BaseActivity instance,
      TodoItemManager todoItemManager) {
    instance.todoItemManager = todoItemManager;
  }

  public static void injectDeviceRepository(BaseActivity instance,
      DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }

  public static void injectPreferences(BaseActivity instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectGson(BaseActivity instance, Gson gson) {
    instance.gson = gson;
  }

  /**
   * The lowercase eventbus in this method's name matches the activity's field name, while the
   * fragment injector uses eventBus for both.
   */
  public static void injectEventbus(BaseActivity instance, EventBus eventbus) {
    instance.eventbus = eventbus;
  }

  public static void injectEventLogger(BaseActivity instance, EventLogger eventLogger) {
    instance.eventLogger = eventLogger;
  }

  public static void injectConfig(BaseActivity instance, AppConfig config) {
    instance.config = config;
  }

  public static void injectPermissionsService(BaseActivity instance,
      PermissionsService permissionsService) {
    // Only the activity receives a PermissionsService; BaseFragment_MembersInjector has no
    // matching setter.
    instance.permissionsService = permissionsService;
  }
}
