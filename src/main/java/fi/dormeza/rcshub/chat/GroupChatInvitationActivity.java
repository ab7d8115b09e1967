package fi.dormeza.rcshub.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApi;
import fi.dormeza.rcshub.utils.Utils;

/**
 * Group chat invitations (action fi.dormeza.rcshub.GROUP_CHAT_INVITATION). showNotification
 * posts the notification of an invitation; opening it starts this activity, which asks the user:
 * accepting opens the group chat with the invitation's extras (the chat screen accepts the
 * session), ignoring rejects the session.
 * showExpiredNotification replaces the notification when the invitation has expired; opening
 * that one tells the user the conversation has ended.
 *
 * The notification has the contribution id as tag and 1 as id, like the group chat message
 * notifications, so GenericChatSessionHandler.cancelGroupChatNotificationForSession removes it.
 */
public class GroupChatInvitationActivity extends Activity {

    private static final String EXTRA_INVITATION_EXPIRED = "invitationExpired";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Shows the notification of a group chat invitation
     * 
     * @param context Context
     * @param invitation The invitation broadcast; its extras are handed to the chat
     * @param firstMessage First message of the chat, or null
     * @param contributionId Contribution id of the group chat
     * @param restartNotification True when the notification is shown again after a restart: no
     *            sound or ticker
     */
    public static void showNotification(Context context, Intent invitation, InstantMessage firstMessage,
            String contributionId, boolean restartNotification) {
        if (contributionId == null) {
            return;
        }
        String contact = invitation.getStringExtra("contact");
        String contactDisplayname = invitation.getStringExtra("contactDisplayname");

        Intent intent = new Intent(context.getApplicationContext(), GroupChatInvitationActivity.class);
        intent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT_INVITATION);
        if (invitation.getExtras() != null) {
            intent.putExtras(invitation.getExtras());
        }
        intent.putExtra("contributionId", contributionId);
        intent.putExtra("firstMessage", firstMessage);
        intent.putExtra("isGroupChat", true);
        intent.putExtra(EXTRA_INVITATION_EXPIRED, false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, contributionId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String name = contact != null ? ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context)
                : context.getString(R.string.label_group_chat);
        String title = context.getString(R.string.chat_new_message, name);
        String text = "";
        if (firstMessage != null && firstMessage.getTextMessage() != null) {
            text = firstMessage.getTextMessage();
        } else if (invitation.getStringExtra("subject") != null) {
            text = invitation.getStringExtra("subject");
        }
        if (text.length() > 30) {
            text = text.substring(0, 30);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.status_icon).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(title).setContentText(text);
        if (contact != null) {
            builder.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, true));
        }
        if (!restartNotification) {
            builder.setTicker(context.getString(R.string.chat_new_message_ticker, name, text));
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(contributionId, NOTIFICATION_ID, builder.build());

        Utils.illuminateDisplay(context);
    }

    /**
     * Replaces the invitation's notification by one saying the invitation has expired
     * 
     * @param context Context
     * @param intent The expiry broadcast
     * @param contributionId Contribution id of the group chat
     */
    public static void showExpiredNotification(Context context, Intent intent, String contributionId) {
        if (contributionId == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(contributionId, NOTIFICATION_ID);

        Intent activityIntent = new Intent(context.getApplicationContext(), GroupChatInvitationActivity.class);
        activityIntent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT_INVITATION);
        activityIntent.putExtra("contributionId", contributionId);
        activityIntent.putExtra(EXTRA_INVITATION_EXPIRED, true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, contributionId.hashCode(), activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.label_group_chat);
        String text = context.getString(R.string.group_chat_dlg_conversation_ended);
        Notification notification = new NotificationCompat.Builder(context).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.status_icon).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(title).setContentText(text).build();
        notificationManager.notify(contributionId, NOTIFICATION_ID, notification);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_INVITATION_EXPIRED, false)) {
            new AlertDialog.Builder(this).setTitle(R.string.label_group_chat)
                    .setMessage(R.string.group_chat_dlg_conversation_ended)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        } else {
            final Intent invitation = intent;
            String subject = intent.getStringExtra("subject");
            new AlertDialog.Builder(this).setTitle(R.string.label_group_chat)
                    .setMessage(subject != null ? subject : "")
                    .setPositiveButton(R.string.label_accept_request, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openGroupChat(invitation);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.label_ignore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            declineInvitation(invitation.getStringExtra("sessionId"));
                            dialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Rejects the invited group chat session
     */
    private void declineInvitation(final String sessionId) {
        final MessagingApi api = new MessagingApi(getApplicationContext());
        api.addApiEventListener(new ClientApiListener() {
            public void handleApiConnected() {
                try {
                    IChatSession session = api.getChatSession(sessionId);
                    if (session != null) {
                        session.rejectSession();
                    }
                } catch (Exception e) {
                    // The invitation is left to expire
                }
                api.disconnectApi();
            }

            public void handleApiDisabled() {
            }

            public void handleApiDisconnected() {
            }
        });
        api.connectApi();
    }

    /**
     * Opens the group chat of the invitation: in dual pane in the home screen's Recent tab, else
     * in the chat screen
     */
    private void openGroupChat(Intent invitation) {
        Intent intent = new Intent();
        if (Utils.isDualPaneLayoutSupported(this)) {
            intent.setClass(getApplicationContext(), SiltaHomeActivity.class);
            intent.putExtra("openRecentView", true);
        } else {
            intent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT);
        }
        if (invitation.getExtras() != null) {
            intent.putExtras(invitation.getExtras());
        }
        intent.removeExtra(EXTRA_INVITATION_EXPIRED);
        intent.putExtra("isGroupChat", true);
        intent.putExtra("fromChatNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
