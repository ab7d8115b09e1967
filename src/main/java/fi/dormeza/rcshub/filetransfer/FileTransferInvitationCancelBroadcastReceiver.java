/*
 * Handles the broadcast that an incoming file transfer invitation was cancelled, and shows a
 * cancellation notice unless the matching chat is open. It reads the keys "isGroupChat" and
 * "contributionId", strips the contact to a number without a leading "+" as the invitation
 * receiver does, and picks the one-to-one or group notification.
 */
package fi.dormeza.rcshub.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import fi.dormeza.rcshub.chat.ChatSessionUtils;

public class FileTransferInvitationCancelBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String contact = intent.getStringExtra("contact");
        String contactDisplayname = intent.getStringExtra("contactDisplayname");
        String sessionId = intent.getStringExtra("sessionId");
        boolean isgroupchat = intent.getBooleanExtra("isGroupChat", false);
        String contributionId = intent.getStringExtra("contributionId");
        
        long size = intent.getLongExtra("size", -1);
        if(size==-1) {
            size = intent.getLongExtra("filesize", -1);
        }
        String fileName = intent.getStringExtra("filename");
        
        // Unlike in the invitation receiver, this call is not wrapped in a try block, so any
        // exception from it ends onReceive.
        String phoneNumber = PhoneNumberUtils.stripSeparators(contact);
        
        Log.d(FileTransferInvitationBroadcastReceiver.class.getSimpleName(),"phoneNumber "+phoneNumber);


        if (phoneNumber.startsWith("+")) { 
            
            String tmpPhoneNumber = phoneNumber.substring(1);
            phoneNumber = tmpPhoneNumber;
        }
        Log.d(FileTransferInvitationCancelBroadcastReceiver.class.getSimpleName(),"contact "+contact); 
        // Defaults to 0 here, whereas the invitation receiver defaults to 1.
        int invitationCount = intent.getIntExtra("pendingFtInvitiations", 0);
        
        if(size==-1) {
            size = intent.getLongExtra("filesize", -1);
        }
        // A group notice is shown only when the group chat with that contributionId is not active;
        // an active chat of either kind gets no notification.
        if(!isgroupchat && !ChatSessionUtils.isOneToOneChatActiveWith(contact)) {
            FileTransferReceiveActivity.showCanceledNotification(context, contact,contactDisplayname, sessionId, 
                    phoneNumber, size, fileName, invitationCount);
        } else if(isgroupchat && !ChatSessionUtils.isGroupChatActive(contributionId)) {
            FileTransferReceiveActivity.showCanceledGroupFtNotification(context, contact,contactDisplayname, sessionId, 
                    phoneNumber, size, fileName, invitationCount, contributionId);
        }
    }
    
    
    
}
