/*
 * Builds, in code and without a layout, a scrolling text view listing each LIBRARIES pair, and
 * returns it as the fragment's view. The text is one SpannableStringBuilder: a bold localized
 * heading, then for each pair a blank line, the bold name block and the licence name on the
 * following line. newInstance only calls the constructor.
 */
package com.Renrivo.android.slitte.fragments.preference

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.util.TextStrings

/**
 * Lists the open-source libraries the app ships with their licences.
 */
class OpenSourceInfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in px, truncated toward zero; density 2.75 gives 44 px.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val text = SpannableStringBuilder()
        text.append(TextStrings.Settings.About.getOpenSourceLicensesTitle())
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        for ((name, licence) in LIBRARIES) {
            text.append("\n\n")
            // The start is recorded before appending, so the bold span covers only the name block,
            // which includes its second line with the holders.
            val start = text.length
            text.append(name)
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append("\n").append(licence)
        }

        val textView = TextView(context)
        textView.setPadding(padding, padding, padding, padding)
        textView.text = text

        // The settings list stays in the same container below this view: cover it and keep its
        // touches.
        val background = TypedValue()
        // With resolveRefs true, the theme's window background colour ends up in background.data.
        context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        val scrollView = ScrollView(context)
        scrollView.setBackgroundColor(background.data)
        scrollView.isClickable = true
        scrollView.addView(textView)
        return scrollView
    }

    companion object {
        /**
         * Pairs of name block (library names, a newline, the holders) and licence name, shown in
         * this order.
         */
        private val LIBRARIES = listOf(
            "AndroidX (AppCompat, Core, Fragment, Activity, Lifecycle, WebKit, Browser, SwipeRefreshLayout, ConstraintLayout)\nThe Android Open Source Project" to "Apache License 2.0",
            "Kotlin Standard Library, Kotlin Reflect, kotlinx.coroutines\nJetBrains s.r.o." to "Apache License 2.0",
            "Coil\nCoil Contributors" to "Apache License 2.0",
            "OkHttp\nSquare, Inc." to "Apache License 2.0",
            "Otto\nSquare, Inc." to "Apache License 2.0",
            "Gson\nGoogle Inc." to "Apache License 2.0",
            "RxJava, RxAndroid\nRxJava Contributors, The RxAndroid authors" to "Apache License 2.0",
            "Apache Commons Lang\nThe Apache Software Foundation" to "Apache License 2.0",
            "Google Play services (Base, Location)\nGoogle LLC" to "Android Software Development Kit License",
            "Facebook SDK for Android (Core)\nMeta Platforms, Inc." to "Facebook Platform License"
        )

        @JvmStatic
        fun newInstance(): OpenSourceInfoFragment = OpenSourceInfoFragment()
    }
}
