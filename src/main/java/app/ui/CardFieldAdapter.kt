/*
 * Renders a card's form fields as label and value rows in a RecyclerView. Each bind applies the
 * optional color string to both texts, hides rows that stand for images or a barcode, fills and
 * announces the texts, and wires the value as a clickable link. Date fields then get their value
 * reformatted, and known labels are swapped last for strings in the card design's language. The
 * same color string drives both the text color and the link color, and links fall back to the blue
 * color resource when it is null.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.card.Card
import app.card.FormField
import app.databinding.CardFieldBinding
import app.util.AppUtils
import app.util.AppUtils2
import app.util.DateUtils
import io.id123.professionalid.R
import java.util.Locale
import timber.log.Timber

class CardFieldAdapter(
    private val context: Context,
    private val fieldArrayList: List<FormField>,
    private val card: Card,
    private var color: String? = null
) : RecyclerView.Adapter<CardFieldAdapter.FieldViewHolder>() {

    inner class FieldViewHolder(val binding: CardFieldBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = fieldArrayList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val binding = CardFieldBinding.inflate(LayoutInflater.from(context), parent, false)
        return FieldViewHolder(binding)
    }

    /**
     * Reads the label text already in the view, so it has to run after the label is set in
     * onBindViewHolder. Only three labels are matched, ignoring case, and any other label returns
     * early unchanged. For example, "Full Name" lowercases to "full name" and is replaced by
     * R.string.full_name, looked up through resources for the card's language.
     */
    private fun localizeLabel(textView: TextView, language: String) {
        val label = textView.text.toString()

        val resId = when (label.lowercase(Locale.getDefault())) {
            "expiration" -> R.string.expiration_text
            "barcode" -> R.string.barcode
            "full name" -> R.string.full_name
            else -> return // unknown label, don't modify
        }
        val localizedResources = AppUtils.createLocaleResources(context, language)
        textView.text = localizedResources.getString(resId)
    }

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        // Color.parseColor throws IllegalArgumentException on a malformed string, so color must be
        // a parseable value such as "#FF0000" whenever it is set.
        color?.let {
            holder.binding.label.setTextColor(android.graphics.Color.parseColor(it))
            holder.binding.value.setTextColor(android.graphics.Color.parseColor(it))
        }
        val field = fieldArrayList[position]

        // Holders are recycled, so the else branch must restore VISIBLE, or a row reused after an
        // image field would stay collapsed.
        if (isImageField(field.label)) {
            holder.binding.parentLinearLayout.visibility = View.GONE
            return
        } else {
            holder.binding.parentLinearLayout.visibility = View.VISIBLE
        }
        holder.binding.label.text = field.label
        holder.binding.value.text = field.value
        AppUtils2.setAccessibilityText(holder.binding.parentLinearLayout, field.label, field.value)

        // When displayInfo is present it supplies the link text, target and type. Otherwise the
        // raw value serves as both text and target, and field.type serves as the type.
        val valueInfo = field.displayInfo
        val linkText = valueInfo?.linkText ?: field.value
        val linkUrl = valueInfo?.value ?: field.value
        val type = valueInfo?.displayType ?: field.type

        AppUtils2.setClickableText(
            context, holder.binding.parentLinearLayout, holder.binding.value,
            linkText, linkUrl, type,
            color?.let { Color.parseColor(it) } ?: ContextCompat.getColor(context, R.color.blue_color)
        )

        // The check uses field.type, not the displayInfo type. It runs after the link setup, so a
        // formatted date replaces the value text set earlier. If formatting throws, the error is
        // logged and the raw value stays.
        if (field.type == "date and time" || field.type == "date") {
            try {
                val formattedDate = DateUtils().formatUtcTimestamp(field.value, field.format)
                holder.binding.value.text = formattedDate
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        // Localized label
        localizeLabel(holder.binding.label, card.cardDesign.language)
    }

    /**
     * A null label never counts as an image field, and matching ignores case.
     */
    private fun isImageField(label: String?): Boolean {
        return label != null && (
                label.equals("logo image", true) ||
                        label.equals("thumb image", true) ||
                        label.equals("barcode", true))
    }
}
