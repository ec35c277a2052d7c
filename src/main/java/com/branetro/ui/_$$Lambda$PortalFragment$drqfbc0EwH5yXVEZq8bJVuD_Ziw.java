package com.branetro.ui;

import com.branetro.network.CompletionError;

import kotlin.jvm.functions.Function1;

public final class _$$Lambda$PortalFragment$drqfbc0EwH5yXVEZq8bJVuD_Ziw implements Function1 {
   public final PortalFragment f$0;

   public _$$Lambda$PortalFragment$drqfbc0EwH5yXVEZq8bJVuD_Ziw(PortalFragment fragment) {
      this.f$0 = fragment;
   }

   /**
    * The argument is cast to CompletionError, so any other type throws. The result is always null.
    */
   public final Object invoke(Object error) {
      this.f$0._lambda$null$3$PortalFragment((CompletionError)error);
      return null;
   }
}
