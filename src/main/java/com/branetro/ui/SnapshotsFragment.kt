/*
 * Declares SnapshotsFragment, which adds no members and inherits everything from PortalFragment.
 */
package com.branetro.ui

class SnapshotsFragment : PortalFragment()
