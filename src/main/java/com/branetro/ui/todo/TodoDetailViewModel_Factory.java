package com.branetro.ui.todo;

import com.branetro.helper.ResourceProvider;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.TodoItemManager;

import javax.inject.Provider;

public final class TodoDetailViewModel_Factory implements Provider<TodoDetailViewModel> {
  private final Provider<ParentRepository> parentRepositoryProvider;

  private final Provider<TodoItemManager> todoItemManagerProvider;

  private final Provider<ResourceProvider> providerProvider;

  public TodoDetailViewModel_Factory(Provider<ParentRepository> parentRepositoryProvider,
      Provider<TodoItemManager> todoItemManagerProvider,
      Provider<ResourceProvider> providerProvider) {
    this.parentRepositoryProvider = parentRepositoryProvider;
    this.todoItemManagerProvider = todoItemManagerProvider;
    this.providerProvider = providerProvider;
  }

  @Override
  public TodoDetailViewModel get() {
    // The three providers are asked again on every call, so whether two view models share a
    // dependency depends on how each supplied provider scopes its instances.
    return newInstance(parentRepositoryProvider.get(), todoItemManagerProvider.get(), providerProvider.get());
  }

  public static TodoDetailViewModel_Factory create(
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<TodoItemManager> todoItemManagerProvider,
      Provider<ResourceProvider> providerProvider) {
    return new TodoDetailViewModel_Factory(parentRepositoryProvider, todoItemManagerProvider, providerProvider);
  }

  /**
   * Gives callers that already hold resolved dependencies a way to build the view model without
   * going through any Provider.
   */
  public static TodoDetailViewModel newInstance(ParentRepository parentRepository,
      TodoItemManager todoItemManager, ResourceProvider provider) {
    return new TodoDetailViewModel(parentRepository, todoItemManager, provider);
  }
}
