package com.branetro.ui;

import com.branetro.network.Result;

import kotlin.jvm.functions.Function1;

public final class PortalResultCallback implements Function1 {
   public final PortalFragment fragment;
   public final String url;

   public PortalResultCallback(PortalFragment fragment, String url) {
      this.fragment = fragment;
      this.url = url;
   }

   /**
    * Passes the captured string first, then the argument cast to Result. Other types throw, and
    * null is returned.
    */
   public final Object invoke(Object result) {
      this.fragment.onSsoResult(this.url, (Result)result);
      return null;
   }
}
