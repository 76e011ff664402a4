/*
 * Shows only the file's name in a TextView, where the real X5 reader renders the document; preOpen
 * ignores isDownload here.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for Tencent's X5 document reader view (see QbSdk): shows the name of the file it opens,
 * reports to its callback whether it can be shown, and clears on onStop.
 */
public class TbsReaderView extends FrameLayout {
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_TEMP_PATH = "tempPath";
    private final ReaderCallback mCallback;
    private final TextView mText;

    public interface ReaderCallback {
        int NOTIFY_CANDISPLAY = 12;
        int NOTIFY_ERRORCODE = 19;

        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        mCallback = callback;
        mText = new TextView(context);
        addView(mText);
    }

    public boolean preOpen(String fileType, boolean isDownload) {
        return QbSdk.isSuportOpenFile(fileType, 1);
    }

    public void openFile(Bundle bundle) {
        File file = new File(bundle.getString(KEY_FILE_PATH));
        boolean readable = file.canRead();
        mText.setText(readable ? file.getName() : "");
        mCallback.onCallBackAction(readable ? ReaderCallback.NOTIFY_CANDISPLAY : ReaderCallback.NOTIFY_ERRORCODE,
                readable, null);
    }

    public void onStop() {
        mText.setText("");
    }
}
