/*
 * Extends DatePickerDialog with an inflated custom title view and the calendar view turned off,
 * while keeping a title string that does not follow the selected date. setTitleText stores the
 * text and shows it in the custom view. onDateChanged runs the base handler, then re-applies the
 * stored title both to the dialog and to the custom view. Both constructors set up the same title
 * view.
 */
package app.util

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import io.id123.professionalid.R

class TitledDatePickerDialog : DatePickerDialog {

    /**
     * Null until setTitleText is called; a date change before then writes null back and clears the
     * title.
     */
    private var title: CharSequence? = null
    private lateinit var titleView: View

    // Theme 3 is the legacy holo light dialog theme
    @SuppressLint("InflateParams")
    constructor(
        context: Context?, listener: OnDateSetListener?, year: Int, month: Int,
        dayOfMonth: Int,
    ) : super(context!!, 3, listener, year, month, dayOfMonth) {
        // Inflated without a parent; the same view is looked up again by setTitleText and
        // onDateChanged.
        titleView = layoutInflater.inflate(R.layout.date_picker_dialog_tital, null)
        datePicker.calendarViewShown = false
        setCustomTitle(titleView)
    }

    @SuppressLint("InflateParams")
    constructor(
        context: Context?, listener: OnDateSetListener?, year: Int, month: Int,
        dayOfMonth: Int, theme: Int,
    ) : super(context!!, theme, listener, year, month, dayOfMonth) {
        titleView = layoutInflater.inflate(R.layout.date_picker_dialog_tital, null)
        datePicker.calendarViewShown = false
        setCustomTitle(titleView)
    }

    fun setTitleText(text: CharSequence?) {
        title = text
        titleView.findViewById<TextView>(R.id.title).text = text
    }

    override fun onDateChanged(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        super.onDateChanged(view, year, month, dayOfMonth)
        setTitle(title) // reset to old title
        titleView.findViewById<TextView>(R.id.title).text = title
    }

}
