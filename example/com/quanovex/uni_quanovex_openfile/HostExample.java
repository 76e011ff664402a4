/*
 * Runs filePlug the way the uni-app host would, but from a command line. main hands the arguments
 * to host(), which runs inside Robolectric and plays each command in turn against one page and one
 * module that every command shares. After each call it reports what the call left behind: a return
 * value, a permission request (granted and handed back to the module), a toast, any screens
 * started (the reader screen is built so its text can be printed) and a process kill. Commands see
 * each other's effects only through that shared page, module and app storage, so their order
 * matters.
 */
package com.quanovex.uni_quanovex_openfile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the uni-app host's part under Robolectric and no more. A page (an Activity) with its
 * WXSDKInstance gets a filePlug; each command-line pair "method json" calls that @JSMethod by name, on the
 * main thread where uiThread says so, with a JSCallback that prints every answer. "openFile/1" picks the
 * form without a callback; isLoadTbs and restartApp take no json. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        // the example runs in Robolectric's own class loader: the command line reaches it as a property
        System.setProperty("hostExample.commands", JSON.toJSONString(args));
        // runClasses runs host() under RobolectricTestRunner, so an exception thrown by the module
        // ends up as a failure trace printed here instead of escaping main; the exit status is 0
        // only when host() completed.
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        // The arguments come back unchanged, e.g. ["openFile", "{\"filename\":\"/a.pdf\"}"].
        String[] commands = JSON.parseObject(System.getProperty("hostExample.commands"), String[].class);
        // setup() takes the page through create, start and resume, so the module gets a live
        // Activity that can ask for permissions and start screens.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        filePlug module = new filePlug();
        module.mWXSDKInstance = new WXSDKInstance(page);
        // getLastRequestedPermission keeps returning the same request after later commands, so
        // this holds the one already answered and the identity check below answers each request
        // only once.
        ShadowActivity.PermissionsRequest answered = null;
        // i also advances inside the parameter loop, because every parameter that is not a
        // callback takes the next argument as its json.
        for (int i = 0; i < commands.length; i++) {
            String[] name = commands[i].split("/");
            // "openFile/1" gives the name openFile and a count of 1; a name without a slash gives
            // -1, which picks the overload with the most parameters.
            Method method = find(name[0], name.length > 1 ? Integer.parseInt(name[1]) : -1);
            Object[] params = new Object[method.getParameterCount()];
            for (int p = 0; p < params.length; p++) {
                // For openFile(JSONObject, JSCallback) with the arguments "openFile" "{...}",
                // parameter 0 takes the next argument as a JSONObject and parameter 1 gets a
                // printer, so i ends on the json and the outer loop moves to the next command.
                params[p] = method.getParameterTypes()[p] == JSCallback.class ? printer(name[0])
                        : JSON.parseObject(commands[++i]);
            }
            // Both snapshots are taken before the call, so only toasts shown and threads started
            // by this command are reported and waited for.
            int toasts = ShadowToast.shownToastCount();
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            Object value = call(module, method, params);
            if (method.getReturnType() != void.class) {
                System.out.println(name[0] + " returns " + value);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("permissions asked, the user allows");
                shadowOf(page).getNextStartedActivity(); // the system's permission screen
                // Granting in the application shadow before handing the result back means
                // permission checks the module makes during the callback already see the grant.
                shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
                int[] grants = new int[request.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            // Waiting comes after the permission answer, since that answer can start more threads
            // of its own.
            awaitThreads(before);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes one intent per call, so this drains every screen the
            // command started.
            for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + describe(started, "\n    "));
                if (started.getComponent() != null
                        && TbsReaderActivity.class.getName().equals(started.getComponent().getClassName())) {
                    // The reader screen is built from the started intent itself, so its onCreate
                    // reads the same filePath and isShowBackIcon extras the module put there.
                    Activity screen = Robolectric.buildActivity(TbsReaderActivity.class, started).setup().get();
                    System.out.println("the reader screen shows: " + shown(screen.findViewById(android.R.id.content)));
                }
            }
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("the process was ended");
                // A kill is only recorded in Robolectric; clearing the record lets a later
                // command's kill be reported on its own.
                ShadowProcess.clearKilledProcesses();
            }
        }
    }

    private static Method find(String name, int parameterCount) {
        Method found = null;
        for (Method method : filePlug.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)
                    && (parameterCount < 0 ? found == null || method.getParameterCount() > found.getParameterCount()
                    : method.getParameterCount() == parameterCount)) {
                found = method;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no @JSMethod " + name);
        }
        return found;
    }

    /**
     * uiThread methods run directly on this thread, which is Robolectric's main thread; the others
     * run on a fresh thread named JSThread that is joined before returning, so the call still
     * finishes before the command's effects are inspected.
     */
    private static Object call(filePlug module, Method method, Object[] params) throws Exception {
        if (method.getAnnotation(JSMethod.class).uiThread()) {
            return method.invoke(module, params);
        }
        // The one-element array lets the lambda hand its result out, and join makes that write
        // visible here; if the invoke throws, value[0] stays null and null is returned.
        Object[] value = new Object[1];
        Thread jsThread = new Thread(() -> {
            try {
                value[0] = method.invoke(module, params);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, "JSThread");
        jsThread.start();
        jsThread.join();
        return value[0];
    }

    /** Waits while the threads that the module started since then still run. */
    static void awaitThreads(Set<Thread> before) throws InterruptedException {
        // The key set is copied before removing, so the snapshot map is left alone. Only
        // non-daemon threads are joined, and a thread started after this snapshot by one being
        // joined is not waited for.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started) {
            if (!thread.isDaemon()) {
                thread.join();
            }
        }
    }

    private static JSCallback printer(String name) {
        // Both invoke forms print the same line, e.g. "openFile answers " followed by the data, so
        // answers sent with keep-alive show up too.
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " answers " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * A nested Intent extra, such as a chooser's EXTRA_INTENT, is printed recursively with four
     * more spaces of indent; an intent without extras prints only its toString.
     */
    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(indent).append(key).append('=')
                    .append(value instanceof Intent ? describe((Intent) value, indent + "    ") : value);
        }
        return text.toString();
    }

    /**
     * A hidden view hides its whole subtree. The visible TextViews' texts are joined depth-first,
     * each in brackets, so a screen showing only a.pdf gives "[a.pdf]".
     */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
