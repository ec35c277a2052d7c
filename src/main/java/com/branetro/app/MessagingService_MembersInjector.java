/*
 * Sets the dependencies of an already constructed MessagingService by writing each one straight
 * into its field, one static method per field. Because they bypass the constructor, those fields
 * must be visible within com.branetro.app. None of the methods checks its argument, so a null
 * passed in is stored as is, and any field whose method has not been called keeps whatever value
 * it had before.
 */
package com.branetro.app;

import com.branetro.helper.logger.Logger;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.Preferences;
import com.branetro.repository.TodoItemManager;
import com.google.gson.Gson;
import org.greenrobot.eventbus.EventBus;

public final class MessagingService_MembersInjector {
  public static void injectGson(MessagingService instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectParentRepository(MessagingService instance, ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }

  public static void injectTodoItemManager(MessagingService instance, TodoItemManager todoItemManager) {
    instance.todoItemManager = todoItemManager;
  }

  public static void injectDeviceRepository(MessagingService instance, DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }

  public static void injectLogger(MessagingService instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectPreferences(MessagingService instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectEventBus(MessagingService instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  /**
   * The reporting service type lives in this same package, so unlike the other dependency types it
   * needs no import.
   */
  public static void injectInstalledAppsReportingService(MessagingService instance, InstalledAppsReportingService installedAppsReportingService) {
    instance.installedAppsReportingService = installedAppsReportingService;
  }

  public static void injectMdmApi(MessagingService instance, MdmApi mdmApi) {
    instance.mdmApi = mdmApi;
  }
}
