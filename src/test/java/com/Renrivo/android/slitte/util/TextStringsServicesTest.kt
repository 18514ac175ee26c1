/*
 * Tests of the TextStrings objects: a few getters are checked by value, then every public String
 * getter in TextStrings and its nested objects is called by reflection with sample arguments and
 * must return a resolved text with its placeholders filled.
 */
package com.Renrivo.android.slitte.util

import com.tobit.android.tobittextlib.extensions.getTextString
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class TextStringsServicesTest {
    @Test
    fun settingsAndHeaderTexts() = assertEquals(listOf("7.018", "Hello ", "Hello Ann", "txt_none"), listOf(TextStrings.Settings.About
        .getBuildVersionSummary(), TextStrings.Main.Header.getTextRight(null), TextStrings.Main.Header.getTextRight("Ann"), "txt_none".getTextString()))

    @Test
    fun everyGetterHasItsTextWithPlaceholdersFilled() {
        val values = mapOf<Class<*>, Any>(String::class.java to "v", Int::class.java to 2, Double::class.java to 2.5)
        // Recurses into nested classes and calls each public String method on the object's static
        // INSTANCE; getValue throws for any parameter type missing from values, so a getter with
        // another parameter type fails the test.
        fun visit(cls: Class<*>): Int = cls.declaredMethods.filter { Modifier.isPublic(it.modifiers) && it.returnType == String::class.java }.onEach {
            val text = it.invoke(cls.getField("INSTANCE")[null], *it.parameterTypes.map(values::getValue).toTypedArray()) as String
            // A "txt_" start means the key had no text, and "##" means a placeholder was left
            // unfilled.
            assertFalse("${it.name}: $text", text.startsWith("txt_") || text.contains("##"))
        }.size + cls.declaredClasses.sumOf(::visit)
        // The total number of getters visited; adding or removing a getter changes it.
        assertEquals(209, visit(TextStrings::class.java))
    }
}
