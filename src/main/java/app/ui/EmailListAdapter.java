/*
 * Shows a list of email strings in a RecyclerView, one inflated row per entry, and reports taps to
 * a caller-supplied EmailActionListener. onBindViewHolder resets each recycled row, then sets its
 * text, arrow and sentinel state. It also wires two taps: the row container toggles the remove
 * button and calls onRemove, and the remove button calls onEdit with the current string. The list
 * is held by reference, so the caller's changes show up once it notifies the adapter.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.Id123Application;

import io.id123.professionalid.R;

import java.util.List;

import app.util.AppUtils;

public class EmailListAdapter extends RecyclerView.Adapter<EmailListAdapter.EmailViewHolder> {

    /**
     * Backing list read on every bind and count; the string "LAST_LIST_ITEM" in it marks a row
     * drawn as the add-another prompt instead of an address.
     */
    private final List<String> emails;
    private final LayoutInflater inflater;
    private final EmailActionListener listener;

    public EmailListAdapter(Context context, List<String> emails, EmailActionListener listener) {
        this.emails = emails;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Row container taps land here. The first and last positions never show the remove button. For
     * a middle row the button toggles: opening it sets the text's left margin to 0, and closing it
     * restores 45dp rounded to pixels. With a 4-entry list, tapping position 1 opens it, tapping
     * it again closes it, and tapping position 3 just keeps it hidden. listener.onRemove runs
     * after the toggle in every case, first and last rows included.
     */
    private void onRemoveClick(int position, EmailViewHolder holder, View view) {
        if (position == 0 || position == emails.size() - 1) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            if (holder.removeButton.getVisibility() == View.GONE) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.emailText.getLayoutParams();
                params.leftMargin = 0;
                holder.emailText.setLayoutParams(params);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.emailText.getLayoutParams();
                params.leftMargin = Math.round(AppUtils.dpToPxRounded(Id123Application.Companion.getApplication(), 45));
                holder.emailText.setLayoutParams(params);
                holder.removeButton.setVisibility(View.GONE);
            }
        }
        listener.onRemove(position);
    }

    /**
     * Reads the string at tap time, so onEdit gets whatever the list holds at that position when
     * tapped.
     */
    private void onEditClick(int position, View view) {
        listener.onEdit(position, emails.get(position));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(EmailViewHolder holder, int position) {
        // Holders are recycled, so any remove button toggled open on a previous binding is closed
        // here first, with its text margin restored.
        if (holder.removeButton.getVisibility() == View.VISIBLE) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.emailText.getLayoutParams();
            params.leftMargin = Math.round(AppUtils.dpToPxRounded(Id123Application.Companion.getApplication(), 45));
            holder.emailText.setLayoutParams(params);
        }
        holder.removeButton.setVisibility(View.GONE);

        // The arrow shows only on the first and last rows; a sentinel row hides it again further
        // down.
        if (position == 0 || position == emails.size() - 1) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
        } else {
            holder.arrowIcon.setVisibility(View.GONE);
        }

        // For a null entry nothing below runs, so the row keeps the text, listeners and visibility
        // from its previous binding.
        if (emails.size() > 0 && emails.get(position) != null) {
            holder.emailText.setText(emails.get(position));

            holder.itemContainer.setOnClickListener(view -> onRemoveClick(position, holder, view));

            // The sentinel swaps the address text for the add-another prompt; every other row sets
            // the prompt back to GONE because holders are reused.
            if (emails.get(position).equals("LAST_LIST_ITEM")) {
                holder.addAnotherText.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.GONE);
                holder.emailText.setVisibility(View.GONE);
            } else {
                holder.addAnotherText.setVisibility(View.GONE);
                holder.emailText.setVisibility(View.VISIBLE);
            }

            holder.removeButton.setOnClickListener(view -> onEditClick(position, view));

            if (position == 0) {
                holder.emailText.setText(holder.emailText.getText().toString() + " (" + Id123Application.Companion.getAppContext().getString(R.string.primary) + ")");
            } else {
                holder.primaryText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_additional_email_addrees, parent, false);
        return new EmailViewHolder(view);
    }

    /**
     * Looks up the row's views once per inflation so binds don't repeat findViewById.
     */
    class EmailViewHolder extends RecyclerView.ViewHolder {
        private final TextView emailText;
        private final ImageView arrowIcon;
        private final ConstraintLayout itemContainer;
        private final TextView removeButton;
        private final TextView primaryText;
        private final TextView addAnotherText;

        EmailViewHolder(View itemView) {
            super(itemView);
            emailText = itemView.findViewById(R.id.tv_email_id);
            arrowIcon = itemView.findViewById(R.id.img_arrow);
            itemContainer = itemView.findViewById(R.id.item_email_id);
            removeButton = itemView.findViewById(R.id.btn_remove);
            primaryText = itemView.findViewById(R.id.tv_primary_text);
            addAnotherText = itemView.findViewById(R.id.tv_add_another_email);
        }
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }

    /**
     * Row-action callback; each position is the adapter position captured when the row was bound.
     */
    public interface EmailActionListener {
        void onRemove(int position);
        void onEdit(int position, String currentValue);
    }
}
