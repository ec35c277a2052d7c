/*
 * Field-less class; instances carry no data beyond their type.
 */
package com.branetro.model.events

class DeviceFeaturesUpdatedEvent
