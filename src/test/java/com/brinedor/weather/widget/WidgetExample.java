/*
 * Runs the widget under Robolectric as a walkthrough driven by system properties. These choose
 * whether the weather app exists, which data file the local API serves and which actions are
 * delivered, in order. After the start and after each action it waits for pending work, then
 * prints the broadcasts and started activities. Broadcasts are cleared after each print, so every
 * block shows only new ones. The API server is stopped in finally, even when an action fails.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The start: hosts WeatherClientService and prints every broadcast and activity started. Its
 * options (weather, data, actions) are in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    private static final String BASE = WeatherClientService.ACTION_WIDGET_BASE;

    @Test
    public void run() throws Exception {
        WidgetHost host = new WidgetHost();
        String weather = System.getProperty("weather");
        // weather=city,temperature,text, e.g. Paris,15,Rain, installs the weather app with that
        // city as its config, minimum version 1 and that reading. Fewer than three fields throw
        // ArrayIndexOutOfBoundsException, and a non-numeric temperature throws
        // NumberFormatException.
        if (weather != null) {
            String[] fields = weather.split(",");
            host.installWeatherApp(new WeatherConfig(fields[0]), 1,
                    new WeatherSetModel(fields[0], Integer.parseInt(fields[1]), fields[2]));
        }
        host.startApi(Paths.get(System.getProperty("data", "stubs/weather.csv")));
        try {
            host.startClient();
            print(host, "start");
            // An empty actions property splits into one empty string, which the isEmpty check
            // skips.
            for (String name : System.getProperty("actions", "").split(",")) {
                if (!name.isEmpty()) {
                    // PERIODIC_ALARM gets the receiver prefix, and CLICK_X becomes BASE +
                    // ".CLICK_X". Any other name is read as WeatherClientService's static field
                    // ACTION_ + name, e.g. REQUEST_WEATHER_DATA, and an unknown name throws
                    // NoSuchFieldException.
                    host.deliver(name.equals("PERIODIC_ALARM") ? BASE + ".receiver.action.widget." + name
                            : name.startsWith("CLICK_") ? BASE + "." + name
                            : (String) WeatherClientService.class.getField("ACTION_" + name).get(null));
                    print(host, name);
                }
            }
        } finally {
            host.stopApi();
        }
    }

    private static void print(WidgetHost host, String step) throws InterruptedException {
        // Integer.MAX_VALUE updates never arrive, so every print waits the full 2 s deadline while
        // started services and the main looper settle.
        host.awaitUpdates(Integer.MAX_VALUE);
        System.out.println("== " + step);
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            Object model = intent.getParcelableExtra("INTENT_KEY_DATA");
            System.out.println("broadcast " + intent.getAction() + (model == null ? "" : ": " + model));
        }
        shadowOf(host.app).clearBroadcastIntents();
        // getNextStartedActivity consumes the queue, so each activity is printed once.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + started.toUri(0));
        }
    }
}
