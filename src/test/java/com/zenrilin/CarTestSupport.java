package com.zenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.zenrilin.activity.Ctr;
import com.zenrilin.config.ConfigInfo;
import com.zenrilin.config.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInCar;

/**
 * The tests' base: each test starts a stand-in car on free loopback ports, points the app's
 * settings at it and starts Ctr connected to it, with storage permission granted. Static helpers
 * wait while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CarTestSupport {

    protected StandInCar car;
    protected ActivityController<Ctr> controller;
    protected Ctr ctr;

    @Before
    public void connect() throws Exception {
        car = new StandInCar(InetAddress.getLoopbackAddress(), 0, 0);
        pointAt(car.getControlPort(), car.getVideoPort());
        controller = startCtr(car);
        ctr = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Waits until Ctr's checkers have ended: they pause a second after connecting, and a restart
     * within that pause would run a second pair of them.
     */
    protected static void settle() throws InterruptedException {
        Thread.sleep(2500);
    }

    /** Closes Ctr, lets its video thread end on the next frame, then stops the car. */
    @After
    public void disconnect() throws Exception {
        controller.pause().stop().destroy();
        Thread.sleep(300);
        car.stop();
    }

    public static void pointAt(int controlPort, int videoPort) {
        Context app = RuntimeEnvironment.getApplication();
        ConfigInfo configInfo = Tools.readConfig(app);
        configInfo.setIp("127.0.0.1");
        configInfo.setControlPort(controlPort);
        configInfo.setVideoPort(videoPort);
        Tools.saveConfig(app, configInfo);
    }

    /** Runs the main looper until condition holds, failing after 15 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts Ctr and waits until it reports both connections and sends the speed order. */
    private static ActivityController<Ctr> startCtr(StandInCar car) throws Exception {
        ActivityController<Ctr> controller = Robolectric.buildActivity(Ctr.class).setup();
        waitFor("both connections", () -> ShadowToast.showedToast(text(R.string.controlPortStr2))
                && ShadowToast.showedToast(text(R.string.connectStr)));
        assertEquals("SZ_K0T150", nextOrder(car));
        return controller;
    }

    /** Picks a drawer item, as the drawer's listener does. */
    public static void select(Ctr ctr, int itemId) {
        ctr.selected(((NavigationView) ctr.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The next order the car receives, or null after 5 seconds. */
    public static String nextOrder(StandInCar car) throws InterruptedException {
        return car.orders.poll(5, TimeUnit.SECONDS);
    }
}
