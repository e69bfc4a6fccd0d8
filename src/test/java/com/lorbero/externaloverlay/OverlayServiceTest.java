/*
 * Checks what OverlayService does with JavaScript's calls and the driver's taps, as read from the
 * overlay's views: stacking and closing popups, the minute answers and their pending cover,
 * confirmed and rejected updates, opening the app, timed closes, and dragging and placing the
 * window. Every test starts from Host.running(), so the permission is granted and the app counts
 * as in the background. Each module call is followed by deliver() before views are read, and
 * idleFor advances the main looper's clock.
 */
package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The overlay's side: what JavaScript's calls and the driver's taps do to the popups. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host.
     */
    private final Host host = Host.running();

    @After
    public void destroyHost() {
        host.destroy();
    }

    private String text(int popup, int id) {
        return ((TextView) host.popupView(popup, id)).getText().toString();
    }

    /**
     * flags are key, value pairs for Host.map, such as "confirmed", true; with none, the update
     * carries no flag.
     */
    private void update(String key, Object... flags) {
        host.module.updatePopup(key, Host.map(flags));
        host.deliver();
    }

    @Test
    public void showStacksPopupsWithTheirLinesAndIgnoresARepeatedKey() {
        host.module.showPopup("order-1", Host.map("message", "first", "message_bold", "2 km",
                "message_long", "two bags"), Host.map());
        host.show("order-2", "second");
        // A repeated key is ignored: there are still two cards, and order-1 keeps its first text.
        host.show("order-1", "again");
        assertEquals(2, host.popups().size());
        assertEquals("first", text(0, R.id.order_message));
        assertEquals("2 km", text(0, R.id.order_message_bold));
        assertEquals("two bags", text(0, R.id.order_message_long));
        assertEquals("second", text(1, R.id.order_message));
        // Lines a popup was not given are hidden rather than shown empty.
        assertFalse(host.shows(1, R.id.order_message_bold));
        assertFalse(host.shows(1, R.id.order_message_long));
        assertEquals(View.VISIBLE, host.overlay().findViewById(R.id.drag_handler).getVisibility());
    }

    @Test
    public void showWhileTheAppIsInFrontShowsNothing() {
        host.foreground();
        host.show("order-1", "first");
        assertTrue(host.popups().isEmpty());
    }

    @Test
    public void answerSendsMinutesMakesAllPendingAndClosesAfter30s() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        host.click(0, R.id.button_3min);
        // The answer reaches JavaScript as one popup-response event with the popup's key and the
        // minutes tapped.
        assertEquals(List.of("popup-response order-1 3"), host.events);
        // Every card gets the pending cover, not only the answered one, and a card shown
        // afterwards starts covered too.
        assertTrue(host.shows(0, R.id.loading_container));
        assertTrue(host.shows(1, R.id.loading_container));
        host.show("order-3", "third");
        assertTrue(host.shows(2, R.id.loading_container));
        // After 30 s only the answered card closes, leaving order-2 and order-3, with order-2
        // first.
        host.idleFor(30000);
        assertEquals(2, host.popups().size());
        assertEquals("second", text(0, R.id.order_message));
    }

    @Test
    public void chooseTogglesTheSeekBarAndSubmitsTheChosenMinutes() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        SeekBar seekBar = (SeekBar) host.popupView(0, R.id.custom_duration);
        // The seek bar starts at progress 5, and a progress p reads as p + 1 minutes, so 9 gives
        // the label choose 10 minutes.
        assertEquals(5, seekBar.getProgress());
        host.click(0, R.id.button_choose);
        assertTrue(host.shows(0, R.id.custom_duration_container));
        host.click(0, R.id.button_choose);
        assertFalse(host.shows(0, R.id.custom_duration_container));
        host.click(0, R.id.button_choose);
        seekBar.setProgress(9);
        assertEquals(host.app.getString(R.string.choose) + " 10 " + host.app.getString(R.string.minutes),
                text(0, R.id.button_choose_submit));
        ((SeekBar) host.popupView(1, R.id.custom_duration)).setProgress(2);
        // The other card's seek bar was set to 2 just above, yet this card submits its own 10, so
        // each card keeps its own value.
        host.click(0, R.id.button_choose_submit);
        assertEquals(List.of("popup-response order-1 10"), host.events);
    }

    @Test
    public void cancelSendsMinusOneAndRemovesThatPopup() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        host.click(0, R.id.button_cancel);
        // Cancel reports -1 as the minutes and removes only that card.
        assertEquals(List.of("popup-response order-1 -1"), host.events);
        assertEquals(1, host.popups().size());
        assertEquals("second", text(0, R.id.order_message));
    }

    @Test
    public void confirmedKeepsOnlyThatPopupShowsItConfirmedAndClearsPending() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        host.click(1, R.id.button_5min);
        assertEquals(List.of("popup-response order-2 5"), host.events);
        // Confirming order-2 closes order-1 and leaves order-2 alone, showing its confirmed view
        // without answer buttons or a cover.
        update("order-2", "confirmed", true);
        assertEquals(1, host.popups().size());
        assertEquals("second", text(0, R.id.order_message));
        assertTrue(host.shows(0, R.id.confirmed_container));
        assertFalse(host.shows(0, R.id.unconfirmed_container));
        assertFalse(host.shows(0, R.id.loading_container));
        // The pending state is cleared for good, so a later card arrives uncovered.
        host.show("order-3", "third");
        assertFalse(host.shows(1, R.id.loading_container));
    }

    @Test
    public void rejectedClosesThatPopupAndClearsPending() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        host.click(0, R.id.button_3min);
        // Rejecting the answered order-1 removes it and uncovers the card that is left.
        update("order-1", "rejected", true);
        assertEquals(1, host.popups().size());
        assertEquals("second", text(0, R.id.order_message));
        assertFalse(host.shows(0, R.id.loading_container));
        host.show("order-3", "third");
        assertFalse(host.shows(1, R.id.loading_container));
    }

    @Test
    public void updateWithNeitherFlagOnlyStopsTheCloseAndAnUnknownKeyChangesNothing() {
        host.show("order-1", "first");
        host.click(0, R.id.button_5min);
        // A confirmation for a key with no popup leaves the answered card pending and unconfirmed.
        update("order-9", "confirmed", true);
        assertFalse(host.shows(0, R.id.confirmed_container));
        assertTrue(host.shows(0, R.id.loading_container));
        // An update with neither flag stops the 30 s close: at 31 s the card is still there and
        // still covered.
        update("order-1");
        host.idleFor(31000);
        assertEquals(1, host.popups().size());
        assertTrue(host.shows(0, R.id.loading_container));
    }

    @Test
    public void invokeMakesPopupsPendingAndBringsTheLauncherActivityToFront() throws Exception {
        // Registers the test Activity as the app's MAIN and LAUNCHER entry so the package manager
        // can find it.
        ComponentName launcher = new ComponentName(host.app, Activity.class);
        ShadowPackageManager packageManager = shadowOf(host.app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        host.show("order-1", "first");
        update("order-1", "confirmed", true);
        host.click(0, R.id.button_invoke);
        // Invoke covers the confirmed card again and starts the launcher activity.
        assertTrue(host.shows(0, R.id.loading_container));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is set, as Android requires when an activity is started from a context that is
        // not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void invokeWithoutALauncherActivityStartsNothing() {
        host.show("order-1", "first");
        update("order-1", "confirmed", true);
        host.click(0, R.id.button_invoke);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void closePopupRemovesOneAndTheLastRemovesTheWindow() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        // closePopup removes only the named card, and removing the last card takes the window
        // away.
        host.module.closePopup("order-1");
        host.deliver();
        assertEquals(1, host.popups().size());
        assertEquals("second", text(0, R.id.order_message));
        host.module.closePopup("order-2");
        host.deliver();
        assertNull(host.overlay());
    }

    @Test
    public void aNewDelayedCloseReplacesTheOldOne() {
        host.show("order-1", "first");
        // The 5 s close for the same key replaces the 2 s one: at 4.9 s the card is still there,
        // and at 5 s it is gone.
        host.module.closeDelayedPopup("order-1", 2);
        host.module.closeDelayedPopup("order-1", 5);
        host.deliver();
        host.idleFor(4900);
        assertEquals(1, host.popups().size());
        host.idleFor(100);
        assertNull(host.overlay());
    }

    @Test
    public void closeAllRemovesPopupsWindowAndScheduledClosesAndShowBuildsItAgain() {
        host.show("order-1", "first");
        host.show("order-2", "second");
        View before = host.overlay();
        host.module.closeDelayedPopup("order-1", 2);
        host.module.closeAllPopups();
        host.deliver();
        assertNull(host.overlay());

        host.show("order-1", "again");
        // A new order-1 outlives that 2 s mark in a newly built window, so closeAllPopups also
        // dropped the scheduled close.
        host.idleFor(3000);
        assertNotSame(before, host.overlay());
        assertEquals(1, host.popups().size());
        assertEquals("again", text(0, R.id.order_message));

        // The window's cancel-all button removes the window at once, with no deliver() needed.
        host.overlay().findViewById(R.id.button_cancelall).performClick();
        assertNull(host.overlay());
    }

    @Test
    public void dragMovesTheWindowByTheFingerDistance() {
        host.show("order-1", "first");
        View overlay = host.overlay();
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 70, 0));
        // Down at (10, 10) and a move to (40, 70) shift the window by the finger's travel, 30 and
        // 60, from 0, since no x or y was configured.
        assertEquals(30, host.window().x);
        assertEquals(60, host.window().y);
    }

    @Test
    public void closeDelayedPopupClosesAfterThatManySeconds() {
        host.show("order-1", "first");
        host.module.closeDelayedPopup("order-1", 2);
        host.deliver();
        // The delay is in seconds: 2 means 2000 ms, so the card is there at 1.9 s and gone at 2 s,
        // taking the window with it.
        host.idleFor(1900);
        assertEquals(1, host.popups().size());
        host.idleFor(100);
        assertNull(host.overlay());
    }

    @Test
    public void configXYMovesTheWindowAndAbsentKeysLeaveIt() {
        host.module.showPopup("order-1", Host.map("message", "first"), Host.map("x", 40, "y", 300));
        host.deliver();
        assertEquals(40, host.window().x);
        assertEquals(300, host.window().y);
        host.module.showPopup("order-2", Host.map("message", "second"), Host.map());
        host.deliver();
        // A later showPopup with an empty config keeps the window at 40, 300 rather than resetting
        // it.
        assertEquals(40, host.window().x);
        assertEquals(300, host.window().y);
    }
}
