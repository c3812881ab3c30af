package me.welretor.api.impl.base;

import java.io.Serializable;

import me.welretor.model.Confirmation;

/**
 * The envelope of every answer of the event API:
 * {@code {"IsSuccess":true,"Message":null,"ErrorCode":0,"Confirmation":{...}|null,"Value":...}}.
 * Field names are the UpperCamel form of the names below (the parsers use Gson's UPPER_CAMEL_CASE policy).
 *
 * @param <T> the type of the Value once parsed
 */
public class ApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * isSuccess defaults to false, so an envelope without IsSuccess reads as a failure. errorCode
     * defaults to 0 and message to null.
     */
    private boolean isSuccess;
    private String message;
    private int errorCode;
    private Confirmation confirmation;
    private T value;
    /** Set by the stream parsers when the Value was read but deliberately not kept. */
    private transient boolean stubbed;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(Confirmation confirmation) {
        this.confirmation = confirmation;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setStubbed(boolean stubbed) {
        this.stubbed = stubbed;
    }

    @Override
    public String toString() {
        // Confirmation and the stubbed flag are left out of the text.
        return "ApiResponse{isSuccess=" + isSuccess + ", errorCode=" + errorCode + ", message=" + message
                + ", value=" + value + "}";
    }
}
