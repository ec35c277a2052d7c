package com.branetro.ui;

import com.branetro.network.model.GenerateSsoResponse;

import kotlin.jvm.functions.Function1;

public final class PortalSsoCallback implements Function1 {
   public final PortalFragment fragment;
   public final String url;

   public PortalSsoCallback(PortalFragment fragment, String url) {
      this.fragment = fragment;
      this.url = url;
   }

   /**
    * The captured string goes first. An argument that is not a GenerateSsoResponse throws on the
    * cast.
    */
   public final Object invoke(Object response) {
      this.fragment.loadSignedOnUrl(this.url, (GenerateSsoResponse)response);
      return null;
   }
}
