package com.branetro.ui;

import com.branetro.network.Result;

import kotlin.jvm.functions.Function1;

public final class _$$Lambda$PortalFragment$u5lzlueGMqjIGz_pKCT5p5iwEww implements Function1 {
   public final PortalFragment f$0;
   public final String f$1;

   public _$$Lambda$PortalFragment$u5lzlueGMqjIGz_pKCT5p5iwEww(PortalFragment fragment, String value) {
      this.f$0 = fragment;
      this.f$1 = value;
   }

   /**
    * Passes the captured string first, then the argument cast to Result. Other types throw, and
    * null is returned.
    */
   public final Object invoke(Object result) {
      this.f$0._lambda$signOnAndLoadWebView$4$PortalFragment(this.f$1, (Result)result);
      return null;
   }
}
