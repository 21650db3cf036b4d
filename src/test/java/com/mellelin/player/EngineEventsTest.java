/*
 * Drives MainActivity through the events that the engine shadow posts, each an event number with
 * three ints and an optional object, and checks what comes back through recorded native calls,
 * views, the clipboard, dialogs and started activities. Each test launches through Start.launch
 * and hands over the surfaces with Start.showSurfaces, then posts an event and usually runs the
 * main looper with tick(0) before checking. Results are read through the helpers shared from
 * MainActivityTest and through flagged, which picks out nativeSetParam calls by their first
 * argument.
 */
package com.mellelin.player;

import static com.mellelin.player.MainActivityTest.calls;
import static com.mellelin.player.MainActivityTest.fullscreen;
import static com.mellelin.player.MainActivityTest.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The engine's events, as the engine stand-in posts them to the running activity. */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
    /**
     * Creates an empty file at the given path under external storage, making its folders first,
     * and sets its modification time from seconds, so 4000 becomes 4,000,000 ms; the tests only
     * compare these times with each other.
     */
    private static File file(String path, long modifiedSeconds) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /**
     * Event 6 makes the activity list recent files as nativeSetParam calls with flag 1, the list
     * index as second argument and the absolute path last. Traced here, the hidden file (5000) and
     * the two names holding a quote (3000 and 2500) are dropped, which leaves new.mp3 (4000),
     * middle.mkv (2000) and old.mp4 (1000) at indexes 0, 1 and 2, drawn from all three folders.
     */
    @Test
    public void latestFilesReachTheEngineNewestFirstWithoutHiddenOrQuotedNames() throws IOException {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        File old = file("Movies/old.mp4", 1000);
        file("Movies/.hidden.mp4", 5000);
        File newest = file("Music/new.mp3", 4000);
        file("Music/it's.mp3", 3000);
        file("Music/say \"hi\".mp3", 2500);
        File middle = file("Download/middle.mkv", 2000);

        Start.engine(activity).post(6, 0, 0, 0, null);
        // Runs the main-looper tasks already due without advancing the clock, so the activity has
        // handled the posted event before the calls are read.
        tick(0);
        assertEquals(Arrays.asList(
                Arrays.asList("nativeSetParam", 1, 0, 0L, newest.getAbsolutePath()),
                Arrays.asList("nativeSetParam", 1, 1, 0L, middle.getAbsolutePath()),
                Arrays.asList("nativeSetParam", 1, 2, 0L, old.getAbsolutePath())),
                flagged(activity, 1));
    }

    @Test
    public void videoSizeUnpacksSizeAndMarginsAndZeroKeepsTheLayout() {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        SurfaceView svVideo = activity.findViewById(R.id.svVideo);
        ShadowMainActivity engine = Start.engine(activity);

        // All-zero arguments leave the SurfaceView at MATCH_PARENT instead of sizing it to zero.
        engine.post(2, 0, 0, 0, null);
        tick(0);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, svVideo.getLayoutParams().width);
        // Each int packs two 16-bit values, high half first: (30 << 16) | 20 is 1966100 and yields
        // leftMargin 30 and topMargin 20, and (1280 << 16) | 720 yields width 1280 and height 720.
        engine.post(2, (30 << 16) | 20, (1280 << 16) | 720, 0, null);
        tick(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) svVideo.getLayoutParams();
        assertEquals(Arrays.asList(1280, 720, 30, 20),
                Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
    }

    @Test
    public void pasteSendsTheClipboardTextAndNothingWithoutAClip() {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        ShadowMainActivity engine = Start.engine(activity);
        // Event 3 with an empty clipboard must not call nativeOnPaste at all.
        engine.post(3, 0, 0, 0, null);
        tick(0);
        assertTrue(calls(activity, "nativeOnPaste").isEmpty());

        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Once a plain-text clip exists, the same event passes the clip's text, not its label, to
        // nativeOnPaste.
        cm.setPrimaryClip(ClipData.newPlainText("label", "pasted"));
        engine.post(3, 0, 0, 0, null);
        tick(0);
        assertEquals(List.of(List.of("nativeOnPaste", "pasted")), calls(activity, "nativeOnPaste"));
    }

    @Test
    public void screenEventSetsAndClearsFullscreen() {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        // Event 5 with first argument 1 sets FLAG_FULLSCREEN, and with 2 clears it.
        Start.engine(activity).post(5, 1, 0, 0, null);
        tick(0);
        assertTrue(fullscreen(activity));
        Start.engine(activity).post(5, 2, 0, 0, null);
        tick(0);
        assertFalse(fullscreen(activity));
    }

    @Test
    public void storageEventAsksForAllFilesAccessOnlyWithoutIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for the manage-external-storage op makes the app appear to lack all-files
        // access, so event 4 takes the dialog path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        // With first argument 0, event 4 shows the dialog but reports nothing to the engine under
        // flag 2.
        Start.engine(activity).post(4, 0, 0, 0, null);
        tick(0);
        assertTrue(flagged(activity, 2).isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("请开启文件访问权限，否则无法播放本地文件！", shadowOf(dialog).getMessage());
        // The negative button only dismisses the dialog: no activity is started afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tick(0);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With first argument 1 the same event also reports nativeSetParam(2, 1, 0, null) and
        // shows the dialog again; its positive button then opens the all-files-access settings
        // screen for this package through a package: URI.
        Start.engine(activity).post(4, 1, 0, 0, null);
        tick(0);
        assertEquals(List.of(Arrays.asList("nativeSetParam", 2, 1, 0L, null)), flagged(activity, 2));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(0);
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.mellelin.player", settings.getDataString());

        // Once access is allowed, event 4 shows no new dialog, so the latest dialog is still the
        // earlier instance.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Start.engine(activity).post(4, 0, 0, 0, null);
        tick(0);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * With SDK_INT set to Q, accepting the dialog requests the read and write storage permissions
     * with request code 1; all-denied results give one toast and nothing more, all-granted results
     * another toast and one more flag-7 call.
     */
    @Test
    public void storageEventOnAndroid10RequestsThePermissionsAndReportsTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying the write permission puts the activity on the path that asks for permissions.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is changed by reflection and restored in finally even
        // if a step throws, leaving the rest of the test on the original level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Start.engine(activity).post(4, 0, 0, 0, null);
            tick(0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            tick(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        // Flag-7 calls are measured against this baseline rather than from zero, so only those
        // caused by the permission results are counted.
        int writes = flagged(activity, 7).size();

        // The results are fed straight to onRequestPermissionsResult with the same request code
        // and permission array the activity asked for.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("授权被拒绝！", ShadowToast.getTextOfLatestToast());
        assertEquals(writes, flagged(activity, 7).size());
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("授权成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(writes + 1, flagged(activity, 7).size());
    }

    /**
     * Event 7 places the text box from two packed ints, fills it with the event's string, shows
     * and focuses it and opens the soft keyboard; only IME_ACTION_DONE or the Enter key commit the
     * text.
     */
    @Test
    public void textInputPlacesTheBoxAndCommitsOnDoneOrEnterOnly() {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        EditText edit = activity.findViewById(R.id.textEdit);
        ShadowInputMethodManager keyboard = shadowOf(activity.getSystemService(InputMethodManager.class));

        // Packed as in the video-size event: left 100, top 50, width 200, height 40, so the box
        // spans 100 to 300 across and 50 to 90 down. No tick follows the post, yet the box is
        // already placed when checked.
        Start.engine(activity).post(7, (100 << 16) | 50, (200 << 16) | 40, 0, "given");
        assertEquals(Arrays.asList(100, 50, 300, 90),
                Arrays.asList(edit.getLeft(), edit.getTop(), edit.getRight(), edit.getBottom()));
        assertEquals("given", edit.getText().toString());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(edit.hasFocus());
        assertTrue(keyboard.isSoftInputVisible());

        edit.setText("typed");
        // IME_ACTION_NEXT commits nothing, while IME_ACTION_DONE sends the typed text as
        // nativeSetParam(3, 0, 0, text), then hides the box and the keyboard.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(flagged(activity, 3).isEmpty());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of(Arrays.asList("nativeSetParam", 3, 0, 0L, "typed")), flagged(activity, 3));
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertFalse(keyboard.isSoftInputVisible());

        // A second event 7 refills the box with its own string; pressing Enter commits that
        // string, which shows up as the last recorded call.
        Start.engine(activity).post(7, (100 << 16) | 50, (200 << 16) | 40, 0, "again");
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("nativeSetParam", 3, 0, 0L, "again"), MainActivityTest.last(activity));
    }

    /** The nativeSetParam calls with this flag, in order. */
    static List<List<Object>> flagged(MainActivity activity, int flag) {
        // Matches element 1 with Integer.equals, so the recorded flag has to be an Integer to be
        // found; the recorded order is kept.
        return calls(activity, "nativeSetParam").stream().filter(call -> call.get(1).equals(flag))
                .collect(Collectors.toList());
    }
}
