package com.branetro.ui;

import com.branetro.network.CompletionError;

import kotlin.jvm.functions.Function1;

public final class PortalErrorCallback implements Function1 {
   public final PortalFragment fragment;

   public PortalErrorCallback(PortalFragment fragment) {
      this.fragment = fragment;
   }

   /**
    * The argument is cast to CompletionError, so any other type throws. The result is always null.
    */
   public final Object invoke(Object error) {
      this.fragment.onSsoError((CompletionError)error);
      return null;
   }
}
