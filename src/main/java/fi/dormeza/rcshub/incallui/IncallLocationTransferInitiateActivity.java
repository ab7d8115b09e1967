/*
 * Adds debug logging to four lifecycle callbacks of FileTransferInitiateActivity and otherwise
 * keeps its behaviour. Each override logs first and then calls the superclass, so the framework's
 * required super call is still made.
 */
package fi.dormeza.rcshub.incallui;

import android.os.Bundle;
import android.util.Log;

import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;

/**
 * Handles location transfer initiation during a call.
 */
public class IncallLocationTransferInitiateActivity extends FileTransferInitiateActivity {
    /**
     * Log tag used by all four lifecycle overrides.
     */
    private static String DTAG = "IncallLocationTransferInitiateActivity";

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d(DTAG, "onStop");
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        Log.d(DTAG, "onStart");
        super.onStart();
    }
}
