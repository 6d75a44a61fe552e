/*
 * A ListView adapter that shows one email address per row and reports a tapped address to an
 * EmailClickListener. Rows reuse an EmailRowHolder kept in the view's tag, so the row layout's
 * tv_email view is looked up once per inflated row.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import io.id123.professionalid.R

class EmailListAdapter2(
    private var context: Context,
    private var emailList: ArrayList<String>,
    private var listener: EmailClickListener
) : BaseAdapter() {
    private val inflater: LayoutInflater
    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return emailList.size
    }

    override fun getItem(position: Int): Any {
        return emailList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView = convertView
        val holder: EmailRowHolder
        // The tag set on first inflation is what the cast in the else branch reads back. Any
        // convertView handed in must therefore carry an EmailRowHolder tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_email_list, parent, false)
            holder = EmailRowHolder(rowView)
            rowView.tag = holder
        } else {
            holder = rowView.tag as EmailRowHolder
        }
        // The listener is replaced on every call, so a recycled row reports the address at its
        // current position.
        holder.emailText.setOnClickListener {
            listener.onEmailClick(emailList[position])
        }
        holder.emailText.text = emailList[position]
        return rowView
    }

    private class EmailRowHolder(view: View?) {
        /**
         * If the view is null, the safe call yields null and the cast to the non-null TextView
         * then throws.
         */
        val emailText: TextView = view?.findViewById<View>(R.id.tv_email) as TextView
    }

    interface EmailClickListener {
        fun onEmailClick(email: String)
    }
}
