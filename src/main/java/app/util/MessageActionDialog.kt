package app.util

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.c

import app.databinding.OneButtonDialogBinding

import io.id123.professionalid.R

/**
 * One-button message dialog. Only its action button can close it.
 */
class MessageActionDialog(
    private val activity: Activity,
    private val title: String,
    private val subTitle: String,
    private val actionText: String,
    private val listener: DismissListener) : c(activity) {

    private lateinit var binding: OneButtonDialogBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = OneButtonDialogBinding.inflate(
            layoutInflater, null, false)
        setContentView(binding.root)
        // Back presses and outside touches do not dismiss it, so the listener only runs from the
        // button.
        setCancelable(false)

        binding.titleText.setTextColor(
            h.a.a(activity,
                R.color.black_color))
        // An empty title hides the view entirely, so no blank row is left.
        if (title.isNotEmpty()) {
            binding.titleText.visibility = View.VISIBLE
            binding.titleText.text = title
        } else {
            binding.titleText.visibility = View.GONE
        }

        binding.subtitleText.text = subTitle
        binding.okText.text = actionText

        // The dialog is dismissed before the listener runs.
        binding.okText.setOnClickListener {
            dismiss()
            listener.onDismiss()
        }
    }
}
