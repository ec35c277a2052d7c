package com.branetro.app.dagger.module;

import com.branetro.repository.ParentRepository;
import com.branetro.repository.TodoItemManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionModule_ProvideTodoItemManagerFactory implements Provider<TodoItemManager> {
  private final SessionModule module;

  private final Provider<ParentRepository> parentRepositoryProvider;

  public SessionModule_ProvideTodoItemManagerFactory(SessionModule module, Provider<ParentRepository> parentRepositoryProvider) {
    this.module = module;
    this.parentRepositoryProvider = parentRepositoryProvider;
  }

  @Override
  public TodoItemManager get() {
    // No instance is kept here, so whether repeated calls share a manager depends on the module
    // and on any scoping applied around this Provider.
    return provideTodoItemManager(module, parentRepositoryProvider.get());
  }

  public static SessionModule_ProvideTodoItemManagerFactory create(SessionModule module, Provider<ParentRepository> parentRepositoryProvider) {
    return new SessionModule_ProvideTodoItemManagerFactory(module, parentRepositoryProvider);
  }

  public static TodoItemManager provideTodoItemManager(SessionModule instance, ParentRepository parentRepository) {
    return Preconditions.checkNotNull(instance.provideTodoItemManager(parentRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
