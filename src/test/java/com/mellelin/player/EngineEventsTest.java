package com.mellelin.player;

import static com.mellelin.player.MainActivityTest.calls;
import static com.mellelin.player.MainActivityTest.tick;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The engine's events, as the engine stand-in posts them to the running activity. */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
    private static File file(String path, long modifiedSeconds) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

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
        tick(0);
        assertEquals(Arrays.asList(
                Arrays.asList("nativeSetParam", 1, 0, 0L, newest.getAbsolutePath()),
                Arrays.asList("nativeSetParam", 1, 1, 0L, middle.getAbsolutePath()),
                Arrays.asList("nativeSetParam", 1, 2, 0L, old.getAbsolutePath())),
                flagged(activity, 1));
    }

    /** The nativeSetParam calls with this flag, in order. */
    static List<List<Object>> flagged(MainActivity activity, int flag) {
        return calls(activity, "nativeSetParam").stream().filter(call -> call.get(1).equals(flag))
                .collect(Collectors.toList());
    }
}
