package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.card.Card
import app.databinding.CardNameBinding
import app.prefs.SecurePreferences
import cardwidget.CardWidgetUpdater
import cardwidget.ExpiredStateListener

/**
 * The cards the home-screen widget can show. The row of the card the widget shows now (stored
 * ID_CARD_WIDGETS_CARD_ID, compared ignoring case) carries the check mark; tapping a row puts
 * that card on the widget and tells the listener whether it is expired.
 */
class IdCardAdapter(
    private val context: Context,
    private val cards: ArrayList<Card>,
    private val listener: ExpiredStateListener
) : RecyclerView.Adapter<IdCardAdapter.CardViewHolder>() {

    private val prefs = SecurePreferences()

    class CardViewHolder(val binding: CardNameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder =
        CardViewHolder(CardNameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = cards.size

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.binding.cardName.text = card.cardName
        holder.binding.cardType.text = card.instituteName
        val shown = card.cardId != null &&
                card.cardId.equals(prefs.getString2(context, "ID_CARD_WIDGETS_CARD_ID"), ignoreCase = true)
        holder.binding.iconRight.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        holder.binding.linearCardName.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            CardWidgetUpdater().updateWidget(context, pos, cards, prefs)
            listener.setRowEnabled(java.lang.Boolean.valueOf(cards[pos].expired))
            notifyDataSetChanged()
        }
    }
}
