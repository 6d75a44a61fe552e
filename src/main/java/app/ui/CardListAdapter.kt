/*
 * Lists cards as rows showing the institute, the card name and the card type, plus a red status
 * message when the card's design is not empty. A tap on the whole row or on its arrow reports the
 * holder's adapter position to the caller's CardClickListener, which maps it back onto its own
 * list. A null list is replaced by an empty one in init, and every later `!!` access relies on
 * that.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.card.Card
import io.id123.professionalid.R

class CardListAdapter(
    private val mContext: Context,
    private var cards: ArrayList<Card>?,
    private val listener: CardClickListener
) : RecyclerView.Adapter<CardListAdapter.CardViewHolder>() {
    private val inflater: LayoutInflater
    
    init {
        inflater = LayoutInflater.from(mContext)
        // Replacing a null list here means the `!!` in getItemCount and onBindViewHolder cannot
        // throw for a null constructor argument.
        this.cards = cards ?: ArrayList()
    }

    override fun getItemCount(): Int {
        return cards!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view: View = inflater.inflate(R.layout.layout_my_cards_adapter, null, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
        viewHolder.instituteName.text = cards!![position].instituteName
        viewHolder.cardName.text = cards!![position].cardName
        viewHolder.cardType.text = cards!![position].cardType

        // The else branch hides the status, so a recycled row does not keep the previous card's
        // message.
        if (!(cards!![position].cardDesign.isEmpty)) {
            viewHolder.cardStatus.text = cards!![position].cardDesign.message.toString()
            viewHolder.cardStatus.setTextColor(mContext.resources.getColor(R.color.red))
            viewHolder.cardStatus.visibility = View.VISIBLE
        } else {
            viewHolder.cardStatus.visibility = View.GONE
        }
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val instituteName: TextView = itemView.findViewById(R.id.institute_name)
        val cardName: TextView = itemView.findViewById(R.id.card_name)
        val cardType: TextView = itemView.findViewById(R.id.card_type)
        val cardStatus: TextView = itemView.findViewById(R.id.card_status)
        private val arrowImage: ImageView = itemView.findViewById(R.id.img_arrow)
        private val dragImage: ImageView = itemView.findViewById(R.id.iv_drag)

        init {
            // The arrow and the row report the same position. adapterPosition is
            // RecyclerView.NO_POSITION (-1) when the holder is no longer bound, so the listener
            // must tolerate -1.
            arrowImage.setOnClickListener { listener.onCardClick(this.adapterPosition) }
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener.onCardClick(this.adapterPosition)
        }
    }


    /**
     * Receives the adapter position of the tapped row.
     */
    interface CardClickListener {
        fun onCardClick(position: Int)
    }
}
