package me.welretor.model;

/**
 * The current user's answer to a poll, as the user sync sends it.
 */
public class UserPollResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String pollId;
    private String optionId;

    public String getPollId() {
        return pollId;
    }

    public String getOptionId() {
        return optionId;
    }

    /**
     * Unlike SinglePollResponse, this text leaves out BaseModel's id.
     */
    @Override
    public String toString() {
        return "UserPollResponse{pollId='" + pollId + "', optionId='" + optionId + "'}";
    }
}
