package com.alvetro.roturaprobeta

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

// The default listener gives the framework the empty constructor it needs to restore the fragment;
// MainActivity hands a restored fragment its listener again.
class DatePickerFragment (var listener: (day:Int, month:Int, year:Int) -> Unit = { _, _, _ -> }) : DialogFragment(), DatePickerDialog.OnDateSetListener {


    /**
     * DatePickerDialog reports month zero-based (January is 0); it is passed through unchanged, so
     * the receiver must add one.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        listener(dayOfMonth,month,year)
    }

    /**
     * The picker opens on today's date in the device's default time zone.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar : Calendar = Calendar.getInstance()
        val day : Int = calendar.get(Calendar.DAY_OF_MONTH)
        val month : Int = calendar.get(Calendar.MONTH)
        val year : Int = calendar.get(Calendar.YEAR)
        // Throws if the fragment is not attached to an activity.
        return DatePickerDialog(activity!!,this,year,month,day)
    }
}
