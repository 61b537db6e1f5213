package com.melrolia.backuptool.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    /** Three items; the second one fails. */
    static class ThreeItems extends Composer {
        int mIndex;

        ThreeItems() {
            super(RuntimeEnvironment.getApplication());
        }

        public int getModuleType() { return 512; }
        public int getCount() { return 3; }
        public boolean init() { mIndex = 0; return true; }
        public boolean isAfterLast() { return mIndex >= 3; }
        protected boolean implementComposeOneEntity() { return mIndex++ != 1; }
        boolean replaces() { return checkedCommand(); }
    }

    static class Recorder implements ProgressReporter {
        final List<String> mEvents = new ArrayList<String>();
        public void onStart(Composer c) { mEvents.add("start"); }
        public void onEnd(Composer c, boolean ok) { mEvents.add("end2 " + ok); }
        public void onOneFinished(Composer c, boolean ok) { mEvents.add("one " + ok); }
        public void onEnd(Composer c, boolean ok, int done, int total) { mEvents.add("end " + ok + " " + done + "/" + total); }
        public void onErr(IOException e) { mEvents.add("err"); }
    }

    private static void run(Composer composer) {
        composer.init();
        composer.onStart();
        while (!composer.isAfterLast() && !composer.isCancel()) {
            composer.composeOneEntity();
        }
        composer.onEnd();
    }

    @Test
    public void countsSuccessesAndReportsEachItemAndOneEnd() {
        ThreeItems composer = new ThreeItems();
        Recorder reporter = new Recorder();
        composer.setReporter(reporter);
        run(composer);
        assertEquals(2, composer.getComposed());
        assertEquals("[start, one true, one false, one true, end true 2/3]", reporter.mEvents.toString());
        // a second run starts counting again
        run(composer);
        assertEquals(2, composer.getComposed());
    }

    @Test
    public void cancelStopsTheRunAndEndsUnsuccessful() {
        ThreeItems composer = new ThreeItems();
        Recorder reporter = new Recorder();
        composer.setReporter(reporter);
        composer.init();
        composer.onStart();
        composer.composeOneEntity();
        composer.setCancel(true);
        assertTrue(composer.isCancel());
        assertFalse(composer.onEnd());
        assertEquals("end false 1/3", reporter.mEvents.get(reporter.mEvents.size() - 1));
    }

    @Test
    public void onlyTheReplaceCommandReplacesData() {
        ThreeItems composer = new ThreeItems();
        assertFalse(composer.replaces());
        composer.setCommand(0);
        assertFalse(composer.replaces());
        composer.setCommand(Constants.REPLACE_DATA);
        assertTrue(composer.replaces());
    }
}
