/*
 * Robolectric tests of WeatherClientService driven through WidgetHost. Each test gets a local API
 * serving Beijing,3,Sunny and then Shanghai,9,Cloudy. A test may also install the weather app with
 * city Shanghai, minimum version 1 and the reading Shanghai 12 Rain. Tests then deliver actions
 * and check the provider's recorded calls, update broadcasts, started activities and services, and
 * foreground state. Broadcast lists accumulate over a test, so indexes count from its start.
 */
package com.brinedor.weather.widget.service;

import static com.brinedor.weather.widget.service.WeatherClientService.ACTION_BIND_REMOTE_SERVICE;
import static com.brinedor.weather.widget.service.WeatherClientService.ACTION_REQUEST_WEATHER_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientServiceTest {
    /**
     * The trailing dot lets names such as CLICK_WIDGET be appended directly.
     */
    private static final String BASE = WeatherClientService.ACTION_WIDGET_BASE + ".";
    private WidgetHost host;

    @Before
    public void startApi() throws Exception {
        host = new WidgetHost();
        // A fresh temp file per test; deleteOnExit removes it when the JVM ends, not after the
        // test.
        Path data = Files.createTempFile("weather", ".csv");
        data.toFile().deleteOnExit();
        Files.write(data, Arrays.asList("Beijing,3,Sunny", "Shanghai,9,Cloudy"));
        // Started before every test, even those that never load from it, and stopped in @After.
        host.startApi(data);
    }

    @After
    public void stopApi() {
        host.stopApi();
    }

    private WeatherRemoteService installWeatherApp() throws Exception {
        return host.installWeatherApp(new WeatherConfig("Shanghai"), 1, new WeatherSetModel("Shanghai", 12, "Rain"));
    }

    private WeatherRemoteService startWithWeatherApp() throws Exception {
        installWeatherApp();
        host.startClient();
        // Waits for the first update, the provider's reading sent in answer to requestData, so
        // each caller starts from a settled state.
        host.awaitUpdates(1);
        return host.provider;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void disconnectProvider() {
        // Calls the first recorded connection's onServiceDisconnected directly, as Android does
        // when the provider's process dies, then idles so any posted reactions run.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(WidgetHost.PROVIDER);
        idle();
    }

    private List<String> callsSinceStart() {
        // Skips the three start-up calls join, register and requestData, so it is only valid after
        // a start with the weather app installed.
        return host.provider.calls.subList(3, host.provider.calls.size());
    }

    @Test
    public void startJoinsRegistersAndBroadcastsTheProviderWeather() throws Exception {
        WeatherRemoteService provider = startWithWeatherApp();
        // join must come before register, because the provider keeps listeners only for joined
        // tokens; requestData comes last.
        assertEquals(Arrays.asList("join", "register", "requestData"), provider.calls);
        // The listener must be held under App's clientToken, so the same Binder served for join
        // and register.
        assertTrue(provider.isListening(host.app.getClientToken()));
        assertEquals("Shanghai 12 Rain", host.updates().get(0).toString());
        // The provider's config and minimum version are expected to be copied into App during
        // start.
        assertEquals("Shanghai", host.app.getWeatherConfig().getCity());
        assertEquals(1, host.app.getSupportMiniVersion());
    }

    @Test
    public void requestWithoutWeatherAppLoadsFromTheApi() throws Exception {
        // No weather app, so PROVIDER cannot be bound and the request must go to the HTTP API.
        host.startClient();
        host.deliver(ACTION_REQUEST_WEATHER_DATA);
        // No city is set yet, so the API answers with its first line, Beijing.
        assertEquals("Beijing 3 Sunny", host.awaitUpdates(1).get(0).toString());
        // The first StatsReporter log line must contain this event text.
        assertTrue(ShadowLog.getLogsForTag("StatsReporter").get(0).msg.contains("独立数据"));
        // With a city in App, WeatherLoader adds ?city=Shanghai and the API answers that line as
        // the second broadcast overall.
        host.app.setWeatherConfig(new WeatherConfig("Shanghai"));
        host.deliver(ACTION_REQUEST_WEATHER_DATA);
        assertEquals("Shanghai 9 Cloudy", host.awaitUpdates(2).get(1).toString());
    }

    @Test
    public void failedLoadsBroadcastNothingAndTheServiceRunsOn() throws Exception {
        WeatherClientService service = host.startClient();
        // Atlantis is not in the data file, so the API answers 404, getInputStream throws and no
        // update is sent.
        host.app.setWeatherConfig(new WeatherConfig("Atlantis"));
        host.deliver(ACTION_REQUEST_WEATHER_DATA);
        // This wait runs to its 2 s deadline, since no update ever comes.
        assertEquals(0, host.awaitUpdates(1).size());
        // The second failure is a refused connection with the server stopped, while the null
        // config takes WeatherLoader's no-city path.
        host.stopApi();
        host.app.setWeatherConfig(null);
        host.deliver(ACTION_REQUEST_WEATHER_DATA);
        assertEquals(0, host.awaitUpdates(1).size());
        // Neither failure may stop the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startPutsTheServiceInTheForeground() throws Exception {
        WeatherClientService service = host.startClient();
        // One pass is enough to run the ForegroundService start that the client made.
        host.awaitUpdates(0);
        // 2 is ForegroundService's notification id, which it put onto the client.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void bindRemoteServiceBindsOnlyWithNetworkAndASupportedVersion() throws Exception {
        startWithWeatherApp();
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtils.isAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        disconnectProvider();
        // The first bind attempt comes with no network, and nothing may bind.
        host.deliver(ACTION_BIND_REMOTE_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the provider now demands version 2, and again nothing may bind;
        // only 1 is allowed below.
        host.app.setSupportMiniVersion(2);
        host.deliver(ACTION_BIND_REMOTE_SERVICE);
        idle();
        // The leave from the disconnect is the only call, which shows neither attempt joined.
        assertEquals(Arrays.asList("leave"), callsSinceStart());
        host.app.setSupportMiniVersion(1);
        host.deliver(ACTION_BIND_REMOTE_SERVICE);
        // With version 1 the bind goes ahead, repeating join, register and requestData and
        // bringing a second update.
        assertEquals(2, host.awaitUpdates(2).size());
        assertEquals(Arrays.asList("leave", "join", "register", "requestData"), callsSinceStart());
    }

    @Test
    public void disconnectLeavesAndBindsAgain() throws Exception {
        startWithWeatherApp();
        // A disconnect must leave with the old token and rebind at once, so the provider sends a
        // second update.
        disconnectProvider();
        assertEquals(Arrays.asList("leave", "join", "register", "requestData"), callsSinceStart());
        assertEquals(2, host.awaitUpdates(2).size());
    }

    @Test
    public void clickWidgetOpensTheWeatherAppOrItsMarketPage() throws Exception {
        host.startClient();
        // Without the weather app, the click must open the app's market page through ACTION_VIEW.
        host.deliver(BASE + "CLICK_WIDGET");
        Intent market = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id=" + WidgetHost.WEATHER_APP));
        // After install, the same click must launch the app's own activity.
        installWeatherApp();
        host.deliver(BASE + "CLICK_WIDGET");
        Intent launch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WidgetHost.WEATHER_APP, launch.getComponent().getPackageName());
        // Masking to these three flags keeps extra flags on the intent from failing the check.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, launch.getFlags() & flags);
    }

    @Test
    public void clickSettingOpensTheWeatherAppSettingsOnlyWhenInstalled() throws Exception {
        host.startClient();
        host.deliver(BASE + "CLICK_SETTING");
        // Nothing may start while the weather app is absent.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        installWeatherApp();
        host.deliver(BASE + "CLICK_SETTING");
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickSkinOpensHomeScreenActivity() {
        host.startClient();
        host.deliver(BASE + "CLICK_SKIN");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // resolveActivity shows the intent reaches HomeScreenActivity, whether it names the class
        // or only an action.
        assertEquals("com.brinedor.weather.widget.activity.HomeScreenActivity",
                host.app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void screenOnAsksForWeatherData() {
        host.startClient();
        // Start-up services are cleared, so only the receiver's start can be seen.
        shadowOf(host.app).clearStartedServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off must start nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen-on must lead through ScreenListenerReceiver to a service start with the request
        // action.
        assertEquals(ACTION_REQUEST_WEATHER_DATA, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void providerPushesDataAndErrors() throws Exception {
        WeatherRemoteService provider = startWithWeatherApp();
        // A pushed reading reaches the client's listener and becomes the second broadcast.
        provider.pushWeather(new WeatherSetModel("Shanghai", 14, "Fog"));
        idle();
        assertEquals("Shanghai 14 Fog", host.updates().get(1).toString());
        // A null push makes the provider report error code 1 instead, and the count stays at 2.
        provider.pushWeather(null);
        idle();
        assertEquals(2, host.updates().size());
    }

    @Test
    public void configChangeKindZeroRebroadcastsTheCacheOrRequests() throws Exception {
        // The provider starts with no reading, so the start-up requestData gets an error and no
        // update follows.
        WeatherRemoteService provider = host.installWeatherApp(new WeatherConfig("Shanghai"), 1, null);
        host.startClient();
        host.awaitUpdates(0);
        // Kind 0 with nothing cached: the client must store the new city and ask the provider
        // exactly once.
        provider.pushConfig(new WeatherConfig("Beijing"), 0);
        idle();
        assertEquals("Beijing", host.app.getWeatherConfig().getCity());
        assertEquals(Arrays.asList("requestData"), callsSinceStart());
        provider.pushWeather(new WeatherSetModel("Beijing", 5, "Snow"));
        // Kind 0 after a reading was pushed must make no new request; the two updates are the
        // pushed reading and its rebroadcast.
        provider.pushConfig(new WeatherConfig("Beijing"), 0);
        idle();
        assertEquals(Arrays.asList("requestData"), callsSinceStart());
        assertEquals(2, host.updates().size());
    }

    @Test
    public void configChangeKindTwoRequestsAndLoadsOnItsOwn() throws Exception {
        WeatherRemoteService provider = startWithWeatherApp();
        // Kind 2 must make one requestData, answered with the provider's Shanghai 12 Rain, and
        // also an HTTP load that answers Beijing 3 Sunny, in that order after the start update.
        provider.pushConfig(new WeatherConfig("Beijing"), 2);
        List<WeatherSetModel> updates = host.awaitUpdates(3);
        assertEquals(Arrays.asList("requestData"), callsSinceStart());
        assertEquals("Shanghai 12 Rain", updates.get(1).toString());
        assertEquals("Beijing 3 Sunny", updates.get(2).toString());
    }

    @Test
    public void destroyUnregistersLeavesAndUnbinds() throws Exception {
        WeatherRemoteService provider = startWithWeatherApp();
        // destroy runs onDestroy, where unregister must come before leave, followed by unbinding
        // and the removal of the screen receiver.
        host.client.destroy();
        assertEquals(Arrays.asList("unregister", "leave"), callsSinceStart());
        assertFalse(provider.isListening(host.app.getClientToken()));
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }

    @Test
    public void nullIntentStartsTheServiceAgain() {
        host.startClient();
        shadowOf(host.app).clearStartedServices();
        // A null intent, as Android passes when it restarts a sticky service, must make the
        // service start itself again.
        host.client.get().onStartCommand(null, 0, 1);
        assertEquals(WeatherClientService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshAndAlarmAreBroadcastAgain() {
        host.startClient();
        // Each action must come back as the latest broadcast, under the same action string.
        for (String action : Arrays.asList(BASE + "CLICK_REFRESH", BASE + "receiver.action.widget.PERIODIC_ALARM")) {
            host.deliver(action);
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            assertEquals(action, broadcasts.get(broadcasts.size() - 1).getAction());
        }
    }
}
