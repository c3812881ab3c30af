package me.welretor.api.impl.base;

/**
 * An {@link ApiResponse} whose envelope also carries a {@code "Supplement"} object next to the {@code Value}
 * (e.g. the activity groups of an item come with {@code "Supplement":{"ShowUps":[...]}}).
 *
 * @param <V> the type of the Value
 * @param <S> the type of the Supplement
 */
public class SupplementalApiResponse<V, S> extends ApiResponse<V> {

    private static final long serialVersionUID = 1L;

    /**
     * There is no setter. The field is filled only by the parser writing fields directly from
     * "Supplement", and it stays null when the envelope has none.
     */
    private S supplement;

    public S getSupplement() {
        return supplement;
    }
}
