package fi.dormeza.rcshub.service.api.client.messaging;

import java.util.List;

/**
 * What the message history keeps of a group chat: the session that carried it, the id to rejoin
 * it with, its contribution id, its participants and its subject.
 */
public class GroupChatInfo {

    private String mSessionId;
    private String mRejoinId;
    private String mContributionId;
    private List<String> mParticipants;
    private String mSubject;

    public GroupChatInfo(String sessionId, String rejoinId, String contributionId, List<String> participants, String subject) {
        mSessionId = sessionId;
        mRejoinId = rejoinId;
        mContributionId = contributionId;
        mParticipants = participants;
        mSubject = subject;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getRejoinId() {
        return mRejoinId;
    }

    public String getContributionId() {
        return mContributionId;
    }

    public List<String> getParticipants() {
        return mParticipants;
    }

    public String getSubject() {
        return mSubject;
    }
}
