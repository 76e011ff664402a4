/*
 * Shows a single file inside an Activity. show() puts the path and the back-control flag into the
 * intent, and onCreate reads them back, sets the back control, adds the reader view and opens the
 * file only when the reader accepts its type. Every action the reader reports goes on to
 * filePlug.setreturn, and onDestroy stops the reader.
 */
package com.quanovex.uni_quanovex_openfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.TbsReaderView;

/**
 * 文件浏览页面：用 TbsReaderView 显示文件
 */
public class TbsReaderActivity extends Activity implements TbsReaderView.ReaderCallback {
    private TbsReaderView mTbsReaderView;

    public static void show(Context context, String filePath, boolean isShowBackIcon) {
        Intent intent = new Intent(context, TbsReaderActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("isShowBackIcon", isShowBackIcon);
        if (!(context instanceof Activity)) {
            // Starting an Activity from a context that is not an Activity needs NEW_TASK, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_reader);
        View back = findViewById(R.id.back);
        // Without the extra the flag is false, so the back control is GONE unless a caller asked
        // for it.
        back.setVisibility(getIntent().getBooleanExtra("isShowBackIcon", false) ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTbsReaderView = new TbsReaderView(this, this);
        ((FrameLayout) findViewById(R.id.reader)).addView(mTbsReaderView);

        String filePath = getIntent().getStringExtra("filePath");
        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, filePath);
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, getCacheDir().getPath());
        // The type comes from filePlug.getFileType; when preOpen refuses it, openFile is skipped
        // and the screen stays empty.
        if (mTbsReaderView.preOpen(filePlug.getFileType(filePath), false)) {
            mTbsReaderView.openFile(bundle);
        }
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
        // Only the action type is passed on; args and result are dropped.
        filePlug.setreturn(actionType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTbsReaderView is always set in onCreate, so it is there by the time the Activity is
        // destroyed.
        mTbsReaderView.onStop();
    }
}
