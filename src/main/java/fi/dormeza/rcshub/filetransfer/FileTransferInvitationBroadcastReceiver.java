/*
 * Handles the broadcast for an incoming file transfer and decides whether to accept it
 * automatically, notify the user or show nothing. Group transfers go straight to
 * FileTransferReceiveActivity's group auto-accept or group notification. One-to-one transfers
 * first turn the contact into a phone number and refresh its display name. They then rebuild an
 * existing notification, auto-accept, or post a notification unless a chat with that contact is
 * already active.
 */
package fi.dormeza.rcshub.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatSessionUtils;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.PhoneUtils;

public class FileTransferInvitationBroadcastReceiver
        extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("FileTransferInvitationBroadcastReceiver","onReceive");
        
        // Group and one-to-one invitations carry different extras; this flag picks the branch and
        // defaults to one-to-one when absent.
        boolean isGroupChat = intent.getBooleanExtra("isGroupTransfer", false);
        boolean autoAccepted = intent.getBooleanExtra("autoaccepted", false);
        String contact = intent.getStringExtra("contact");
        String contactDisplayname = intent.getStringExtra("contactDisplayname");
        if(isGroupChat) {
            String sessionId = intent.getStringExtra("sessionId");
            // Size comes from "size" and falls back to "filesize"; if neither is present it stays
            // -1 and is passed on as -1.
            long size = intent.getLongExtra("size", -1);
            if(size==-1) {
                size = intent.getLongExtra("filesize", -1);
            }
            String fileName = intent.getStringExtra("filename");
            boolean locationShare = intent.getBooleanExtra("locationshare",false);
            String contributionId = intent.getStringExtra("chatId");
            if(autoAccepted ) {
                FileTransferReceiveActivity.autoAcceptGroupChatFile(context, sessionId, size, fileName, locationShare); 
            } else {
                try {
                    // Failures while building the group notification are printed and swallowed, so
                    // the receiver still returns normally.
                    FileTransferReceiveActivity.showIncomingGroupFileTransferNotification(context, sessionId, contributionId, fileName, contact, contactDisplayname);
                } catch (Exception e) {
                    e.printStackTrace();
                }  
            }
        } else {
            // Starts empty so that a failure in stripSeparators leaves an empty number rather than
            // the raw contact.
            String phoneNumber = "";
            try {
                phoneNumber = PhoneNumberUtils.stripSeparators(contact);
            }
            catch(Exception e) {
                Log.w("FileTransferInvitationBroadcastReceiver", "onReceive", e);
            }

            boolean restartNotification = intent.getBooleanExtra("restartNotification", false);
            
            Log.d("FileTransferInvitationBroadcastReceiver", "phoneNumber "+phoneNumber);
            
            // The display name is refreshed with the separator-free number, before the leading "+"
            // is removed below.
            if (contactDisplayname != null && phoneNumber != null) {
                ChatUtils.changeDisplaynameIfNeeded(context, phoneNumber, contactDisplayname);
            }
            
            // A leading "+" is dropped, so "+15550100" becomes "15550100" before it reaches
            // showNotification.
            if(phoneNumber.startsWith("+")) {
                String tmpPhoneNumber = phoneNumber.substring(1);
                phoneNumber = tmpPhoneNumber;
            }
            Log.d("FileTransferInvitationBroadcastReceiver", "contact "+contact); 
            
            String sessionId = intent.getStringExtra("sessionId");
            long size = intent.getLongExtra("size", -1);
            // Defaults to 1 when the sender reports no pending count; only the notification branch
            // uses the value as received.
            int invitationCount = intent.getIntExtra("pendingFtInvitiations", 1);
            if(size==-1) {
                size = intent.getLongExtra("filesize", -1);
            }
            String fileName = intent.getStringExtra("filename");
            boolean locationShare = intent.getBooleanExtra("locationshare",false);
            // restartNotification is checked first, so a rebuilt notification never leads to
            // auto-accept even when autoAccepted is set.
            if (restartNotification) {
                // The first message's text becomes the notification body; the title names the
                // contact for a shared location and is generic otherwise.
                InstantMessage message = (InstantMessage) intent.getParcelableExtra("firstMessage");             
                String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact), context);
                String title;
                if (locationShare) {
                    title = context.getString(R.string.lp_notification_ticker_shared_location, displayname);
                } else {
                    title = context.getString(R.string.ft_notification_received_singular);
                }
                try {
                    FileTransferService.showFileTransferNotification(contact, message.getTextMessage(), title, sessionId, fileName, context, restartNotification);
                } catch (Exception e) {
                    Log.w("FileTransferInvitationBroadcastReceiver", "onReceive", e);
                }
            } else if (autoAccepted ) {
                 // The count is overwritten so that the last argument of autoAcceptFile is true
                 // exactly when the transfer is a location share.
                 invitationCount = locationShare ? 1 : 0;
                 FileTransferReceiveActivity.autoAcceptFile(context, contact, contactDisplayname, sessionId, size, fileName, (invitationCount==1)); 
                 // A location shared during a call opens on the in-call map
                 if (locationShare && IpCallCallStateListener.isCallConnected(context)) {
                     // The copied intent keeps every extra of the broadcast;
                     // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                     // activity.
                     context.startActivity(new Intent(intent).setClass(context, FileTransferReceiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                             .putExtra(FileTransferReceiveActivity.INTENT_EXTRA_LAUNCH_LOCATION_SHARE, true));
                 }
            } else if(!ChatSessionUtils.isOneToOneChatActiveWith(contact)) {
                FileTransferReceiveActivity.showNotification(context, contact, contactDisplayname, phoneNumber, sessionId, size, fileName, invitationCount);
            }
        }
    }

}
