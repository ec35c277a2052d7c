package com.branetro.ui.reportsandusage;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.branetro.ui.ParentAppBase;

import org.junit.Test;

import au.com.branetro.R;
import stubs.server.Backend;


/** Weekly email reports on and off, school community sharing, usage tracking per child. */
public class ReportsFragmentTest extends ParentAppBase {

    @Test
    public void switchesReportsSchoolSharingAndAChildsUsageTracking() {
        parentSignedIn("reports@example.com");
        Backend.User kim = server.backend.seedChild("reports@example.com", "Kim", "Smith", "2012-03-04");
        // The members are retrieved into the repository before the screen opens, so the usage list
        // can show Kim.
        run((scope, cont) -> app.parentRepository.retrieveMembers(cont));
        Backend.Zone zone = server.backend.zone(parent.zoneId);
        openParentApp();
        ReportsFragment reports = push(new ReportsFragment());
        CompoundButton weekly = reports.requireView().findViewById(R.id.switch_weekly_email_reports);
        CompoundButton sharing = reports.requireView().findViewById(R.id.switch_school_community_sharing);
        // both switches are read (the progress dialog that covers the reading is gone)
        awaitTrue("reporting read", () -> weekly.isChecked()
            && org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));

        tapId(reports, R.id.layout_email_reports);
        // Reports start on, so the first tap turns them off and the second turns them back on.
        awaitTrue("reports off", () -> !zone.reportingEnabled);
        awaitTrue("switch off", () -> !weekly.isChecked());
        tapId(reports, R.id.layout_email_reports);
        awaitTrue("reports on", () -> zone.reportingEnabled);

        tapId(reports, R.id.layout_school_community_sharing);
        // School sharing starts off, and one tap turns it on.
        awaitTrue("sharing on", () -> zone.schoolCommunity);
        awaitTrue("switch on", sharing::isChecked);

        tapId(reports, R.id.layout_track_usage);
        UsageFragment usage = (UsageFragment) top();
        // Kim's switch is the one in the same row as the text Kim Smith.
        CompoundButton kimsSwitch = (CompoundButton) ((android.view.View) awaitText(usage, "Kim Smith").getParent()).findViewById(R.id.switch_usage_tracking);
        awaitTrue("tracked by default", kimsSwitch::isChecked);
        tap(usage, "Kim Smith");
        // Tapping the row stores false for Kim's id in the zone's trackUsage map; tapping again
        // stores true.
        awaitTrue("tracking off", () -> Boolean.FALSE.equals(zone.trackUsage.get(kim.id)));
        awaitTrue("child's switch off", () -> !kimsSwitch.isChecked());
        // the row bound again, as after scrolling away and back, shows the switch as left
        ((RecyclerView) usage.requireView().findViewById(R.id.recyclerView)).getAdapter().notifyDataSetChanged();
        awaitTrue("still off when bound again", () -> !((CompoundButton) ((android.view.View) awaitText(usage, "Kim Smith").getParent()).findViewById(R.id.switch_usage_tracking)).isChecked());
        tap(usage, "Kim Smith");
        awaitTrue("tracking on again", () -> Boolean.TRUE.equals(zone.trackUsage.get(kim.id)));
    }
}
