/*
 * Connects the view fields of UpgradeActivity to views found by resource id inside a given source
 * view, and clears them again on unbind. The constructor looks up all six views at once, so a
 * layout missing any of these ids fails while binding instead of later. Each binding can be
 * unbound only once.
 */
package com.branetro.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class UpgradeActivity_ViewBinding implements Unbinder {
    /**
     * Kept only so unbind can reach the activity; it becomes null once unbind has run.
     */
    private UpgradeActivity target;

    public UpgradeActivity_ViewBinding(UpgradeActivity target, View source) {
        this.target = target;

        // This lookup does no cast because findRequiredView already returns a View; like the typed
        // lookups below, it throws if the id is absent from the source.
        target.navBarBack = Utils.findRequiredView(source, R.id.navBarBack, "field 'navBarBack'");
        // The typed variant also checks that the found view is a TextView before it is assigned.
        target.navBarTitle = Utils.findRequiredViewAsType(source, R.id.navBarTitle, "field 'navBarTitle'", TextView.class);
        target.upgradeNow = Utils.findRequiredViewAsType(source, R.id.upgradeNow, "field 'upgradeNow'", Button.class);
        target.upgradeBannerText = Utils.findRequiredViewAsType(source, R.id.upgradeBannerText, "field 'upgradeBannerText'", TextView.class);
        target.upgradeListHeader = Utils.findRequiredViewAsType(source, R.id.upgradeListHeader, "field 'upgradeListHeader'", TextView.class);
        target.upgradeListContainer = Utils.findRequiredViewAsType(source, R.id.upgradeListContainer, "field 'upgradeListContainer'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        UpgradeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // This is cleared before the fields, so a second unbind hits the check above and throws
        // instead of nulling the fields again.
        this.target = null;

        target.navBarBack = null;
        target.navBarTitle = null;
        target.upgradeNow = null;
        target.upgradeBannerText = null;
        target.upgradeListHeader = null;
        target.upgradeListContainer = null;
    }
}
