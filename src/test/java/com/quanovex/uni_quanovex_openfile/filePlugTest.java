/*
 * Tests filePlug under Robolectric with one page and one module per test. setUp attaches the
 * module to a resumed page and grants storage access, and tests that need a kernel call
 * installKernel first. Answers collects the answer codes, and await joins the threads a call
 * starts before the codes are checked. After each test the app's data directory is deleted, so an
 * installed kernel, plugin or database never carries over to the next test.
 */
package com.quanovex.uni_quanovex_openfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class filePlugTest {
    private static final String PACKAGE = "com.quanovex.uni_quanovex_openfile";
    /**
     * These are granted in setUp, so module calls go straight on; a test denies them to reach the
     * permission request.
     */
    private static final String[] STORAGE =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity page;
    private filePlug module;
    /**
     * Answers use a CopyOnWriteArrayList because background threads add codes while the test
     * thread reads them.
     */
    private final Answers answers = new Answers();

    /** Records the codes of the module's answers, from any thread. */
    static class Answers implements JSCallback {
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // getIntValue gives 0 when "code" is missing, and data that is not a JSONObject throws
            // on the answering thread.
            codes.add(((JSONObject) data).getIntValue("code"));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new filePlug();
        module.mWXSDKInstance = new WXSDKInstance(page);
        shadowOf(page.getApplication()).grantPermissions(STORAGE);
    }

    @After
    public void removeInstalledPlug() throws IOException {
        // The tests read the kernel and the plugin under this directory (app_tbs, databases).
        // Sorting paths in reverse puts a/b before a, so children are deleted before their
        // folders.
        File data = new File("/data/data/" + PACKAGE);
        if (data.exists()) {
            Files.walk(data.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        // Arguments alternate key and value: json("a", 1, "b", true) gives {"a":1,"b":true}.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private File zip(String name, String... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Folder entries, which end in "/", get no bytes; file entries hold their own name
                // as content, e.g. "top/res/b.txt".
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
            }
        }
        return file;
    }

    private File file(String name) throws IOException {
        File file = tmp.newFile(name);
        // The file holds its own name, so a.txt contains "a.txt".
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /** Runs a module call and waits while the threads it started still answer. */
    private void await(Runnable call) throws InterruptedException {
        // The snapshot is taken before the call, so only threads started by this call are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        HostExample.awaitThreads(before);
    }

    private void installKernel() throws Exception {
        String kernel = zip("k.tbs", "lib.so").getPath();
        // Its answers go to a throwaway Answers, so the test's own codes list only the calls under
        // test.
        await(() -> module.installLocalTbs(json("tbsFilePath", kernel), new Answers()));
    }

    @Test
    public void installLocalTbsInstallsTheKernel() throws Exception {
        // No kernel is there yet, because the data directory is removed after every test.
        assertFalse(module.isLoadTbs());
        File kernel = zip("k.tbs", "lib.so");
        // isdelete true has the source archive removed once it is installed.
        await(() -> module.installLocalTbs(json("tbsFilePath", kernel.getPath(), "isdelete", true), answers));
        assertEquals(Arrays.asList(1, 0), answers.codes);
        assertTrue(module.isLoadTbs());
        assertFalse(kernel.exists());
    }

    @Test
    public void installLocalTbsRefusals() throws Exception {
        // The four refusals answer, in order: an empty path -1, a missing file -2, a .zip name -3,
        // and a second install once a kernel is in place -4.
        module.installLocalTbs(json("tbsFilePath", ""), answers);
        module.installLocalTbs(json("tbsFilePath", tmp.getRoot() + "/none.tbs"), answers);
        module.installLocalTbs(json("tbsFilePath", file("k.zip").getPath()), answers);
        installKernel();
        module.installLocalTbs(json("tbsFilePath", zip("k2.apk", "lib.so").getPath()), answers);
        assertEquals(Arrays.asList(-1, -2, -3, -4), answers.codes);
    }

    @Test
    public void openFileAsksForPermissionsThenOpensTheReaderScreen() throws Exception {
        installKernel();
        // Denying storage makes openFile ask for permissions instead of opening, and nothing is
        // answered until the result comes back.
        shadowOf(page.getApplication()).denyPermissions(STORAGE);
        String pdf = file("a.pdf").getPath();
        module.openFile(json("filename", pdf, "isShowBackIcon", true), answers);
        assertEquals(10053, shadowOf(page).getLastRequestedPermission().requestCode);
        assertTrue(answers.codes.isEmpty());

        shadowOf(page.getApplication()).grantPermissions(STORAGE);
        // The test plays the host here, granting first so the module's own checks pass, then
        // handing it the result for the same request code.
        module.onRequestPermissionsResult(10053, STORAGE, new int[]{0, 0});
        assertEquals(Arrays.asList(0), answers.codes);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(TbsReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(pdf, started.getStringExtra("filePath"));
    }

    private static List<View> shown(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the search text, ignoring case,
        // across the whole window.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void theReaderScreenShowsTheFileWithItsBackControlOnlyWhenAskedAndStopsOnClose() throws Exception {
        // The file is named after the flag, e.g. true.docx, so each pass looks only for its own
        // file's name.
        for (boolean isShowBackIcon : new boolean[]{true, false}) {
            TbsReaderActivity.show(page, file(isShowBackIcon + ".docx").getPath(), isShowBackIcon);
            ActivityController<TbsReaderActivity> controller =
                    Robolectric.buildActivity(TbsReaderActivity.class, shadowOf(page).getNextStartedActivity()).setup();
            TbsReaderActivity screen = controller.get();
            // The reader shows the file's name, so exactly one view carries it.
            assertEquals(1, shown(screen, isShowBackIcon + ".docx").size());
            View back = screen.findViewById(R.id.back);
            assertEquals(isShowBackIcon ? View.VISIBLE : View.GONE, back.getVisibility());
            back.performClick();
            // performClick only marks the screen as finishing; it is not destroyed yet.
            assertTrue(screen.isFinishing());
            // Destroying through the controller runs onDestroy, which stops the reader and clears
            // the name it showed.
            controller.pause().stop().destroy();
            assertTrue(shown(screen, isShowBackIcon + ".docx").isEmpty());
        }
    }

    @Test
    public void openFileRefusals() throws Exception {
        installKernel();
        module.openFile(json("filename", ""), answers);
        // An empty filename gives no answer at all.
        assertTrue(answers.codes.isEmpty());
        module.openFile(json("filename", tmp.getRoot() + "/none.pdf"), answers);
        // The missing file shows this toast.
        assertEquals("文件路径无效！", ShadowToast.getTextOfLatestToast());
        module.openFile(json("filename", file("a.zip").getPath()), answers);
        // Between them the missing file and the zip give -3 twice.
        assertEquals(Arrays.asList(-3, -3), answers.codes);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void openFileWithoutKernelRetriesAndInstallsTheDownloadedOne() throws Exception {
        // QbSdk looks for a downloaded kernel at exactly this path under getDir("tbs"). No kernel
        // is installed, so only this one can make the open succeed; the codes -1, 1 and 0 must
        // arrive in that order before the reader screen starts.
        File downloaded = new File(page.getDir("tbs", 0), "core_download/x5.tbs.apk");
        downloaded.getParentFile().mkdirs();
        Files.copy(zip("k.tbs", "lib.so").toPath(), downloaded.toPath());
        String pdf = file("a.pdf").getPath();
        await(() -> module.openFile(json("filename", pdf), answers));
        assertEquals(Arrays.asList(-1, 1, 0), answers.codes);
        assertEquals(pdf, shadowOf(page).getNextStartedActivity().getStringExtra("filePath"));
    }

    @Test
    public void shareToFileStartsAChooserWithAContentUri() throws Exception {
        File pdf = file("a.pdf");
        // An empty filename starts nothing.
        module.shareToFile(json("filename", ""));
        assertNull(shadowOf(page).getNextStartedActivity());
        module.shareToFile(json("filename", pdf.getPath(), "title", "t", "fileType", "application/pdf"));
        module.shareToFile(json("filename", pdf.getPath()));
        for (String[] expected : new String[][]{{"分享文件", "*/*"}, {"t", "application/pdf"}}) {
            Intent chooser = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(expected[0], chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(expected[1], send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // At the SDK the test runs on, the file goes out as a content Uri under the package's
            // ".provider" authority, with a path ending in the file's path.
            assertEquals("content", uri.getScheme());
            assertEquals(PACKAGE + ".provider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith(pdf.getPath()));
        }
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 22 a plain file Uri goes out instead; the finally puts the real
        // value back so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            module.shareToFile(json("filename", pdf.getPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openFileReaderHandsTheFileAndItsStyleOn() throws Exception {
        File pdf = file("a.pdf");
        module.openFileReader(page, pdf.getPath(), "1", "#FF0000");
        // The reader intent opens the file's Uri and carries style and topBarBgColor as extras,
        // along with local set to "false".
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("1", view.getStringExtra("style"));
        assertEquals("#FF0000", view.getStringExtra("topBarBgColor"));
        assertEquals("false", view.getStringExtra("local"));
    }

    @Test
    public void restartAppStartsTheHostEntryInANewTask() {
        module.restartApp();
        Intent entry = shadowOf(page).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", entry.getComponent().getClassName());
        assertTrue((entry.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The kill is only recorded by Robolectric, so the test keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void installPlugUnzipsCopiesTheAssetsAndRewritesThePackage() throws Exception {
        installKernel();
        // The plugin's files sit under one top folder, which is dropped when they are installed:
        // top/res/b.txt ends up as core_private/res/b.txt.
        File plug = zip("plug.zip", "top/", "top/a.txt", "top/res/", "top/res/b.txt");
        File cut = new File(tmp.getRoot(), "cut.zip");
        // Keeping only the first 100 bytes truncates the archive; installing it must not create
        // the database.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(plug.toPath()), 100));
        await(() -> module.installPlug(json("filePath", cut.getPath()), answers));
        assertFalse(new File("/data/data/" + PACKAGE + "/databases/tes_db").exists());
        await(() -> module.installPlug(json("filePath", plug.getPath()), answers));
        // Across both calls the answers are 5 and then 0.
        assertEquals(Arrays.asList(5, 0), answers.codes);
        String core = "/data/data/" + PACKAGE + "/app_tbs/core_private/";
        assertEquals("top/res/b.txt", new String(Files.readAllBytes(new File(core + "res/b.txt").toPath())));
        assertTrue(new File(core + "a.txt").isFile());
        assertTrue(new File(core + PACKAGE + "_tbsplugindex.txt").isFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/" + PACKAGE + "/databases/tes_db", null, 0);
        // The plugins row holds three paths, each inside the app's data directory.
        try (Cursor row = db.rawQuery("SELECT downPath, installPath, unzipPath FROM plugins", null)) {
            assertTrue(row.moveToFirst());
            for (int column = 0; column < 3; column++) {
                assertTrue(row.getString(column).startsWith("/data/data/" + PACKAGE + "/"));
            }
        }
        db.close();
    }

    @Test
    public void installPlugRefusals() throws Exception {
        module.installPlug(json("filePath", tmp.getRoot() + "/none.zip"), answers);
        module.installPlug(json("filePath", file("plug.rar").getPath()), answers);
        module.installPlug(json("filePath", zip("plug.zip", "a.txt").getPath()), answers);
        // A missing file gives 1, a .rar name 2, and a zip whose entry has no top folder 3.
        assertEquals(Arrays.asList(1, 2, 3), answers.codes);
    }

    @Test
    public void unzipFileRefusesAnEntryOutsideTheTarget() throws Exception {
        File target = tmp.newFolder("target");
        try {
            // With target tmp/target, the entry resolves to tmp/target/top/../../evil.txt, which
            // is tmp/evil.txt; unzipFile has to throw IOException and write nothing there.
            module.unzipFile(zip("evil.zip", "top/../../evil.txt").getPath(), target.getPath());
            fail();
        } catch (IOException expected) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void copyFileCopiesAFile() throws Exception {
        File out = tmp.newFolder("out");
        assertTrue(filePlug.copyFile(file("a.txt"), out.getPath(), "b.txt"));
        assertEquals("a.txt", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
        // A missing source gives false.
        assertFalse(filePlug.copyFile(new File(tmp.getRoot(), "none"), out.getPath(), "c.txt"));
    }
}
