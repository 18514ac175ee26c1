/*
 * Drives the app's main, dialog, error, tapp, web and settings screens under Robolectric with
 * native graphics, and saves each one through shot. Every screen is built first, and then settle
 * pumps the main looper while real time passes, so mock server answers and animations finish
 * before drawing. Before drawing the decor view into an ARGB bitmap, shot ends all view
 * animations. Each test resets SvcTestKit state and creates the startup content provider first, as
 * a real process start would.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.web.SimpleWebActivity
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.WebDialogWrapper
import okhttp3.mockwebserver.MockResponse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric (not part of `mvn test`: run it with `-Dtest=AppStart#start`):
 * the Application from the manifest, the process lifecycle, the launcher activity resumed, then
 * its fragments printed and a screenshot written to target/screens/main.png. `-Dtest=AppStart`
 * also writes the other screens of both variants (mcc001: the variant other than 378).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Before
    fun processStarts() {
        SvcTestKit.reset()
        // Creating the provider under the app's authority runs the androidx.startup initializers
        // before any activity is built.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.Renrivo.android.slitte.androidx-startup")
    }

    @Test
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // states printed below are the resumed ones.
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        settle()
        println("application: " + activity.application.javaClass.name)
        println("resumed activity: " + activity.javaClass.name + " " + activity.lifecycle.currentState)
        activity.supportFragmentManager.fragments.forEach { println("fragment: " + it.javaClass.name + " " + it.lifecycle.currentState) }
        shot(activity, "main")
    }

    /**
     * Both hosts are answered by the local server. The empty 200 enqueued first serves the main
     * screen's first request.
     */
    @Test
    fun mainScreenOnlineOfflineAndDialog() = FixedHostsServer("site.example", "resources.example").use { hosts ->
        hosts.enqueue(MockResponse())
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        settle()
        shot(activity, "main-online")
        hosts.enqueue(MockResponse().setHeader("ETag", "\"1\""))
        // The ETag answer enqueued just before serves the dialog's request, and the dialog shows
        // the text "dialog".
        WebDialogWrapper.getInstance()!!.createWebDialog(activity, Callback { }, false, false, false, null, mapOf("text" to "dialog"), null, null)
        settle()
        // webDialog is a private field of the wrapper, so it is read by reflection.
        val dialog = WebDialogWrapper::class.java.getDeclaredField("webDialog").apply { isAccessible = true }.get(WebDialogWrapper.getInstance()) as WebDialog
        // The shadow WebView loads no page, so onPageFinished is called by hand with the last URL
        // the dialog loaded.
        dialog.webViewDialog?.let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
        settle()
        println("dialog shown: " + dialog.isWebDialogShown())
        shot(activity, "main-dialog")
        // A null active network makes the device offline before the location fragment shows its
        // error page.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.navigationManager?.openChaynsLocationFragment?.showErrorPage(true)
        settle()
        shot(activity, "main-error")
    }

    @Test
    fun mainScreenWithTapps() {
        // List.toString joins the six objects as "[{...}, {...}]", which is a valid JSON array for
        // the navigation items preference.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("PREF_NAVIGATION_ITEMS", (1..6).map { """{"tappID":$it,"name":"Tapp $it","url":"https://tapp.example/$it"}""" }.toString()).commit()
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        // Clicking the first child of the tapp bar opens the first stored tapp.
        activity.findViewById<ViewGroup>(R.id.llTappBar).getChildAt(0).performClick()
        settle()
        shot(activity, "main-tapp")
    }

    @Test
    fun webAndSettings() = otherScreens("")

    /**
     * The same screens are built under the mcc001 qualifier. The suffix keeps their files apart
     * from the default variant's.
     */
    @Test
    @Config(qualifiers = "mcc001")
    fun webAndSettingsOtherVariant() = otherScreens("-other")

    private fun otherScreens(suffix: String) {
        // The external URL is given without a scheme, and the title is shown by the web screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleWebActivity::class.java)
            .putExtra("INTENT_EXTRA_URL_EXTERN", "example.org/a").putExtra("INTENT_EXTRA_TITLE", "Example")
        // also keeps the built activity as the value for shot after settle has run.
        shot(Robolectric.buildActivity(SimpleWebActivity::class.java, intent).setup().get().also { settle() }, "web$suffix")
        shot(Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get().also { settle() }, "settings$suffix")
    }

    /** Lets OkHttp answers arrive and animations end. */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    /** A drawing outside the frame loop would show view animations at their first frame. */
    private fun endAnimations(view: View) {
        // The call recurses depth-first through every child of a ViewGroup, so nested views are
        // stopped as well.
        view.clearAnimation()
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { endAnimations(group.getChildAt(it)) } }
    }

    /**
     * The decor view must already be laid out, because createBitmap rejects a zero width or
     * height.
     */
    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        endAnimations(root)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        // The target/screens path is relative to the working directory, and mkdirs does nothing
        // when it already exists.
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + out.absolutePath)
    }
}
