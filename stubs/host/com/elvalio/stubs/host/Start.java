package com.elvalio.stubs.host;

/*
 * The start command (see README): runs the app under Robolectric as its host does, prints the
 * activity in front with its visible text and saves a PNG of the screen after the start and
 * after each action of -Dactions, e.g.
 *   -Dactions="tap:Sign up;type:email=me@example.com;menu:action_save;back;wait:500"
 * -Ddevices=hr,gps,... puts stand-in sensors in range (see Devices); -Dbuild=<package> selects the
 * app's build (AppBuild), e.g. com.elvalio.becolorado; -Dlegacy installs the legacy app, and other
 * people's input comes from actions (see Others). Screens go to target/screens/.
 */

import android.app.Activity;

import com.elvalio.kit.app.AppBuild;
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
        if (System.getProperty("build") != null) {
            // that build of the app, as its package name selects it: com.elvalio.becolorado, com.elvalio.spinning.app
            AppBuild.setAppBuild(System.getProperty("build"));
        }
        Others.installLegacyApp(System.getProperty("legacy"));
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
            String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.substring(arg.indexOf('=') + 1);
            switch (verb) {
                case "tap": host.tap(arg); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "menu": host.menu(arg); break;
                case "back": host.back(); break;
                case "wait": host.waitMs(Long.parseLong(arg)); break;
                case "stop": Devices.stop(); break;
                case "longpress": host.longPress(arg); break;
                case "slide": host.slide(name, Integer.parseInt(value)); break;
                case "pick": host.pick(name, Integer.parseInt(value)); break;
                case "pull": host.pull(arg); break;
                case "return": host.returnToApp(); break;
                case "swipe": host.swipe(name, value); break;
                case "choose": host.choose(name, value); break;
                case "doubletap": host.doubleTap(arg); break;
                case "touch": host.touch(arg); break;
                case "allow": host.allow(arg); break;
                case "photo": host.photo(arg); break;
                case "browse": host.browse(); break;
                case "restart": host.restart(); break;
                case "notification": host.tapNotification(arg); break;
                case "fit": host.fit(arg); break;
                case "push": host.push(arg); break;
                case "music": MusicPlayer.play(arg); host.settle(); break;
                default: if (!Others.act(verb, arg)) throw new IllegalArgumentException("Unknown action " + action);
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
