package com.tencent.smtt.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Stand-in for Tencent's X5 (TBS) SDK entry point: the X5 kernel itself is served by no registry and runs
 * on no machine here. Same signatures as tbssdk 44199 for the members the module calls; the kernel state
 * lives in the app's own storage (Context.getDir("tbs")): a kernel is installed from a readable zip archive
 * (a .tbs or .apk kernel is one), and a downloaded kernel may wait in core_download (nothing downloads here).
 */
public class QbSdk {
    private static final String TAG = "QbSdk";
    private static final List<String> DOCUMENT_TYPES =
            Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "epub");

    public interface PreInitCallback {
        /**
         * This lacks the real SDK's onCoreInitFinished.
         */
        void onViewInitFinished(boolean isX5Core);
    }

    private static File installedKernel(Context context) {
        return new File(context.getDir("tbs", Context.MODE_PRIVATE), "core_share/x5.tbs");
    }

    private static File downloadedKernel(Context context) {
        return new File(context.getDir("tbs", Context.MODE_PRIVATE), "core_download/x5.tbs.apk");
    }

    public static boolean canLoadX5(Context context) {
        return installedKernel(context).isFile();
    }

    public static void installLocalTbsCore(Context context, int coreVersion, String tbsFilePath) {
        File target = installedKernel(context);
        try (ZipFile kernel = new ZipFile(tbsFilePath)) {
            target.getParentFile().mkdirs();
            Files.copy(new File(tbsFilePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "not an installable kernel: " + tbsFilePath, e);
        }
    }

    public static long getApkFileSize(Context context) {
        return downloadedKernel(context).length();
    }

    /**
     * Installs and calls back at once on the calling thread, where the real SDK initialises in the
     * background and calls back later.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        File downloaded = downloadedKernel(context);
        if (downloaded.isFile()) {
            installLocalTbsCore(context, 0, downloaded.getPath());
        }
        if (callback != null) {
            callback.onViewInitFinished(canLoadX5(context));
        }
    }

    public static boolean isSuportOpenFile(String fileType, int mode) {
        return DOCUMENT_TYPES.contains(fileType.toLowerCase());
    }

    public static int openFileReader(Context context, String filePath, HashMap<String, String> params,
                                     ValueCallback<String> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filePath)));
        for (Map.Entry<String, String> param : params.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onReceiveValue("no reader for " + filePath);
            return -1;
        }
        callback.onReceiveValue("opened " + filePath);
        return 0;
    }

    /**
     * isClearCookie is ignored and only the WebView cache folder is deleted, whereas the real SDK
     * also clears cookies when it is true.
     */
    public static void clearAllWebViewCache(Context context, boolean isClearCookie) {
        delete(new File(context.getCacheDir(), "WebView"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
