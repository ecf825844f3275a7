package com.zenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.zenrilin.activity.Ctr;
import com.zenrilin.config.ConfigInfo;
import com.zenrilin.config.Tools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInCar;

/** Helpers shared by the tests: a stand-in car on loopback and waits that run the main looper. */
public final class CarTestSupport {

    private CarTestSupport() {
    }

    /** Starts a stand-in car on free loopback ports and points the app's settings at it. */
    public static StandInCar startCar() throws Exception {
        StandInCar car = new StandInCar(InetAddress.getLoopbackAddress(), 0, 0);
        pointAt(car.getControlPort(), car.getVideoPort());
        return car;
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
    public static ActivityController<Ctr> startCtr(StandInCar car) throws Exception {
        ActivityController<Ctr> controller = Robolectric.buildActivity(Ctr.class).setup();
        waitFor("both connections", () -> ShadowToast.showedToast(text(R.string.controlPortStr2))
                && ShadowToast.showedToast(text(R.string.connectStr)));
        assertEquals("SZ_K0T150", nextOrder(car));
        return controller;
    }

    /** Closes Ctr, lets its video thread end on the next frame, then stops the car. */
    public static void close(ActivityController<Ctr> controller, StandInCar car) throws InterruptedException {
        controller.pause().stop().destroy();
        Thread.sleep(300);
        car.stop();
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
