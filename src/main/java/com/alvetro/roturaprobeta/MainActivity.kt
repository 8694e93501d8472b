/*
 * Turns the inputs for a concrete cylinder compression test (pour date, test date, specimen size,
 * design strength and press reading) into a compressive strength, a percentage of design strength
 * and an age in days. Both calendar buttons set opcion and then open a DatePickerFragment, whose
 * callback onDateSelected writes a zero-padded dd/MM/yyyy text into the field that opcion selects.
 * opcion survives recreation through the saved instance state, so a restored picker still fills
 * the right field. The calculate button runs validarCampos first and computes only when every
 * check passes; the clear button empties all fields.
 */
package com.alvetro.roturaprobeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Day, month and year of the pour date; validarCampos and the calculate handler both overwrite
     * these from the field text.
     */
    var num_dia1 = 0
    var num_mes1 = 0
    var num_anio1 = 0

    /**
     * Day, month and year of the compression date, filled the same way as the pour-date fields.
     */
    var num_dia2 = 0
    var num_mes2 = 0
    var num_anio2 = 0

    /**
     * Target of the next picked date: 1 is the pour-date field, 2 the compression-date field, and
     * any other value makes onDateSelected write nothing.
     */
    var opcion = 0

    /**
     * Raw text of the two date fields, copied just before the fixed-offset parsing.
     */
    var from = ""
    var to = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        var fechaVaciado = findViewById<EditText>(R.id.txtFechaVaciado)
        var fechaCompresion = findViewById<EditText>(R.id.txtFechaCompresion)
        val cboProbeta = findViewById<AutoCompleteTextView>(R.id.cboProbeta)
        var resistenciaDiseño = findViewById<EditText>(R.id.txtResistenciaDiseño)
        var prensa = findViewById<EditText>(R.id.txtPrensa)

        var resistencia = findViewById<EditText>(R.id.txtResistencia)
        var porcentaje  = findViewById<EditText>(R.id.txtPorcentaje)
        var edad = findViewById<EditText>(R.id.txtEdad)

        var btnCalendario1 = findViewById<ImageButton>(R.id.btnCalendario1)
        var btnCalendario2 = findViewById<ImageButton>(R.id.btnCalendario2)

        var btnCalcular = findViewById<Button>(R.id.btnCalcular)
        var btnLimpiar  = findViewById<Button>(R.id.btnLimpiar)

        var btnWhatsapp = findViewById<ImageButton>(R.id.btnWhatsapp)

        val tiposProbeta =resources.getStringArray(R.array.tipo_probeta)
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, tiposProbeta)
        cboProbeta.setAdapter(adapter)



        // Both date fields take no focus, so typing into them is blocked and their text comes from
        // onDateSelected or from clearing.
        fechaCompresion.setFocusable(false)
        fechaCompresion.setClickable(true)
        fechaVaciado.setFocusable(false)
        fechaVaciado.setClickable(true)

        // The result fields are output only, filled by the calculate handler.
        resistencia.setEnabled(false)
        porcentaje.setEnabled(false)
        edad.setEnabled(false)

        // A date picker restored after a rotation writes to the same field as before.
        opcion = savedInstanceState?.getInt("opcion") ?: 0
        (supportFragmentManager.findFragmentByTag("datePicker") as? DatePickerFragment)?.listener = ::onDateSelected

        // opcion must be set before the picker opens, because onDateSelected reads it when the
        // date arrives.
        btnCalendario1.setOnClickListener {
            opcion = 1
            showDatePickerDialog()
        }

        btnCalendario2.setOnClickListener {
            opcion = 2
            showDatePickerDialog()
        }
        btnCalcular.setOnClickListener {
            if(!validarCampos())
                return@setOnClickListener

            var area = 0.0
            if(cboProbeta.text.toString() == "10x20")
                // Cross-section area in mm² of a 100 mm diameter cylinder: PI * 50² ≈ 7853.98.
                // validarCampos admits only the two listed specimens, so area is never left at 0.0.
                area = ((Math.PI*Math.pow((100/2).toDouble(),2.0)))
            if(cboProbeta.text.toString() == "15x30")
                area = ((Math.PI*Math.pow((150/2).toDouble(),2.0)))
            // 10.1972 converts MPa to kgf/cm²
            var tRes = (prensa.text.toString().toDouble()*1000)/area
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            resistencia.setText(String.format("%.2f",tRes*10.1972))

            // Measured kgf/cm² as a percentage of design strength: 259.67 against 210 gives about
            // 123.65.
            var tPer = ((tRes*10.1972)/resistenciaDiseño.text.toString().toDouble())*100
            porcentaje.setText(String.format("%.2f",tPer))

            from = fechaVaciado.text.toString()
            to = fechaCompresion.text.toString()

            // The fixed offsets 0–2, 3–5 and 6–10 match the padded dd/MM/yyyy text, so
            // "05/03/2024" yields 5, 3 and 2024.
            num_dia1 = from.substring(0,2).toInt()
            num_dia2 = to.substring(0,2).toInt()

            num_mes1 = from.substring(3,5).toInt()
            num_mes2 = to.substring(3,5).toInt()

            num_anio1 = from.substring(6,10).toInt()
            num_anio2 = to.substring(6,10).toInt()

            // LocalDate.toString produces ISO yyyy-MM-dd, which is the pattern getDiferencia
            // parses.
            val d1: LocalDate = LocalDate.of(num_anio1, num_mes1, num_dia1)
            val d2: LocalDate = LocalDate.of(num_anio2, num_mes2, num_dia2)
            val fechaInicial: String = d1.toString()
            val fechaFinal: String = d2.toString()
            edad.setText(getDiferencia(fechaInicial, fechaFinal).toString())

            // Resolves to the Activity overload, which hides the keyboard from the focused view.
            hideKeyboard(this)
        }

        btnLimpiar.setOnClickListener {
            fechaVaciado.setText("")
            fechaCompresion.setText("")
            cboProbeta.setText("")
            resistenciaDiseño.setText("")
            prensa.setText("")
            resistencia.setText("")
            porcentaje.setText("")
            edad.setText("")
            // With opcion at 0, a date that arrives later fills neither field.
            opcion = 0
            btnCalendario1.requestFocusFromTouch()
        }

        // Builds a view intent for a chat link with preset text. openApp either launches the named
        // package or shows a toast, and the link intent is started in both cases.
        btnWhatsapp.setOnClickListener {
            var sendIntent = Intent()
            sendIntent.action  = Intent.ACTION_VIEW
            sendIntent.type = "text/plain"
            sendIntent.data = Uri.parse("https://wa.me/+15550100000/?text=ProbetaLab:\nDeseo consultar más información")
            openApp(this,"com.whatsapp")
            startActivity(sendIntent)
        }

        setupHyperlink()
    }

    /**
     * Saves opcion so onCreate can restore it and hand a reattached picker its callback.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("opcion", opcion)
    }

    private fun showDatePickerDialog() {
        // The "datePicker" tag is the one onCreate looks up to reattach the callback after
        // recreation.
        val datePickerDialog = DatePickerFragment { day, month, year -> onDateSelected(day, month, year)}
        datePickerDialog.show(supportFragmentManager, "datePicker")
    }

    /**
     * The picker month is zero-based, so 1 is added; day 5, month 2, year 2024 becomes
     * "05/03/2024". Zero padding keeps the text valid for the fixed-offset parsing.
     */
    private fun onDateSelected(day: Int, month: Int, year: Int) {
        var fechaVaciado = findViewById<EditText>(R.id.txtFechaVaciado)
        var fechaCompresion = findViewById<EditText>(R.id.txtFechaCompresion)
        if(opcion == 1)
            fechaVaciado.setText("${day.toString().padStart(2, '0')}/${(month+1).toString().padStart(2, '0')}/$year")
        if(opcion == 2)
            fechaCompresion.setText("${day.toString().padStart(2, '0')}/${(month+1).toString().padStart(2, '0')}/$year")
    }

    private fun validarCampos():Boolean{
        var fechaVaciado = findViewById<EditText>(R.id.txtFechaVaciado)
        var fechaCompresion = findViewById<EditText>(R.id.txtFechaCompresion)
        val cboProbeta = findViewById<AutoCompleteTextView>(R.id.cboProbeta)
        var prensa = findViewById<EditText>(R.id.txtPrensa)
        var resistenciaDiseño = findViewById<EditText>(R.id.txtResistenciaDiseño)

        if(fechaVaciado.text.toString()==""){
            Toast.makeText(this, "La fecha de vaciado está vacío.", Toast.LENGTH_LONG).show()
            fechaVaciado.requestFocus()
            return false
        }
        else{
            if(!isValidDate(fechaVaciado.text.toString())){
                Toast.makeText(this, "La fecha de vaciado no es válido, debe estar en formato: dd/MM/yyyy.", Toast.LENGTH_LONG).show()
                fechaVaciado.requestFocus()
                return false
            }
        }

        if(fechaCompresion.text.toString()==""){
            Toast.makeText(this, "La fecha de compresión está vacío.", Toast.LENGTH_LONG).show()
            fechaCompresion.requestFocus()
            return false
        }else{
            if(!isValidDate(fechaCompresion.text.toString())){
                Toast.makeText(this, "La fecha de compresión no es válido, debe estar en formato: dd/MM/yyyy.", Toast.LENGTH_LONG).show()
                fechaCompresion.requestFocus()
                return false
            }
        }

        // Parses the dates exactly as the calculate handler does, so the age check works on the
        // same values.
        from = fechaVaciado.text.toString()
        to = fechaCompresion.text.toString()

        num_dia1 = from.substring(0,2).toInt()
        num_dia2 = to.substring(0,2).toInt()

        num_mes1 = from.substring(3,5).toInt()
        num_mes2 = to.substring(3,5).toInt()

        num_anio1 = from.substring(6,10).toInt()
        num_anio2 = to.substring(6,10).toInt()

        val d1: LocalDate = LocalDate.of(num_anio1, num_mes1, num_dia1)
        val d2: LocalDate = LocalDate.of(num_anio2, num_mes2, num_dia2)
        val fechaInicial: String = d1.toString()
        val fechaFinal: String = d2.toString()

        // The difference is negative only when the pour date is after the test date; the same day
        // gives 0 and passes.
        if(getDiferencia(fechaInicial, fechaFinal).toInt()<0){
            Toast.makeText(this, "La fecha de vaciado no debe ser mayor que la fecha de compresión.", Toast.LENGTH_LONG).show()
            return false
        }

        // The specimen text must equal an entry of the array exactly, including text typed by
        // hand.
        if(cboProbeta.text.toString() !in resources.getStringArray(R.array.tipo_probeta)){
            Toast.makeText(this, "Seleccione un tipo de probeta.",Toast.LENGTH_LONG).show()
            return false
        }


        if(resistenciaDiseño.text.toString()==""){
            Toast.makeText(this,"La lectura resistencia de diseño está vacío.",Toast.LENGTH_LONG).show()
            return false
        }

        if(resistenciaDiseño.text.toString().toDoubleOrNull()==null){
            Toast.makeText(this,"La lectura resistencia de diseño no es válido.",Toast.LENGTH_LONG).show()
            return false
        }

        if(prensa.text.toString()==""){
            Toast.makeText(this,"La lectura prensa está vacío.",Toast.LENGTH_LONG).show()
            return false
        }

        if(prensa.text.toString().toDoubleOrNull()==null){
            Toast.makeText(this,"La lectura prensa no es válido.",Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }



    /**
     * Non-lenient parsing rejects out-of-range values such as 31/02/2024; the ParseException it
     * throws becomes false.
     */
    private fun isValidDate(date:String):Boolean{
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("es","ES"))
        return try{
            sdf.isLenient = false
            sdf.parse(date)
            true
        }catch (e: ParseException){
            false
        }
    }

    /**
     * Returns whole days as text, and validarCampos turns it back into an Int. From 2024-03-05 to
     * 2024-04-02 the result is 28; TimeUnit truncates any partial day.
     */
    private fun getDiferencia(fechaInicial: String, fechaFinal: String): String {
        val formatoFecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // UTC has no daylight-saving shift, so the span between two midnights is whole days.
        formatoFecha.timeZone = TimeZone.getTimeZone("UTC")
        val dateInicial: Date = formatoFecha.parse(fechaInicial)
        val dateFinal: Date = formatoFecha.parse(fechaFinal)
        val diff = dateFinal.time - dateInicial.time
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toString()
    }

    /**
     * LinkMovementMethod lets the links in the author label respond to taps.
     */
    private fun setupHyperlink(){
        var lblAutor = findViewById<TextView>(R.id.lblAutor)
        lblAutor.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun openApp(activity: Activity, packageName: String) {
            if (isAppInstalled(activity, packageName)) {
                activity.startActivity(activity.packageManager.getLaunchIntentForPackage(packageName))
            } else {
                Toast.makeText(activity, "App not installed", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is logged and
     * mapped to false.
     */
    private fun isAppInstalled(activity: Activity, packageName: String): Boolean {
        val packageManager: PackageManager = activity.packageManager
        return try {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("isAppInstalled", "error :" + e.message)
            false
        }
    }

    /**
     * Does nothing when the fragment has no view yet.
     */
    private fun hideKeyboard(fragment: Fragment) {
        val view = fragment.view ?: return
        fragment.activity?.let { hideKeyboard(it, view) }
    }

    private fun hideKeyboard(activity: Activity) {
        // Falls back to a new View when nothing has focus, so the call always has a view to pass.
        hideKeyboard(activity, activity.currentFocus ?: View(activity))
    }

    private fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
