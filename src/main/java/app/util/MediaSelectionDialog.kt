/*
 * Shows a dialog offering take photo, choose existing or cancel, and reports the choice to a host
 * that implements DialogListener. onAttach finds the host, checking the attaching context before
 * the parent fragment, and attaching fails with ClassCastException if neither implements the
 * interface. Each button dismisses the dialog before any callback runs, and cancel only dismisses.
 */
package app.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import timber.log.Timber

import io.id123.professionalid.R

class MediaSelectionDialog : DialogFragment() {

    interface DialogListener {
        fun onTakePhoto()
        fun onChooseExisting()
    }

    /**
     * Set in onAttach; the click handlers use safe calls, so the callback is skipped while this is
     * null.
     */
    private var listener: DialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            Timber.d("DialogMediaSelection Context: $context")

            listener = if(context is DialogListener){
                context
            } else {
                if (parentFragment is DialogListener) {
                    (parentFragment as DialogListener)
                } else {
                    throw (ClassCastException("$context must implement DialogListener"))
                }
            }

        } catch (e: ClassCastException) {
            throw (ClassCastException("$context must implement DialogListener"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_media_selection_options, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; width fills the screen and
        // height wraps the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_take_photo).setOnClickListener {
            // Dismissing first means the dialog is already closing when the host starts its camera
            // or picker flow.
            dismiss()
            listener?.onTakePhoto()
        }

        view.findViewById<TextView>(R.id.tv_choose_existing).setOnClickListener {
            dismiss()
            listener?.onChooseExisting()
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }
}
