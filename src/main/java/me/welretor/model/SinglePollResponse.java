package me.welretor.model;

/**
 * The answer the current user gave to a poll, as the server returns it after polls/{id}/responses.
 */
public class SinglePollResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * id comes from BaseModel. These three fields have no getters and appear only in toString.
     */
    private String pollId;
    private String optionId;
    private String userId;

    @Override
    public String toString() {
        return "SinglePollResponse{id='" + id + "', pollId='" + pollId + "', optionId='" + optionId + "', userId='"
                + userId + "'}";
    }
}
