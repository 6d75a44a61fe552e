package app.util

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.databinding.DialogTwoButtonBinding

/**
 * A dialog with a title, a message, an optional icon and two buttons. The positive button calls
 * resultCallback.onConfirm, the negative one onRetry; either closes the dialog.
 */
class TwoButtonDialogFragment(
    private val activity: Activity,
    private val title: String,
    private val message: String,
    private val positiveBtnTxt: String,
    private val negativeBtnTxt: String,
    private val showImage: Boolean,
    private val btnPosition: Int,
    private val iconResId: Int = 0,
    private val resultCallback: ResultCallback
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogTwoButtonBinding.inflate(inflater, container, false)
        binding.tvTitle.text = title
        binding.tvSubTitle.text = message
        // btnPosition 1 puts the positive action on the right-hand button, 0 on the left.
        val positive = if (btnPosition == 1) binding.tvOk else binding.tvCancel
        val negative = if (btnPosition == 1) binding.tvCancel else binding.tvOk
        positive.text = positiveBtnTxt
        negative.text = negativeBtnTxt
        binding.ivIcon.visibility = if (showImage && iconResId != 0) View.VISIBLE else View.GONE
        if (iconResId != 0) binding.ivIcon.setImageResource(iconResId)
        positive.setOnClickListener {
            dismiss()
            resultCallback.onConfirm()
        }
        negative.setOnClickListener {
            dismiss()
            resultCallback.onRetry()
        }
        isCancelable = false
        return binding.root
    }
}
