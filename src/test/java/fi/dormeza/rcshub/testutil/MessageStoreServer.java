package fi.dormeza.rcshub.testutil;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The network's message store for runs and tests: an IMAP server (GreenMail) on loopback holding
 * the user's account, which the app's message store settings (server, port, user, password) name.
 */
public class MessageStoreServer {
    public static final String USER = "me";

    public static final String PASSWORD = "secret";

    private final GreenMail mServer;

    private final GreenMailUser mUser;

    private MessageStoreServer() {
        mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        mServer.start();
        mUser = mServer.setUser(USER + "@store.example", USER, PASSWORD);
    }

    /**
     * Starts the server and points the settings at it (the settings store must exist).
     */
    public static MessageStoreServer start() throws Exception {
        MessageStoreServer store = new MessageStoreServer();
        // JavaMail's default session keeps the port of its first use for the life of the process;
        // a new process would not have it
        Field session = Session.class.getDeclaredField("defaultSession");
        session.setAccessible(true);
        session.set(null, null);
        RcsSettings settings = RcsSettings.getInstance();
        settings.writeParameter(RcsSettingsData.MESSAGE_STORE_URL, "127.0.0.1:" + store.mServer.getImap().getPort());
        settings.writeParameter(RcsSettingsData.MESSAGE_STORE_USER_NAME, USER);
        settings.writeParameter(RcsSettingsData.MESSAGE_STORE_USER_PWD, PASSWORD);
        return store;
    }

    public void stop() {
        mServer.stop();
    }

    /**
     * Puts a message (RFC 822 text, lines ending in \n) in the folder, creating the folder.
     */
    public void put(String folder, String raw) throws Exception {
        MailFolder f = folder(folder);
        if (f == null) {
            f = mServer.getManagers().getImapHostManager().createMailbox(mUser, folder);
        }
        f.appendMessage(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.replace("\n", "\r\n").getBytes("UTF-8"))), new Flags(), new Date());
    }

    /**
     * Removes the folder's first message.
     */
    public void removeFirst(String folder) throws FolderException {
        MailFolder f = folder(folder);
        f.setFlags(new Flags(Flags.Flag.DELETED), true, f.getMessageUids()[0], null, false);
        f.expunge();
    }

    /**
     * @return the folder, or null when the server has none of that name
     */
    public MailFolder folder(String name) {
        return mServer.getManagers().getImapHostManager().getFolder(mUser, name);
    }
}
