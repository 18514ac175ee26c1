/*
 * Event with no data; receivers react only to its being posted.
 */
package com.Renrivo.android.slitte.events

class OnDavidServerChangedEvent
