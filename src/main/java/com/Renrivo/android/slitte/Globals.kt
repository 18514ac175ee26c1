/*
 * Holds the enum of request kinds; push registration is currently the only kind.
 */
package com.Renrivo.android.slitte

class Globals {

    /**
     * Kinds of request the data service performs.
     */
    enum class eDataTypes {
        PushRegistration
    }
}
