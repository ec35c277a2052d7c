package com.branetro.ui;

import com.branetro.network.model.GenerateSsoResponse;

import kotlin.jvm.functions.Function1;

public final class _$$Lambda$PortalFragment$ho0pjfRaHyxvBHnu1lwzZ08Hv88 implements Function1 {
   public final PortalFragment f$0;
   public final String f$1;

   public _$$Lambda$PortalFragment$ho0pjfRaHyxvBHnu1lwzZ08Hv88(PortalFragment fragment, String value) {
      this.f$0 = fragment;
      this.f$1 = value;
   }

   /**
    * The captured string goes first. An argument that is not a GenerateSsoResponse throws on the
    * cast.
    */
   public final Object invoke(Object response) {
      this.f$0._lambda$null$2$PortalFragment(this.f$1, (GenerateSsoResponse)response);
      return null;
   }
}
