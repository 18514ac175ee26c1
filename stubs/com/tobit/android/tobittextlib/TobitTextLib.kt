// Stand-in for the maker's text library (com.tobit.android.tobittextlib).
package com.tobit.android.tobittextlib

import java.util.Locale

object TobitTextLib {

    /** Language code of the device, e.g. "de"; it selects the text table. */
    fun getAppLang(): String = Locale.getDefault().language
}
