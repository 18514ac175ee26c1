/*
 * Event carrying an RFID string, which may be null.
 */
package com.Renrivo.android.slitte.events

class OnProCardEvent(val rfid: String?)
