package app.dashboard2;

/** The page of the card carousel now on screen (CardPagerAdapter asks the dashboard adapter). */
public interface PageIndexProvider {
    int getCurrentIndex();
}
