package me.welretor.api.services;

import java.io.InputStream;

import me.welretor.api.impl.base.SupplementalApiResponse;

/**
 * Turns the body of an API answer whose envelope carries a {@code Supplement} besides its {@code Value}
 * into a {@link SupplementalApiResponse}.
 *
 * @param <V> the type of the Value
 * @param <S> the type of the Supplement
 */
public interface ISupplementalResponseParser<V, S> {

    /**
     * Works like IResponseParser, except that the result keeps the envelope's Supplement next to
     * its Value.
     */
    SupplementalApiResponse<V, S> parse(InputStream response) throws ResponseException;
}
