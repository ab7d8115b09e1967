// Stands in for the IMS network's users, the remote parties of the RCS engine (the RCS engine and the IMS network
// are not rebuilt). Runs and tests call it: it keeps the directory of the network's users (numbers and their
// capabilities, in memory) and plays what a remote party does ("remote X sends chat text T", "offers file F",
// "calls", "accepts", ...), raising through the running core service the broadcasts and listener calls a real
// engine would.
package fi.dormeza.rcshub.service;

import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users of the IMS network, as a run or a test plays them.
 */
public class RemoteParty {

    /**
     * Capabilities of the network's users by number
     */
    private static final Map<String, Capabilities> sUsers = new ConcurrentHashMap<String, Capabilities>();

    /**
     * Network users that answer the files and locations sent to them themselves (accepts,
     * rejects); the others take them at once
     */
    private static final List<String> sAnsweringTransfers = new CopyOnWriteArrayList<String>();

    // ---------------------------------------------------------------- directory

    /**
     * The number becomes a network user with every service.
     */
    public static void join(String number) {
        Capabilities caps = new Capabilities();
        caps.setImSessionSupport(true);
        caps.setFileTransferSupport(true);
        caps.setGeolocationPushSupport(true);
        caps.setImageSharingSupport(true);
        caps.setVideoSharingSupport(true);
        caps.setIPVoiceCallSupport(true);
        caps.setIPVideoCallSupport(true);
        caps.setSocialPresenceSupport(true);
        caps.setStandAloneMessagingSupport(true);
        join(number, caps);
    }

    /**
     * The number becomes a network user with these capabilities.
     */
    public static void join(String number, Capabilities capabilities) {
        sUsers.put(number, new Capabilities(capabilities));
    }

    /**
     * The number is no longer a network user.
     */
    public static void leave(String number) {
        String key = findUser(number);
        if (key != null) {
            sUsers.remove(key);
        }
    }

    /**
     * Empties the directory.
     */
    public static void leaveAll() {
        sUsers.clear();
        sAnsweringTransfers.clear();
    }

    /**
     * The files and locations sent to X wait until X accepts or rejects them.
     */
    public static void answersTransfers(String number) {
        sAnsweringTransfers.add(number);
    }

    static boolean answersTransfersItself(String number) {
        for (String user : sAnsweringTransfers) {
            if (PhoneUtils.compareNumbers(user, number)) {
                return true;
            }
        }
        return false;
    }

    private static String findUser(String number) {
        if (number == null) {
            return null;
        }
        for (String user : sUsers.keySet()) {
            if (user.equals(number) || PhoneUtils.compareNumbers(user, number)) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return the capabilities of the network user, or null when the number is not one
     */
    static Capabilities getCapabilities(String number) {
        String key = findUser(number);
        return key != null ? new Capabilities(sUsers.get(key)) : null;
    }

    private static RcsCoreService core() {
        RcsCoreService core = RcsCoreService.getRunningService();
        if (core == null || !core.isRegistered()) {
            throw new IllegalStateException("The core service is not running and registered");
        }
        return core;
    }

    // ---------------------------------------------------------------- what a remote party does

    /**
     * Remote X sends chat text T: it arrives in the chat session with X, or as a new chat
     * (CHAT_INVITATION).
     */
    public static void sendsChat(String from, String text) {
        core().receiveChatMessage(from, text);
    }

    /**
     * Remote X sends chat text T in a new session that replaces its open chat session with the
     * user (CHAT_SESSION_REPLACED).
     */
    public static void restartsChat(String from, String text) {
        core().replaceChat(from, text);
    }

    /**
     * Remote X invites the user to a group chat with the others and the subject.
     *
     * @return the contribution id of the group chat
     */
    public static String invitesToGroupChat(String from, String subject, String... others) {
        return core().inviteToGroupChat(from, java.util.Arrays.asList(others), subject);
    }

    /**
     * The group chat invitation expires before the user answers it.
     */
    public static void groupInvitationExpires(String chatId) {
        core().expireGroupInvitation(chatId);
    }

    /**
     * Remote X sends chat text T to the group chat.
     */
    public static void sendsGroupChat(String from, String chatId, String text) {
        EngineChatSession session = core().findGroupChat(chatId);
        if (session != null) {
            session.receiveMessage(RcsCoreService.format(from), text);
        }
    }

    /**
     * Remote X leaves the group chat.
     */
    public static void leavesGroupChat(String number, String chatId) {
        EngineChatSession session = core().findGroupChat(chatId);
        if (session != null) {
            session.remoteLeaves(RcsCoreService.format(number));
        }
    }

    /**
     * @return the contribution id of the group chat the user is in with the number, or null
     */
    public static String groupChatWith(String number) {
        RcsCoreService core = core();
        synchronized (core) {
            for (EngineChatSession session : core.mChatSessions.values()) {
                if (session.isGroup() && session.isOpen()
                        && session.getParticipants().contains(RcsCoreService.format(number))) {
                    return session.getChatId();
                }
            }
        }
        return null;
    }

    /**
     * Remote X starts or stops composing a message in the chat with the user.
     */
    public static void isComposing(String from, boolean composing) {
        EngineChatSession session = core().findOneToOneChat(from);
        if (session != null) {
            session.remoteComposing(RcsCoreService.format(from), composing);
        }
    }

    /**
     * @return true while remote X is shown that the user is composing a message to it
     */
    public static boolean seesComposing(String number) {
        EngineChatSession session = core().findOneToOneChat(number);
        return session != null && session.isUserComposing();
    }

    /**
     * Remote X reads the messages delivered to it (displayed reports).
     */
    public static void readsMessages(String from) {
        EngineChatSession session = core().findOneToOneChat(from);
        if (session != null) {
            session.remoteDisplayed();
        }
    }

    /**
     * Remote X offers the file (FILE_TRANSFER_INVITATION).
     *
     * @param path the file on this machine
     * @return the session id of the transfer
     */
    public static String offersFile(String from, String path) {
        return core().receiveFile(from, path);
    }

    /**
     * Remote X offers the file in the group chat (FILE_TRANSFER_INVITATION of a group).
     *
     * @param chatId the group chat, open in the core service
     * @return the session id of the transfer
     */
    public static String offersFileInGroup(String from, String chatId, String path) {
        return core().receiveGroupFile(from, chatId, path);
    }

    /**
     * Remote X pushes a location (FILE_TRANSFER_INVITATION of a location).
     *
     * @return the session id of the transfer
     */
    public static String sendsLocation(String from, String label, double latitude, double longitude) {
        return core().receiveGeoloc(from, new GeolocPush(label, latitude, longitude, 0, 0, 30f));
    }

    /**
     * Remote X cancels the files it offered that the user has not answered yet
     * (CANCEL_FILE_TRANSFER_INVITATION).
     */
    public static void cancelsFileOffers(String from) {
        core().cancelFileOffers(from);
    }

    /**
     * Remote X calls the user (richcall.IP_CALL_INVITATION).
     *
     * @return the session id of the call
     */
    public static String calls(String from, boolean video) {
        return core().receiveCall(from, video);
    }

    /**
     * Remote X shares live video with the user (richcall.VIDEO_SHARING_INVITATION).
     *
     * @return the session id of the share
     */
    public static String sharesVideo(String from) {
        return core().receiveVideoShare(from);
    }

    /**
     * Remote X shares an image with the user (richcall.IMAGE_SHARING_INVITATION).
     *
     * @param path the image on this machine
     * @return the session id of the share
     */
    public static String sharesImage(String from, String path) {
        return core().receiveImageShare(from, path);
    }

    /**
     * Remote X accepts what waits for it: answers the user's call, accepts the user's video
     * share, the user's invitation to share presence, the files sent to it (answersTransfers).
     */
    public static void accepts(String number) {
        RcsCoreService core = core();
        core.answerTransfersTo(number, true);
        for (EngineIpCallSession call : callsWith(core, number)) {
            call.remoteAnswers();
        }
        for (EngineVideoSharingSession video : videoSharesWith(core, number)) {
            video.remoteAccepts();
        }
        if (isPresenceStatus(number, ContactInfo.RCS_PENDING_OUT)) {
            core.setPresenceSharing(number, ContactInfo.RCS_ACTIVE);
        }
    }

    /**
     * Remote X declines what waits for it: the user's call, video share, invitation to share
     * presence or the files sent to it (answersTransfers).
     */
    public static void rejects(String number) {
        RcsCoreService core = core();
        core.answerTransfersTo(number, false);
        for (EngineIpCallSession call : callsWith(core, number)) {
            call.remoteRejects();
        }
        for (EngineVideoSharingSession video : videoSharesWith(core, number)) {
            video.remoteRejects();
        }
        if (isPresenceStatus(number, ContactInfo.RCS_PENDING_OUT)) {
            core.setPresenceSharing(number, ContactInfo.RCS_CANCELLED);
        }
    }

    /**
     * Remote X hangs up: its call with the user ends (a call still ringing is cancelled) and the
     * video shares with it stop.
     */
    public static void hangsUp(String number) {
        RcsCoreService core = core();
        for (EngineIpCallSession call : callsWith(core, number)) {
            call.remoteHangsUp();
        }
        for (EngineVideoSharingSession video : videoSharesWith(core, number)) {
            video.remoteStops();
        }
    }

    /**
     * Remote X puts its established call with the user on hold, or takes it back.
     */
    public static void holdsCall(String number, boolean hold) {
        for (EngineIpCallSession call : callsWith(core(), number)) {
            call.remoteHolds(hold);
        }
    }

    /**
     * Remote X invites the user to share presence (presence.CONTACT_INFO_CHANGED).
     */
    public static void invitesToSharePresence(String from) {
        core().setPresenceSharing(from, ContactInfo.RCS_PENDING);
    }

    /**
     * The network's presence list holds X as blocked by the user (an earlier "ignore", or set from
     * another device): getBlockedContacts lists X (presence.CONTACT_INFO_CHANGED).
     */
    public static void blockedByUser(String number) {
        RcsCoreService core = core();
        core.mBlockedContacts.add(RcsCoreService.format(number));
        core.setPresenceSharing(number, ContactInfo.RCS_BLOCKED);
    }

    /**
     * Remote X publishes its presence: status text and favourite link (the users it shares
     * presence with see them).
     */
    public static void publishesPresence(String from, String statusText, FavoriteLink favoriteLink) {
        PresenceInfo presence = new PresenceInfo();
        presence.setPresenceStatus("open");
        presence.setFreetext(statusText);
        presence.setFavoriteLink(favoriteLink);
        presence.resetTimestamp();
        core().setContactPresenceInfo(from, presence);
    }

    /**
     * The network asks the user to confirm something (end-user confirmation request).
     *
     * @param pin true when the user must enter a PIN
     * @return the id of the request
     */
    public static String sendsConfirmationRequest(String subject, String text, boolean pin) {
        return core().requestConfirmation(subject, text, pin);
    }

    /**
     * The network acknowledges an end-user confirmation (a message the user reads).
     */
    public static void sendsConfirmationAck(String subject, String text, String status) {
        core().acknowledgeConfirmation(subject, text, status);
    }

    /**
     * @return how the user answered the confirmation request: "accepted" or "rejected", then the
     *         PIN sent with the answer, if any; null while unanswered
     */
    public static String confirmationAnswer(String id) {
        return core().getConfirmationAnswer(id);
    }

    private static boolean isPresenceStatus(String number, int status) {
        return ContactsManager.getInstance()
                .getContactInfo(RcsCoreService.format(number)).getRcsStatus() == status;
    }

    private static List<EngineIpCallSession> callsWith(RcsCoreService core, String number) {
        List<EngineIpCallSession> result = new ArrayList<EngineIpCallSession>();
        synchronized (core) {
            for (EngineIpCallSession call : core.mCalls.values()) {
                if (PhoneUtils.compareNumbers(call.getRemote(), number)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    private static List<EngineVideoSharingSession> videoSharesWith(RcsCoreService core, String number) {
        List<EngineVideoSharingSession> result = new ArrayList<EngineVideoSharingSession>();
        synchronized (core) {
            for (EngineVideoSharingSession video : core.mVideoShares.values()) {
                if (PhoneUtils.compareNumbers(video.getRemote(), number)) {
                    result.add(video);
                }
            }
        }
        return result;
    }
}
