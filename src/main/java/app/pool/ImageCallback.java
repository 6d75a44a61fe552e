package app.pool;

/** Takes one value, such as the image URL to load (CardPagerAdapter). */
public interface ImageCallback<T> {
    void accept(T value);
}
