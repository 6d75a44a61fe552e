/*
 * Each row is a padded TextView built in code. On bind it shows the title of the MenuLink at its
 * position. A tap dismisses the given dialog first, then hands the link's URL to
 * AppUtils.openUrlOrStore with the adapter's context. The list and dialog are kept as passed in,
 * so rows and the item count follow the list's current contents.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.card.MenuLink;
import app.util.AppUtils;

/**
 * The card's own links in its "more" menu: one row per link, showing its title. A tap opens the
 * link and closes the menu.
 */
public class MenuLinkAdapter extends RecyclerView.Adapter<MenuLinkAdapter.LinkHolder> {

    private final Context context;
    private final List<MenuLink> links;
    private final Dialog dialog;

    public MenuLinkAdapter(Context context, List<MenuLink> links, Dialog dialog) {
        this.context = context;
        this.links = links;
        this.dialog = dialog;
    }

    @Override
    public LinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 16 dp converted with the display density, for example 32 px on a density-2 screen,
        // applied to all four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The row is created without a parent, so it gets RecyclerView layout params here; full
        // width makes the whole row tappable.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LinkHolder(row);
    }

    @Override
    public void onBindViewHolder(LinkHolder holder, int position) {
        MenuLink link = links.get(position);
        holder.title.setText(link.getTitle());
        // The listener captures the link bound at this position and is replaced on every rebind.
        holder.title.setOnClickListener(v -> {
            dialog.dismiss();
            AppUtils.openUrlOrStore(context, link.getUrl());
        });
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    static class LinkHolder extends RecyclerView.ViewHolder {
        final TextView title;

        LinkHolder(TextView itemView) {
            super(itemView);
            // The row view is itself the title, so no view lookup is needed.
            title = itemView;
        }
    }
}
