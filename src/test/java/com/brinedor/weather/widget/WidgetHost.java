/*
 * Harness that plays Android's part around WeatherClientService under Robolectric.
 * installWeatherApp registers the weather package, its launcher activity and a provider object
 * that answers when PROVIDER is bound. startApi starts the local HTTP server on the port of the
 * manifest's weather_api_url, and startClient creates the service. deliver and awaitUpdates then
 * drive it, and updates reads the ACTION_UPDATE_WEATHER broadcasts back as WeatherSetModel values.
 * startClient decides whether PROVIDER can be bound from whether installWeatherApp has already
 * run.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brinedor.weather.api.WeatherApiServer;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.ForegroundService;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The part Android plays for the widget, for the tests and WidgetExample: the weather app or its
 * absence, the weather API stand-in, and running WeatherClientService and what it starts.
 */
public class WidgetHost {
    public static final String WEATHER_APP = "com.brinedor.temperature.weather";
    public static final ComponentName PROVIDER = new ComponentName(WEATHER_APP, "com.brinedor.weather.appwidget.WeatherRemoteService");
    /**
     * The Application Robolectric created and ran onCreate on, so it is the same instance
     * App.getInstance returns.
     */
    public final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Null until startClient; deliver and awaitUpdates need it set.
     */
    public ServiceController<WeatherClientService> client;
    /**
     * Stays null when the weather app is not installed, which is how startClient tells the app is
     * absent.
     */
    public WeatherRemoteService provider;
    private WeatherApiServer api;

    public WeatherRemoteService installWeatherApp(WeatherConfig config, int supportMiniVersion, WeatherSetModel weather) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = WEATHER_APP;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // An installed PackageInfo makes getPackageInfo succeed, which is what
        // AppUtils.isPackageInstalled checks.
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(WEATHER_APP, WEATHER_APP + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets a launch intent for the package resolve to its
        // MainActivity, which the click test expects.
        packages.addIntentFilterForActivity(launcher, filter);
        provider = new WeatherRemoteService(config, supportMiniVersion, weather);
        // Every bindService to PROVIDER now connects to this in-process object, so its calls list
        // records what the client asked.
        shadowOf(app).setComponentNameAndServiceForBindService(PROVIDER, provider);
        // Android reports no disconnect for a connection the client unbinds itself.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return provider;
    }

    public void startApi(Path dataFile) throws Exception {
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("weather_api_url");
        // Only the URL's port is used and the server binds loopback on it, so the manifest URL
        // must name an explicit port on the local host.
        api = new WeatherApiServer(new URL(url).getPort(), dataFile);
    }

    public void stopApi() {
        // Requires startApi first, because api is null until then.
        api.stop();
    }

    public WeatherClientService startClient() {
        if (provider == null) {
            // Android connects to no service of a package that is not installed.
            shadowOf(app).declareComponentUnbindable(PROVIDER);
        }
        // On Android an uncaught exception on the main thread brings the app down.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> {
            throw new IllegalStateException("the app crashed", error);
        });
        // create() runs only onCreate; no onStartCommand is delivered, so later actions come
        // through deliver or awaitUpdates.
        client = Robolectric.buildService(WeatherClientService.class).create();
        return client.get();
    }

    public void deliver(String action) {
        // Calls onStartCommand directly with startId 1 each time, skipping startService, so
        // nothing is recorded as a started service.
        client.get().onStartCommand(new Intent(action), 0, 1);
    }

    public List<WeatherSetModel> updates() {
        List<WeatherSetModel> models = new ArrayList<>();
        // getBroadcastIntents keeps every broadcast since the last clear, so the list grows across
        // calls and its indexes count from the start of the test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.weather.widget.WeatherWidgetClockForecast.ACTION_UPDATE_WEATHER".equals(intent.getAction())) {
                models.add(intent.getParcelableExtra("INTENT_KEY_DATA"));
            }
        }
        return models;
    }

    /** Runs started services and the main looper until count updates were broadcast, or for 2 s. */
    public List<WeatherSetModel> awaitUpdates(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (true) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // ForegroundService intents get a fresh instance run through create and
                // startCommand. Every other started intent goes to the client's onStartCommand,
                // e.g. the request that ScreenListenerReceiver starts.
                if (started.getComponent().getClassName().equals(ForegroundService.class.getName())) {
                    Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
                } else {
                    client.get().onStartCommand(started, 0, 1);
                }
            }
            // Runs queued main-looper work, including results the main-thread scheduler of
            // RxSchedulers posted.
            shadowOf(Looper.getMainLooper()).idle();
            List<WeatherSetModel> updates = updates();
            // awaitUpdates(0) returns after the first pass, since any size is at least 0; a count
            // that is never reached waits until the deadline.
            if (updates.size() >= count || System.currentTimeMillis() > deadline) {
                return updates;
            }
            // The short sleep lets loads on io threads progress before the next pass.
            Thread.sleep(10);
        }
    }
}
