/*
 * Callback contract for one dashboard card list: one method reports the outcome of loading the
 * list, and the other reports a single card image once its bitmap is ready.
 */
package app.dashboard2;

import android.graphics.Bitmap;

import java.util.ArrayList;

import app.card.Card;
import app.ui.DashboardCardAdapter;

public interface CardsLoadListener {
    void onCardsLoaded(DashboardCardAdapter.CardViewHolder holder, boolean isShowError, int total, ArrayList<Card> cards, boolean isRefreshing, String message);
    void onCardImageLoaded(DashboardCardAdapter.CardViewHolder holder, Bitmap bitmap, int position, boolean isExpired, ArrayList<Card> cards);

}
