/*
 * Robolectric tests drive MainActivity through its views: they set text in the inputs, click
 * buttons, and then read back result fields, toasts, dialogs and started intents. The shared
 * helpers calcular and text fill the form and read it, and inZone runs a block under another
 * default time zone. Each test gets its own controller, since JUnit builds a fresh instance of the
 * class for every test method.
 */
package com.alvetro.roturaprobeta

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so its views are laid out before
     * any test touches them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a getter rather than a stored value because controller.recreate() swaps in a new
     * activity instance, and a cached reference would still point at the old one.
     */
    private val activity get() = controller.get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Fills all five inputs in the order the activity reads them, then presses Calcular, so each
     * call overwrites the whole form.
     */
    private fun calcular(vaciado: String, compresion: String, probeta: String, diseño: String, prensa: String) {
        activity.findViewById<EditText>(R.id.txtFechaVaciado).setText(vaciado)
        activity.findViewById<EditText>(R.id.txtFechaCompresion).setText(compresion)
        activity.findViewById<AutoCompleteTextView>(R.id.cboProbeta).setText(probeta)
        activity.findViewById<EditText>(R.id.txtResistenciaDiseño).setText(diseño)
        activity.findViewById<EditText>(R.id.txtPrensa).setText(prensa)
        activity.findViewById<View>(R.id.btnCalcular).performClick()
    }

    /**
     * TimeZone.setDefault is JVM-wide, so the old zone is restored in finally even if block
     * throws, which keeps later tests in the usual zone.
     */
    private fun inZone(zone: String, block: () -> Unit) {
        val before = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            block()
        } finally {
            TimeZone.setDefault(before)
        }
    }

    @Test
    fun startsWithForm() {
        val probetas = activity.findViewById<AutoCompleteTextView>(R.id.cboProbeta).adapter
        // Reads the adapter's items one by one: the probe-type dropdown must offer exactly these
        // two sizes, in this order.
        assertEquals(listOf("10x20", "15x30"), (0 until probetas.count).map { probetas.getItem(it) })
        for (id in listOf(R.id.txtResistencia, R.id.txtPorcentaje, R.id.txtEdad))
            assertFalse(activity.findViewById<EditText>(id).isEnabled)
        // The date fields can't take focus, which leaves the calendar buttons as the tested way to
        // fill them.
        assertFalse(activity.findViewById<EditText>(R.id.txtFechaVaciado).isFocusable)
        assertFalse(activity.findViewById<EditText>(R.id.txtFechaCompresion).isFocusable)
    }

    @Test
    fun calendarButtonsFillTheirDateFields() {
        // The compression pick turns the device while the picker is shown.
        for ((button, field, girar) in listOf(Triple(R.id.btnCalendario2, R.id.txtFechaCompresion, true),
                Triple(R.id.btnCalendario1, R.id.txtFechaVaciado, false))) {
            activity.findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            if (girar) controller.recreate()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months are zero-based, so month 2 with day 5 is 5 March, which the field
            // shows as "05/03/2024".
            dialog.updateDate(2024, 2, 5)
            dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("05/03/2024", text(field))
        }
    }

    @Test
    fun calculatesStrengthPercentageAndAge() {
        // 1 to 29 March is 28 days, and 230.82 against a design strength of 210 is 109.91 percent.
        calcular("01/03/2024", "29/03/2024", "15x30", "210", "400")
        assertEquals(listOf("230.82", "109.91", "28"), listOf(text(R.id.txtResistencia), text(R.id.txtPorcentaje), text(R.id.txtEdad)))
        calcular("01/03/2024", "29/03/2024", "10x20", "280", "180")
        assertEquals(listOf("233.70", "83.47"), listOf(text(R.id.txtResistencia), text(R.id.txtPorcentaje)))
        // Across the change to summer time the age is still whole days.
        inZone("Europe/Madrid") { calcular("01/03/2024", "28/04/2024", "15x30", "210", "400") }
        assertEquals("58", text(R.id.txtEdad))
    }

    @Test
    fun calculateRefusesBadInputWithAToast() {
        // Each row holds the five inputs followed by the exact toast expected; 31/02/2024 is
        // rejected because February 2024 has only 29 days.
        val casos = listOf(
            arrayOf("", "29/03/2024", "15x30", "210", "400", "La fecha de vaciado está vacío."),
            arrayOf("31/02/2024", "29/03/2024", "15x30", "210", "400", "La fecha de vaciado no es válido, debe estar en formato: dd/MM/yyyy."),
            arrayOf("01/04/2024", "31/03/2024", "15x30", "210", "400", "La fecha de vaciado no debe ser mayor que la fecha de compresión."),
            arrayOf("01/03/2024", "29/03/2024", "", "210", "400", "Seleccione un tipo de probeta."),
            arrayOf("01/03/2024", "29/03/2024", "15x30", ".", "400", "La lectura resistencia de diseño no es válido."),
            arrayOf("01/03/2024", "29/03/2024", "15x30", "210", "", "La lectura prensa está vacío."),
            arrayOf("01/03/2024", "29/03/2024", "15x30", "210", ".", "La lectura prensa no es válido."))
        // In Europe/Madrid the order check spans the change to summer time.
        inZone("Europe/Madrid") {
            for (c in casos) {
                calcular(c[0], c[1], c[2], c[3], c[4])
                assertEquals(c[5], ShadowToast.getTextOfLatestToast())
                // A refused calculation must leave all three result fields empty, so concatenating
                // them must give the empty string.
                assertEquals("", text(R.id.txtResistencia) + text(R.id.txtPorcentaje) + text(R.id.txtEdad))
            }
        }
    }

    @Test
    fun clearEmptiesEveryField() {
        calcular("01/03/2024", "29/03/2024", "15x30", "210", "400")
        activity.findViewById<View>(R.id.btnLimpiar).performClick()
        for (id in listOf(R.id.txtFechaVaciado, R.id.txtFechaCompresion, R.id.cboProbeta, R.id.txtResistenciaDiseño,
                R.id.txtPrensa, R.id.txtResistencia, R.id.txtPorcentaje, R.id.txtEdad))
            assertEquals("", text(id))
    }

    @Test
    fun whatsappOpensTheAppWhenInstalledThenTheLink() {
        // The expected link keeps the raw line break and accented text, and it is compared as a
        // parsed Uri.
        val enlace = Uri.parse("https://wa.me/+15550100000/?text=ProbetaLab:\nDeseo consultar más información")
        val started = shadowOf(activity)
        activity.findViewById<View>(R.id.btnWhatsapp).performClick()
        // With no WhatsApp package registered, the click shows this toast and still opens the
        // wa.me link with ACTION_VIEW.
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(enlace, it.data) }
        // Only one activity is started in that case.
        assertNull(started.nextStartedActivity)

        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        val packages = shadowOf(activity.packageManager)
        // Registers the package, its main activity and a launcher filter so the package manager
        // can resolve a launch intent for com.whatsapp.
        packages.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        packages.addActivityIfNotPresent(whatsapp)
        packages.addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<View>(R.id.btnWhatsapp).performClick()
        // nextStartedActivity gives the latest first: the link, then the launch intent started before it.
        assertEquals(enlace, started.nextStartedActivity.data)
        assertEquals(whatsapp, started.nextStartedActivity.component)
    }

    @Test
    fun authorLabelIsAClickableLink() {
        val autor = activity.findViewById<TextView>(R.id.lblAutor)
        // The label's text must be a Spanned that carries at least one URLSpan, and
        // LinkMovementMethod is what makes such a span respond to taps.
        assertTrue((autor.text as Spanned).getSpans(0, autor.text.length, URLSpan::class.java).isNotEmpty())
        assertTrue(autor.movementMethod is LinkMovementMethod)
    }
}
