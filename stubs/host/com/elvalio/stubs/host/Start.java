package com.elvalio.stubs.host;

/*
 * The start command (see README): runs the app under Robolectric as its host does, prints the
 * activity in front with its visible text and saves a PNG of the screen after the start and
 * after each action of -Dactions, e.g.
 *   -Dactions="tap:Sign up;type:email=me@example.com;menu:action_save;back;wait:500"
 * -Ddevices=hr,gps,... puts stand-in sensors in range (see Devices). Screens go to target/screens/.
 */

import android.app.Activity;

import com.elvalio.stubs.devices.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Devices.install(System.getProperty("devices", ""));
        host.launch();
        show(host, 0, "start");
        String actions = System.getProperty("actions", "");
        int step = 0;
        for (String action : actions.split(";")) {
            action = action.trim();
            if (action.isEmpty()) {
                continue;
            }
            String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
            switch (verb) {
                case "tap": host.tap(arg); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "menu": host.menu(arg); break;
                case "back": host.back(); break;
                case "wait": host.waitMs(Long.parseLong(arg)); break;
                case "stop": Devices.stop(); break;
                case "fit": host.fit(arg); break;
                case "push": host.push(arg); break;
                case "notification": host.openNotification(arg); break;
                case "music": MusicPlayer.play(arg); host.settle(); break;
                default: throw new IllegalArgumentException("Unknown action " + action);
            }
            show(host, ++step, action);
        }
    }

    private static void show(Host host, int step, String action) throws Exception {
        Activity front = host.front();
        System.out.println("-- " + step + ": " + action);
        System.out.print(front == null ? "(no activity)\n" : host.screen());
        if (front != null) {
            File png = host.screenshot(new File("target/screens/" + step + ".png"));
            System.out.println("  screen: " + png.getPath());
        }
    }
}
