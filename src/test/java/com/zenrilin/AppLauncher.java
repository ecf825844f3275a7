package com.zenrilin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.zenrilin.activity.Ctr;
import com.zenrilin.config.ConfigInfo;
import com.zenrilin.config.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * The app's host here: points the IP setting at this machine, starts the launcher activity Ctr
 * under Robolectric, prints the tips and toasts it shows for 10 seconds, then closes it.
 * Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigInfo configInfo = Tools.readConfig(app);
        configInfo.setIp("127.0.0.1");
        Tools.saveConfig(app, configInfo);
        // PaintVideo prints a stack trace for each frame, since Robolectric hands it no canvas.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        ActivityController<Ctr> ctr = Robolectric.buildActivity(Ctr.class).setup();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int shown = 0;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; shown < toasts.size(); shown++) {
                Object toast = Shadow.extract(toasts.get(shown));
                System.out.println("app shows: " + ReflectionHelpers.getField(toast, "text"));
            }
            Thread.sleep(100);
        }
        ctr.pause().stop().destroy();
    }
}
