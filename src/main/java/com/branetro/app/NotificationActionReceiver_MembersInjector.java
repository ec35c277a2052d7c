package com.branetro.app;

import com.branetro.repository.DeviceRepository;
import com.branetro.repository.TodoItemManager;
import com.google.gson.Gson;

public final class NotificationActionReceiver_MembersInjector {
  public static void injectGson(NotificationActionReceiver instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectTodoItemManager(NotificationActionReceiver instance, TodoItemManager todoItemManager) {
    instance.todoItemManager = todoItemManager;
  }

  public static void injectDeviceRepository(NotificationActionReceiver instance, DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }
}
