/*
 * Updates a dashboard card's time and date labels, then reposts itself on the adapter's handler
 * every 500 ms, repeating until removed from that handler.
 */
package app.ui;

import app.util.DateUtils;

class RefreshTask implements Runnable {

    final DashboardCardAdapter adapter;
    final DashboardCardAdapter.CardViewHolder holder;

    RefreshTask(DashboardCardAdapter adapter, DashboardCardAdapter.CardViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.currentTimeText.setText(new DateUtils().currentTime());
        holder.currentDateText.setText(new DateUtils().currentShortDate());

        adapter.handler.postDelayed(this, 500);
    }
}
