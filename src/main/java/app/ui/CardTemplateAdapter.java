/*
 * Shows organization items by name in a RecyclerView and reports row taps to an
 * OnItemClickListener as positions. The constructor sorts the given list first, so every bound and
 * reported position refers to the sorted order. Each row carries its position as a string tag,
 * which the click handler parses back before calling the listener.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.professionalid.R;

import java.util.ArrayList;
import java.util.Collections;

import model.OrganizationItem;

public class CardTemplateAdapter extends RecyclerView.Adapter<CardTemplateAdapter.TemplateHolder> {
    private ArrayList<OrganizationItem> templets;
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public CardTemplateAdapter(Context context, ArrayList<OrganizationItem> templets,
                               OnItemClickListener listener) {
        super();
        this.templets = templets;
        // Collections.sort needs OrganizationItem to be Comparable. It reorders the list object
        // that was passed in, so the caller's list ends up in the same order as the rows.
        Collections.sort(this.templets);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    private void handleClick(View v) {
        // The tag is the decimal string written in onBindViewHolder, so "3" parses back to 3.
        int position = Integer.parseInt((String) v.getTag());

        listener.onItemSelected(position);
    }
    @Override
    public int getItemCount() {
        return templets.size();
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position) {
        holder.nameText.setText(templets.get(position).getName());

        // When a recycled holder is bound again this tag is overwritten, so a tap always reports
        // the position most recently bound to that row.
        holder.root.setTag("" + position);
        holder.root.setOnClickListener(v -> handleClick(v));
    }

    @Override
    public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.adapter_card_templet_list, null, false);
        return new TemplateHolder(v);
    }

    public class TemplateHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private RelativeLayout root;
        public TemplateHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_card_name);
            root = itemView.findViewById(R.id.root_layout);
        }
    }

    public interface OnItemClickListener{
        void onItemSelected(int position);
    }
}
