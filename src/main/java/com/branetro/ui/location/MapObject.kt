/*
 * Empty abstract base class with no members or behaviour.
 */
package com.branetro.ui.location

abstract class MapObject
