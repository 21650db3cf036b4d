/*
 * Checks the generated view binding for the activity_main layout: inflate attaches the root to a
 * parent when asked and exposes fields that are the views found by id, while bind on a tree
 * missing views fails with a NullPointerException naming the missing id.
 */
package com.mellelin.player.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mellelin.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainBindingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void inflateReturnsTheFourViewsAndAttachesWhenAsked() {
        FrameLayout parent = new FrameLayout(context);
        // attachToParent true adds the inflated root as the parent's first child.
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(context), parent, true);

        assertSame(binding.getRoot(), parent.getChildAt(0));
        assertSame(binding.videoView, binding.getRoot().findViewById(R.id.videoView));
        assertSame(binding.svVideo, binding.videoView.findViewById(R.id.svVideo));
        assertSame(binding.textureView, binding.videoView.findViewById(R.id.textureView));
        assertSame(binding.textEdit, binding.videoView.findViewById(R.id.textEdit));
        assertEquals("com.mellelin.player:layout/activity_main",
                context.getResources().getResourceName(R.layout.activity_main));
    }

    @Test
    public void bindNamesTheFirstMissingView() {
        // Inflating with a null parent gives a detached tree whose children can be removed before
        // binding.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        RelativeLayout videoView = root.findViewById(R.id.videoView);
        // Both textEdit and textureView are removed, yet the message names textEdit, so bind looks
        // up textEdit before textureView.
        videoView.removeView(videoView.findViewById(R.id.textEdit));
        videoView.removeView(videoView.findViewById(R.id.textureView));
        try {
            ActivityMainBinding.bind(root);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.mellelin.player:id/textEdit", e.getMessage());
        }
    }
}
