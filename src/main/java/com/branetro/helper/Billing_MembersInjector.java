/*
 * Assigns Billing's repository field on an already constructed instance, for field injection.
 */
package com.branetro.helper;

import com.branetro.repository.ParentRepository;

public final class Billing_MembersInjector {
  public static void injectRepository(Billing instance, ParentRepository repository) {
    instance.repository = repository;
  }
}
