/*
 * Shows the accept-or-decline dialog for an incoming file transfer. The caller configures it
 * through chained setters, which only store values; onCreateDialog reads them once to build an
 * AlertDialog with a custom title view and an inflated body. User choices are reported through the
 * optional OnActionListener as accept, decline, or cancel when the dialog is dismissed without a
 * button. When accepting is disabled, the dialog offers only a close button, and that button
 * reports a decline.
 */
package fi.dormeza.rcshub.filetransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaDialogFragment;

public class FileTransferInvitationDialogFragment extends SiltaDialogFragment {


    /**
     * These fields are read only in onCreateDialog and createTitleView, so changing them after the
     * dialog has been created does not alter the dialog already shown.
     */
    private String mTitle = "";
    private String mFileCaption = null;
    private String mSecondaryFileCaption = null;
    private String mWarningMessage = null;
    /**
     * When false, the dialog has a single close button instead of accept and decline.
     */
    private boolean mAllowAccept = true;
    private boolean mSenderIsUnidentified = false;
    private Drawable mPreviewDrawable = null;
    private OnActionListener mActionListener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(createTitleView());
        if (mAllowAccept) {
            builder.setPositiveButton(getActivity().getString(R.string.ft_export_positivebtn), 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each button dismisses first and then notifies the listener; without a
                    // listener the click only closes the dialog.
                    dialog.dismiss();
                    if (mActionListener != null) {
                        mActionListener.onFileTransferInvitationAccepted();
                    }
                }
            });
            
            builder.setNegativeButton(getActivity().getString(R.string.ft_export_negativebtn), 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (mActionListener != null) {
                        mActionListener.onFileTransferInvitationDeclined();
                    }
                }
            });
        } else {
            // Close reports onFileTransferInvitationDeclined, so a listener treats it the same as
            // the decline button.
            builder.setPositiveButton(getActivity().getString(R.string.label_close), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    if (mActionListener != null) {
                        mActionListener.onFileTransferInvitationDeclined();
                    }
                        }
            });
        }
        
        

        
        // The body is inflated through the Dialog style, so its views take their theming from that
        // style rather than from the activity theme.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Dialog);
        
        LayoutInflater inflater = LayoutInflater.from(themeWrapper);
        View fileTransferView = inflater.inflate(R.layout.file_transfer_invitation_dialog_fragment, null);
        TextView fileNametext = (TextView)fileTransferView.findViewById(R.id.fileName);
        // An empty or null caption hides the file name view entirely, while a null secondary
        // caption below only blanks its text and keeps the view in place.
        if (mFileCaption != null && mFileCaption.length() > 0) {
            fileNametext.setText(mFileCaption);
        } else {
            fileNametext.setVisibility(View.GONE);
        }

        TextView fileSecondaryNametext = (TextView)fileTransferView.findViewById(R.id.fileSize);
        if (mSecondaryFileCaption != null) {
            fileSecondaryNametext.setText(mSecondaryFileCaption);
        } else {
            fileSecondaryNametext.setText("");
        }

        // Without a drawable the icon keeps whatever the layout defines.
        if (mPreviewDrawable != null) {
            ImageView IconMimeType = (ImageView) fileTransferView.findViewById(R.id.IconMimeType);
            IconMimeType.setImageDrawable(mPreviewDrawable);
        } 
        
        // The whole size-warning layout is hidden when there is no message, not just its text.
        if (mWarningMessage != null && mWarningMessage.length() > 0) {
            TextView warningtext = (TextView)fileTransferView.findViewById(R.id.warningTextView);
            warningtext.setText(mWarningMessage);
        } else {
            fileTransferView.findViewById(R.id.SizeWarningLayout).setVisibility(View.GONE);
        }
        
        // The unknown-contact warning is hidden unless setShowUnidentifiedSenderWarning(true) was
        // called.
        if (!mSenderIsUnidentified) {
            fileTransferView.findViewById(R.id.UnknownContactWarningLayout).setVisibility(View.GONE);
        }
        
        builder.setView(fileTransferView);
        
        return builder.create();
    }

    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mActionListener != null) {
            mActionListener.onDialogCanceled();
        }
    }
    
    
    /**
     * Setters return this so a caller can chain them before the fragment is shown.
     */
    public FileTransferInvitationDialogFragment setTitle(String title) {
        mTitle = title;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setFileCaption(String fileCaption) {
        mFileCaption = fileCaption;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setSecondaryFileCaption(String secondaryFileCaption) {
        mSecondaryFileCaption = secondaryFileCaption;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setAllowAccept(boolean allowAccept) {
        mAllowAccept = allowAccept;
        return this;
    }
    
    
    public FileTransferInvitationDialogFragment setShowUnidentifiedSenderWarning(boolean senderIsUnidentified) {
        mSenderIsUnidentified = senderIsUnidentified;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setWarningMessage(String message) {
        mWarningMessage = message;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setPreviewDrawable(Drawable drawable) {
        mPreviewDrawable = drawable;
        return this;
    }
    
    public FileTransferInvitationDialogFragment setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
        return this;
    }
    
    /**
     * Inflated with the DialogWindowTitle style; the header shows mTitle, which is empty unless
     * setTitle was called.
     */
    private View createTitleView() {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.DialogWindowTitle);
        LayoutInflater inflater = LayoutInflater.from(themeWrapper);
        View v = inflater.inflate(R.layout.file_transfer_invitation_dialog_title, null);
        TextView headerTextView = (TextView)v.findViewById(R.id.inviteHeaderTextView);
        headerTextView.setText(mTitle);
        return v;
    }
    
    /**
     * Callbacks for the ways the dialog can end, with one callback per button press or cancel when
     * a listener is set.
     */
    public interface OnActionListener {
        
        public void onFileTransferInvitationAccepted();
        
        public void onFileTransferInvitationDeclined();
        
        public void onDialogCanceled();
        
    }
}
