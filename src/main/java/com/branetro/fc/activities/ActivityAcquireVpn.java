/*
 * Runs the system VPN consent screen when one is passed in, and reports the outcome over local
 * broadcasts. The caller puts the consent intent under VPN_PERMISSION_INTENT. onCreate either
 * starts that intent or, when it is absent, feeds a success result straight into onActivityResult.
 * That method broadcasts the OK or CANCEL action and finishes. onPause and onResume broadcast
 * their own actions, so a listener can track whether the screen is in front.
 */
package com.branetro.fc.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branetro.fc.FcLog;

/**
 * Activity that resolves VPN permissions then sends a broadcast intent to
 * communicate how that resolution went.
 */
public class ActivityAcquireVpn extends Activity
{
    /**
     * Action names are the canonical class name with the suffix appended and no separator, e.g.
     * "com.branetro.fc.activities.ActivityAcquireVpnPAUSE", which keeps them distinct from other
     * local broadcast actions.
     */
    public final static String VPN_PERMISSION_INTENT = constantString( "VPN_PERMISSION_INTENT" );
    public final static String ACTION_RESULT_VPN_OK = constantString( "ACTIIVTY_RESULT_OK" );
    public final static String ACTION_RESULT_VPN_CANCEL = constantString( "ACTIVITY_RESULT_CANCEL" );

    public final static String ACTIVITY_RESUME = constantString( "RESUME" );
    public final static String ACTIVITY_PAUSE = constantString( "PAUSE" );

    private static final String TAG = ActivityAcquireVpn.class.getSimpleName();

    private static final String constantString( final String suffix )
    {
        return ActivityAcquireVpn.class.getCanonicalName() + suffix;
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        final Intent vpnIntent = getIntent().getParcelableExtra( VPN_PERMISSION_INTENT );

        // A missing extra is taken to mean permission is already granted, so the result path runs
        // at once with RESULT_OK and no data.
        if( vpnIntent != null )
            startActivityForResult( vpnIntent, 100 );
        else
        {
            FcLog.d().log( TAG, "VPN permission already granted" );
            onActivityResult( 100, RESULT_OK, null );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        FcLog.d().log( TAG, "VPN permission activity paused" );
        LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( new Intent( ACTIVITY_PAUSE ) );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        FcLog.d().log( TAG, "VPN permission activity resumed" );
        LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( new Intent( ACTIVITY_RESUME ) );
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // Only the request started above is turned into a broadcast; its result code picks the OK
        // action, and anything else picks CANCEL.
        if( requestCode == 100 )
        {
            FcLog.d().log( TAG, "VPN permission activity got result" );
            Intent broadcastResultIntent = new Intent( ( resultCode == Activity.RESULT_OK ) ? ACTION_RESULT_VPN_OK : ACTION_RESULT_VPN_CANCEL );
            LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( broadcastResultIntent );
        }

        // Runs whatever the request code, so the activity closes after any result it receives.
        finish();
    }
}
