package com.Renrivo.android.slitte.util

import com.tobit.android.tobittextlib.extensions.getTextString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class TextStringsServicesTest {

    @Test
    fun settingsAndHeaderTexts() {
        assertEquals("7.018", TextStrings.Settings.About.getBuildVersionSummary())
        assertEquals("Hello ", TextStrings.Main.Header.getTextRight(null))
        assertEquals("Hello Ann", TextStrings.Main.Header.getTextRight("Ann"))
    }

    @Test
    fun everyGetterHasItsTextWithPlaceholdersFilled() {
        val values = mapOf<Class<*>, Any>(String::class.java to "v", Int::class.java to 1, Double::class.java to 2.5)
        fun visit(cls: Class<*>): Int {
            val target = cls.getField("INSTANCE").get(null)
            val getters = cls.declaredMethods.filter { Modifier.isPublic(it.modifiers) && it.returnType == String::class.java }
            getters.forEach { getter ->
                val text = getter.invoke(target, *getter.parameterTypes.map { values.getValue(it) }.toTypedArray()) as String
                assertFalse("${cls.simpleName}.${getter.name}: $text", text.startsWith("txt_") || text.contains("##"))
            }
            return getters.size + cls.declaredClasses.sumOf { visit(it) }
        }
        assertEquals(209, visit(TextStrings::class.java))
        assertEquals("Upload 3 files (2.5 MB)?", TextStrings.ArViewer.Upload.getDialogMessage(3, "3", 2.5))

        ShadowLog.clear()
        assertEquals("txt_not_in_data", "txt_not_in_data".getTextString())
        assertEquals(1, ShadowLog.getLogsForTag("TextExtensions").size)
    }
}
