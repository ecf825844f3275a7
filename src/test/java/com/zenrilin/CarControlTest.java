/*
 * Drives the car-control activity ctr from CarTestSupport with touches and menu selections and
 * checks the orders the fake car records in its orders queue, read one at a time with nextOrder.
 * Touches are given as shares of a view's size, and drawer slides are stepped by hand because
 * Robolectric draws no frames. Tests on repeated or stopped orders sleep on the real clock and
 * then drain or poll the queue. The last test builds a RockerView on its own to check its sectors,
 * dead zone and reset.
 */
package com.zenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenrilin.config.RockerView.Direction.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import com.zenrilin.activity.DialogActivity;
import com.zenrilin.activity.Explorer;
import com.zenrilin.activity.TabActivity;
import com.zenrilin.activity.TestMjpegviewActivity;
import com.zenrilin.config.Global;
import com.zenrilin.config.RockerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;


public class CarControlTest extends CarTestSupport {

    /** Touches view at (x, y), given as shares of its width and height. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view, so 0.5, 0.5 is its centre; metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would. */
    private static void slide(DrawerLayout drawer) {
        // Thirty 16 ms steps move the clock about 480 ms, with computeScroll advancing the
        // drawer's scroller once per step.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void select(int itemId) {
        CarTestSupport.select(ctr, itemId);
    }

    @Test
    public void connectingHidesTheSpinner() {
        // The progress bar must already be INVISIBLE once setup has finished.
        assertEquals(View.INVISIBLE, ctr.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void carStickSendsEachDirectionOnce() throws Exception {
        View stick = ctr.findViewById(R.id.rocker_car);
        // Touching at 0.2 of the height is above the centre, which the stick reads as up.
        touch(stick, MotionEvent.ACTION_DOWN, 0.5f, 0.2f);
        assertEquals("MD_up", nextOrder(car));
        // This move stays in the up sector, so no order may come from it; the next order must be
        // the up-left one from the move after it.
        touch(stick, MotionEvent.ACTION_MOVE, 0.5f, 0.1f);
        touch(stick, MotionEvent.ACTION_MOVE, 0.2f, 0.2f);
        assertEquals("MD_up_left", nextOrder(car));
        touch(stick, MotionEvent.ACTION_UP, 0.2f, 0.2f);
        assertEquals("MD_stop", nextOrder(car));
        // No order beyond these three may be queued.
        assertNull(car.orders.poll());
    }

    @Test
    public void cameraStickRepeatsUntilReleased() throws Exception {
        View stick = ctr.findViewById(R.id.rocker_cam);
        // At 0.9 of the width and half the height the stick points right.
        touch(stick, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        Thread.sleep(1000);
        ArrayList<String> held = new ArrayList<>();
        car.orders.drainTo(held);
        // After one second of holding, at least four orders must have arrived, and all of them
        // must be DJ_right.
        assertTrue(held.toString(), held.size() >= 4);
        assertEquals(new HashSet<>(Arrays.asList("DJ_right")), new HashSet<>(held));
        touch(stick, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        Thread.sleep(400);
        // The first wait lets orders sent around the release arrive before they are cleared; the
        // second wait must then produce nothing.
        car.orders.clear();
        Thread.sleep(400);
        assertNull(car.orders.poll());
    }

    @Test
    public void beepFollowsThePress() throws Exception {
        // The refresh view sends beep when pressed and beep_stop when released.
        View beep = ctr.findViewById(R.id.refresh);
        touch(beep, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        assertEquals("beep", nextOrder(car));
        touch(beep, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals("beep_stop", nextOrder(car));
    }

    @Test
    public void drawerShowsTheConfigAndActs() throws Exception {
        DrawerLayout drawer = ctr.findViewById(R.id.drawer_layout);
        NavigationView nav = ctr.findViewById(R.id.nav_view);
        // The setting button opens the drawer; slide then finishes its animation so isDrawerOpen
        // can hold.
        ctr.findViewById(R.id.setting).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(nav));
        // The drawer's items show the saved IP and the car's two ports as their titles.
        assertEquals("127.0.0.1", nav.getMenu().findItem(R.id.ip_address).getTitle().toString());
        assertEquals(car.getControlPort() + "", nav.getMenu().findItem(R.id.control_port).getTitle().toString());
        assertEquals(car.getVideoPort() + "", nav.getMenu().findItem(R.id.video_port).getTitle().toString());
            select(R.id.camera_reset);
        assertEquals("DJ_middle", nextOrder(car));
        select(R.id.avoidance);
        assertEquals("avoidance", nextOrder(car));
        select(R.id.track);
        // Selecting track sends stop.
        assertEquals("stop", nextOrder(car));
        select(R.id.track_s);
        assertEquals("track", nextOrder(car));
        // track_s toggles: the first selection sends track and retitles the item with track_stop,
        // the second sends stop and puts track_start back.
        assertEquals(text(R.string.track_stop), nav.getMenu().findItem(R.id.track_s).getTitle().toString());
        select(R.id.track_s);
        assertEquals("stop", nextOrder(car));
        assertEquals(text(R.string.track_start), nav.getMenu().findItem(R.id.track_s).getTitle().toString());
    }

    @Test
    public void carStickStopsTrackingFirst() throws Exception {
        select(R.id.track_s);
        assertEquals("track", nextOrder(car));
        View stick = ctr.findViewById(R.id.rocker_car);
        touch(stick, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
        // With tracking on, a stick move must send stop before the direction order.
        assertEquals(Arrays.asList("stop", "MD_down"), Arrays.asList(nextOrder(car), nextOrder(car)));
        touch(stick, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals("MD_stop", nextOrder(car));
    }

    @Test
    public void drawerOpensTheScreensAndReconnects() throws Exception {
        Class<?>[] screens = {Explorer.class, DialogActivity.class, TabActivity.class, TestMjpegviewActivity.class};
        // items[i] must start screens[i], so the two arrays must keep the same order and length.
        int[] items = {R.id.explore, R.id.set_dialog, R.id.set_dialog_test, R.id.test_mjpegview};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            assertEquals(screens[i].getName(), shadowOf(ctr).getNextStartedActivity().getComponent().getClassName());
        }
        select(R.id.Wifi);
        // The Wifi item opens the system's Wi-Fi settings by action rather than by class.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(ctr).getNextStartedActivity().getAction());
        select(R.id.refresh_item);
        assertEquals("SZ_K0T150", nextOrder(car));
        select(R.id.exit_item);
        // exit_item only finishes the activity, so the test can check isFinishing afterwards.
        assertTrue(ctr.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenNeedsTwoPresses() {
        DrawerLayout drawer = ctr.findViewById(R.id.drawer_layout);
        // The action_settings item opens the drawer at the start side.
        ctr.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ctr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer and shows no exit toast.
        assertFalse(ShadowToast.showedToast(text(R.string.exit)));
        // The second press within 2 s would end the process (System.exit), so only the first is made.
        ctr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the drawer closed, a back press shows the exit toast but does not finish the
        // activity.
        assertTrue(ShadowToast.showedToast(text(R.string.exit)));
        assertFalse(ctr.isFinishing());
    }

    @Test
    public void speedDialogSendsTheBarsAndTheSwitch() throws Exception {
        // select records the DialogActivity intent; building it from that intent gives it the same
        // extras the app sent.
        select(R.id.set_dialog);
        ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class,
                shadowOf(ctr).getNextStartedActivity()).setup();
        ((SeekBar) dialog.get().findViewById(R.id.seekBar)).setProgress(25);
        ((SeekBar) dialog.get().findViewById(R.id.seekBar2)).setProgress(120);
        // Setting the two bars to 25 and 120 must send this single speed order.
        assertEquals("SZ_K-100T120", nextOrder(car));
        Switch run = dialog.get().findViewById(R.id.switch2);
        run.setChecked(true);
        // The switch sends MD_Qian when turned on and MD_Ting when turned off.
        assertEquals("MD_Qian", nextOrder(car));
        run.setChecked(false);
        assertEquals("MD_Ting", nextOrder(car));
        dialog.pause().stop().destroy();
        // Closing the dialog sends MD_Ting once more.
        assertEquals("MD_Ting", nextOrder(car));
        // A closed dialog sends no more speeds.
        Global.seek2 = 60;
        // The 700 ms wait gives any order still sent after closing time to reach the queue before
        // it is checked empty.
        Thread.sleep(700);
        assertNull(car.orders.poll());
    }

    /** Moves the stick to the given angle (counter-clockwise from the right) and distance. */
    private static void moveTo(RockerView stick, double degrees, double distance) {
        long now = SystemClock.uptimeMillis();
        // The stick under test is laid out 200 by 200, so its centre is 100, 100; y is subtracted
        // because screen y grows downwards.
        stick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                (float) (100 + distance * Math.cos(Math.toRadians(degrees))),
                (float) (100 - distance * Math.sin(Math.toRadians(degrees))), 0));
    }

    @Test
    public void stickSectorsDeadZoneAndReset() {
        RockerView stick = new RockerView(ctr, null);
        // At 200 by 200 the base radius is 100, the stick's reach is about 66.7 and the dead zone
        // is 20, so a distance of 60 lies between them and is neither clamped nor centred.
        stick.layout(0, 0, 200, 200);
        List<RockerView.Direction> seen = new ArrayList<>();
        stick.setRockerDirectionChangeListener(seen::add, RockerView.DirectionMode.DIRECTION_4_ROTATE_45);
        // Each pair straddles a 90° sector edge at 45°, 135°, 225° and 315°; for example 44° gives
        // (44 + 45) / 90 = 0.98, sector 0, right, and 46° gives 1.01, sector 1, up.
        for (int degrees : new int[]{44, 46, 134, 136, 224, 226, 314, 316}) {
            moveTo(stick, degrees, 60);
        }
        // No call-back mode is set yet, so every move is reported, even one that repeats the last
        // direction.
        assertEquals(Arrays.asList(DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_UP, DIRECTION_LEFT, DIRECTION_LEFT,
                DIRECTION_DOWN, DIRECTION_DOWN, DIRECTION_RIGHT), seen);

        // reset comes before clear, so the DIRECTION_CENTER it reports from right is not counted.
        stick.reset();
        seen.clear();
        stick.setRockerDirectionChangeListener(seen::add, RockerView.DirectionMode.DIRECTION_8);
        stick.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        // In 8-way mode the sectors are 45° wide with edges at 22.5° and every 45° after it; for
        // example 22° gives (22 + 22.5) / 45 = 0.99, right, 23° gives 1.01, up-right, and 338°
        // gives 8.01, which wraps to right. 340° repeats right and is not reported in state-change
        // mode.
        for (int degrees : new int[]{22, 23, 80, 120, 170, 210, 260, 300, 338, 340}) {
            moveTo(stick, degrees, 60);
        }
        // A distance of 10 is inside the 20 dead zone and reports centre; the reset after it is
        // already at centre and reports nothing.
        moveTo(stick, 90, 10);
        stick.reset();
        // A distance of 200 is clamped to the 66.7 reach, still pointing up, and the reset after
        // it reports centre.
        moveTo(stick, 90, 200);
        stick.reset();
        assertEquals(Arrays.asList(DIRECTION_RIGHT, DIRECTION_UP_RIGHT, DIRECTION_UP, DIRECTION_UP_LEFT,
                DIRECTION_LEFT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN, DIRECTION_DOWN_RIGHT, DIRECTION_RIGHT,
                DIRECTION_CENTER, DIRECTION_UP, DIRECTION_CENTER), seen);
    }
}
