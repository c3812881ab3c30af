package me.welretor.api.services;

import java.io.InputStream;

import me.welretor.api.impl.base.ApiResponse;

/**
 * Turns the body of an API answer (the JSON envelope) into an {@link ApiResponse} holding a value of type T.
 */
public interface IResponseParser<T> {

    /**
     * Any failure to read or parse the body is reported as a ResponseException.
     */
    ApiResponse<T> parse(InputStream response) throws ResponseException;
}
