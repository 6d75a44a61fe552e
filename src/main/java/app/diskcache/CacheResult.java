package app.diskcache;

/**
 * The outcome of a disk cache call: a value on success, nothing on failure.
 */
public final class CacheResult<T> {
    private static final CacheResult<?> FAILURE = new CacheResult<>(null);

    private final T value;

    private CacheResult(T value) {
        this.value = value;
    }

    static <T> CacheResult<T> success(T value) {
        return new CacheResult<>(value);
    }

    @SuppressWarnings("unchecked")
    static <T> CacheResult<T> failure() {
        return (CacheResult<T>) FAILURE;
    }

    public boolean isSuccess() {
        return value != null;
    }

    public T getValue() {
        return value;
    }
}
