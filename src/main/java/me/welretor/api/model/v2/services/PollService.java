package me.welretor.api.model.v2.services;

import java.util.List;

import me.welretor.api.impl.base.IBaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Poll;
import me.welretor.model.SinglePollResponse;

/**
 * The event's polls: reading them and answering one.
 */
public interface PollService extends IBaseService {

    /** POST polls/{pollId}/responses {"OptionId":n} -> [SinglePollResponse] */
    void answerPoll(String optionId, String pollId, NetworkRequestCallBack<SinglePollResponse> callback);

    /** GET polls/{pollId} -> [Poll] */
    void getPollByPollId(String pollId, NetworkRequestCallBack<Poll> callback);

    /** GET items/{itemId}/polls -> [Poll] */
    void getPollsByItemId(String itemId, NetworkRequestCallBack<List<Poll>> callback);

    /** GET polls/?type=global -> [Poll] */
    void getGlobalPolls(NetworkRequestCallBack<List<Poll>> callback);
}
