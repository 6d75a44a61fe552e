/*
 * Shows a non-cancelable message dialog with an optional title, a subtitle and one action button
 * whose label is supplied. Tapping the action dismisses the dialog and then notifies the
 * DismissListener. Views are bound in onCreate, which runs on show().
 */
package app.util

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.databinding.OneButtonDialogBinding

import io.id123.professionalid.R

class MessageActionDialog(
    private val activity: Activity,
    private val title: String,
    private val subTitle: String,
    private val actionText: String,
    private val listener: DismissListener) : AlertDialog(activity) {

    private lateinit var binding: OneButtonDialogBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = OneButtonDialogBinding.inflate(
            layoutInflater, null, false)
        setContentView(binding.root)
        // Back presses and outside taps do nothing, so the action button is the only way out.
        setCancelable(false)

        binding.tvTitle.setTextColor(
            ContextCompat.getColor(activity,
                R.color.black_color))
        // An empty title collapses the title view instead of leaving a blank line.
        if (title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.text = title
        } else {
            binding.tvTitle.visibility = View.GONE
        }

        binding.tvSubTitle.text = subTitle
        binding.tvOk.text = actionText

        binding.tvOk.setOnClickListener {
            dismiss()
            listener.onDismiss()
        }
    }
}
