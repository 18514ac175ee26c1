package com.Renrivo.android.slitte.web

import android.content.Context
import android.util.AttributeSet

/**
 * Web view of the codes page; a login token change does not reload it.
 */
class ChaynsCodesWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        BaseChaynsWebView(context, attrs)
