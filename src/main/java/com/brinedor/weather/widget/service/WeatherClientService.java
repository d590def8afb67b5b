/*
 * Acts as a foreground background service that links the widget to a weather provider service in
 * another app package over AIDL, and rebroadcasts the weather data it gets to the widget. onCreate
 * goes foreground, binds the provider and registers a screen receiver. onStartCommand hands each
 * intent action to handleAction, which requests data, relays clicks or launches activities. Binder
 * callbacks come in on binder threads, so they only post messages to messageHandler, which does
 * the work on the service's looper. The providerService, isBound and cachedModel fields are shared
 * by the connection callbacks, the handler and the action code, and isConnected needs both of the
 * first two.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherLoader;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.NetworkUtils;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.utils.AppUtils;
import com.brinedor.weather.widget.utils.StatsReporter;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {

    public static final String ACTION_WIDGET_BASE = "com.weather.widget.WeatherWidgetClockForecast";
    /**
     * Action that asks for fresh data; handleAction requests it from the provider and also loads
     * it locally.
     */
    public static final String ACTION_REQUEST_WEATHER_DATA = "com.weather.widget.WeatherWidgetClockForecastservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = "com.weather.widget.WeatherWidgetClockForecastservice.BIND_REMOTE_SERVICE";
    private static final String TAG = "WeatherClientService";
    /**
     * Message codes for messageHandler; the listener puts what or error codes in arg1 and the
     * payload in obj.
     */
    private static final int MSG_DATA_LOADED = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_PAGER_LOADED = 3;
    /**
     * Used only below API 18, where the service calls startForeground itself with an empty
     * Notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;
    /**
     * Non-null from onServiceConnected until onServiceDisconnected clears it.
     */
    private IWeatherProviderService providerService;
    /**
     * Identifies this client to the provider in join, leave, requestData and listener
     * registration.
     */
    private IBinder clientToken;
    /**
     * Set true as soon as bindService is called, before any connection, so it alone does not mean
     * the provider is usable.
     */
    private boolean isBound = false;
    private boolean isForeground = false;
    /**
     * Looper.myLooper() is read when the service instance is built, which Android does on the main
     * thread, so messages are handled there.
     */
    private ServiceHandler messageHandler = new ServiceHandler(Looper.myLooper());
    /**
     * Last non-null model that was broadcast; a config change with what 0 reuses it instead of
     * asking the provider again.
     */
    private WeatherSetModel cachedModel;

    /**
     * Any exception from startService is printed and swallowed, so callers never see a failure.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent startIntent = new Intent(context, WeatherClientService.class);
            startIntent.setAction(action);
            context.startService(startIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike start, a failure here is swallowed without being logged.
     */
    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
        }
    }

    /**
     * Holds the loadWeatherData subscriptions so onDestroy can cancel them all at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Provider callbacks arrive on binder threads, so each method only posts a message or logs,
     * and state changes happen on messageHandler's looper.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {

        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig weatherConfig, int what) throws RemoteException {
            // The change kind goes in arg1 and the config in obj, which handleConfigChange reads
            // as what and weatherConfig.
            messageHandler.obtainMessage(MSG_CONFIG_CHANGED, what, 0, weatherConfig).sendToTarget();
        }

        @Override
        public void onLoadedData(int what, String msg) throws RemoteException {

        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);

        }

        @Override
        public void onLoadWeatherData(WeatherSetModel model) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            // The model travels in obj; the handler passes it to broadcastWeatherUpdate.
            messageHandler.obtainMessage(MSG_DATA_LOADED, 0, 0, model).sendToTarget();
        }

        @Override
        public void onRequestError(int what) throws RemoteException {
            Log.e(TAG, "onRequestError: " + what);
            messageHandler.obtainMessage(MSG_REQUEST_ERROR, what, 0).sendToTarget();
        }
    };

    @Override
    public void onCreate() {
        // Order matters: the service goes foreground before binding, and the screen receiver is
        // registered last.
        super.onCreate();
        clientToken = App.getInstance().getClientToken();

        // From API 18 the foreground work goes to ForegroundService; older versions call
        // startForeground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundService();

        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        }
        // Binds without checking canConnect, unlike the rebind paths elsewhere.
        bindRemoteService();

        registerScreenReceiver();
    }

    /**
     * A null model is ignored and leaves cachedModel as it was; otherwise the model is cached and
     * sent as the INTENT_KEY_DATA extra.
     */
    private void broadcastWeatherUpdate(WeatherSetModel model) {
        if (model != null) {
            cachedModel = model;
            Intent intent = new Intent();
            intent.setAction("com.weather.widget.WeatherWidgetClockForecast.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", model);
            sendBroadcast(intent);
        }
    }

    private void onPagerLoaded(WeatherPager pager) {


    }

    private void handleRequestError(int what) {

    }

    /**
     * Only what values 0 and 2 do anything; any other value is ignored.
     */
    private void handleConfigChange(WeatherConfig weatherConfig, final int what) throws RemoteException {
        switch (what) {
            case 0:
                App.getInstance().setWeatherConfig(weatherConfig);
                //保存设置
                if (cachedModel == null) {
                    // With nothing cached, the provider is asked, and the answer comes back
                    // through onLoadWeatherData.
                    providerService.requestData(clientToken);
                } else {
                    broadcastWeatherUpdate(cachedModel);
                }
                break;

            // Stores the config, then requests data if connected or rebinds if possible, and loads
            // local data in every case.
            case 2:
                App.getInstance().setWeatherConfig(weatherConfig);
                if (isConnected()) {
                    requestDataDelayed();
                } else if (canConnect()) {
                    bindRemoteService();
                }
                loadWeatherData();
                break;

        }
    }

    private BroadcastReceiver screenReceiver;

    /**
     * The null check keeps the receiver from being registered twice; screen on and off broadcasts
     * reach only receivers registered in code.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            actionFilter.addAction("android.intent.action.SCREEN_ON");
            actionFilter.addAction("android.intent.action.SCREEN_OFF");
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, actionFilter);
        }
    }

    /**
     * A null intent means the system restarted the sticky service; start(this) sends an intent
     * with no action, which handleAction ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            WeatherClientService.start(this);
            // The base implementation returns START_STICKY (or its compatibility form on very old
            // targets) whatever flags value is passed.
            return super.onStartCommand(intent, START_STICKY, startId);

        } else {
            try {
                handleAction(intent);
            } catch (RemoteException e) {

            }
            return super.onStartCommand(intent, START_STICKY, startId);
        }
    }

    /**
     * Returning null means no component can bind to this service; it runs only through
     * startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 接收来自订阅源的事件
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    broadcastWeatherUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_PAGER_LOADED:
                    onPagerLoaded((WeatherPager) msg.obj);
                    break;

            }
        }
    }

    /**
     * A null action does nothing; actions not listed in the switch are ignored.
     */
    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_REQUEST_WEATHER_DATA:
                    // Logs a stats event whose label depends on whether the weather app is
                    // available.
                    if (AppUtils.isWeatherAppAvailable(this)) {
                        StatsReporter.logEvent("请求数据", "请求源", "天气主app");
                    } else {
                        StatsReporter.logEvent("请求数据", "请求源", "独立数据");
                    }
                    // Connected means request now; otherwise bind when possible. loadWeatherData
                    // then runs anyway, so the widget can get local data without the provider.
                    if (isConnected()) {
                        requestDataDelayed();
                    } else if (canConnect()) {
                        ensureBound();
                    }
                    loadWeatherData();
                    break;

                case ACTION_BIND_REMOTE_SERVICE:
                    ensureBound();
                    break;

                // Relays the click as a broadcast with the same action, so receivers of that
                // action handle the refresh.
                case "com.weather.widget.WeatherWidgetClockForecast.CLICK_REFRESH":
                    sendBroadcast(new Intent("com.weather.widget.WeatherWidgetClockForecast.CLICK_REFRESH"));
                    break;

                case "com.weather.widget.WeatherWidgetClockForecast.CLICK_SKIN":
                    StatsReporter.logEvent("打开更换背景页面");
                    Intent homeScreenIntent = new Intent();

                    // The explicit component starts the home screen activity inside this app's own
                    // package.
                    homeScreenIntent.setAction(getPackageName());
                    homeScreenIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeScreenIntent);

                    break;

                case "com.weather.widget.WeatherWidgetClockForecast.receiver.action.widget.PERIODIC_ALARM":
                    sendBroadcast(new Intent("com.weather.widget.WeatherWidgetClockForecast.receiver.action.widget.PERIODIC_ALARM"));
                    break;

                case "com.weather.widget.WeatherWidgetClockForecast.CLICK_WIDGET":
                    // If the package has no launchable activity, getLaunchIntentForPackage returns
                    // null, and the exception from addFlags is swallowed by the catch, which also
                    // skips the rebind.
                    if (AppUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                        StatsReporter.logEvent("点击widget进入主天气app");
                        try {
                            Intent intentWeather = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            intentWeather.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentWeather);
                            if (!isConnected()) {
                                if (canConnect()) {
                                    bindRemoteService();
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        // Without the weather app, a store link with a referrer is opened instead.
                        StatsReporter.logEvent("点击widget跳到googleplay");
                        StatsReporter.logEvent("跳到googleplay");
                        AppUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherWidgetClockForecast");
                    }
                    break;


                case "com.weather.widget.WeatherWidgetClockForecast.CLICK_SETTING":
                    // Nothing happens when the weather app is missing; a failed activity start is
                    // printed and the rebind below is still tried.
                    if (AppUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                        StatsReporter.logEvent("点击设置按钮");
                        try {
                            Intent settingIntent = new Intent();
                            settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                            settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!isConnected()) {
                            if (canConnect()) {
                                bindRemoteService();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 请求天气数据，尚未连接时延迟重试
     */
    private void requestDataDelayed() {
        // Three cases: with no provider, it retries once 3000 ms later; with a provider that is
        // connected, it requests now; with a provider while isBound is false, it does nothing.
        try {
            if (providerService != null) {
                if (isConnected()) {
                    providerService.requestData(clientToken);
                }
            } else {
                // The one-off Handler uses the calling thread's looper, so this must run on a
                // looper thread such as the main thread.
                new Handler(this::handleRequestMessage).sendEmptyMessageDelayed(0, 3 * 1000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // 已连接则请求数据，否则重新绑定远程服务
    private boolean handleRequestMessage(Message msg) {
        // Called by the delayed retry: it requests if connected, otherwise it binds again. No
        // further retry is scheduled, and any exception is printed.
        try {
            if (isConnected()) {
                if (providerService != null) {
                    providerService.requestData(clientToken);
                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets Handler.handleMessage run too, which by default does nothing.
        return false;
    }

    private void loadWeatherData() {
        // Each emitted model goes to broadcastWeatherUpdate on the schedulers chosen by
        // RxSchedulers; the subscription is kept so onDestroy can cancel it.
        addSubscription(WeatherLoader.load(this)
            .compose(App.getInstance().getTransformer())
            .compose(RxSchedulers.applySchedulers())
            .subscribe(this::broadcastWeatherUpdate));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The listener is unregistered and the client leaves before unbinding, while the
            // binder is still usable. A dead provider's exception is only logged, so the unbind,
            // the receiver removal and the unsubscribe still run.
            if (providerService != null) {
                try {
                    providerService.unregisterWeatherDataListener(clientToken, dataListener);
                    providerService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // An exception from unbinding or unregistering the receiver is caught by the outer
            // catch, and the steps after it are skipped.
            unbindRemoteService();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {

        }

    }

    /**
     * Passes this instance to ForegroundService through setClientService before starting that
     * service; any exception is printed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundService() {
        try {
            ForegroundService.setClientService(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解除对远程服务的连接
     */
    private void unbindRemoteService() {
        // The flag check keeps unbindService from being called on a connection that is not
        // registered, since the framework throws for that.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    //连接到远程服务，当前天气app
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        // The action is the AIDL interface name and the class is set explicitly, so the intent
        // targets the provider service in the weather app package.
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set no matter what bindService returns; BIND_AUTO_CREATE creates the remote service if
        // it is not running.
        isBound = true;
    }

    /**
     * Binds only when not bound, with no provider, and when canConnect allows it; a bind exception
     * is printed.
     */
    public void ensureBound() {
        if (!isBound) {
            if (providerService == null) {
                if (canConnect()) {
                    try {
                        bindRemoteService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Needs both the weather app to be available and the network to be up.
     */
    private boolean canConnect() {
        return AppUtils.isWeatherAppAvailable(this) && NetworkUtils.isAvailable();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            // Config and supported minimum version are read before joining, so App holds them
            // before any data callback. A RemoteException stops the rest of the steps.
            providerService = IWeatherProviderService.Stub.asInterface(service);
            try {
                App.getInstance().setWeatherConfig(providerService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(providerService.getSupportMiniVersion());

                registerListener();
                providerService.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If the remote process has died, leave will likely throw; that is printed, the
            // provider is cleared, the binding is dropped, and a new bind follows when canConnect
            // holds.
            Log.e(TAG, "onServiceDisconnected: ");
            if (providerService != null) {
                try {
                    providerService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            providerService = null;
            unbindRemoteService();
            if (canConnect()) {
                bindRemoteService();
            }
        }
    };

    /**
     * Join must come before listener registration, because the provider identifies this client by
     * clientToken, package name and 0.
     */
    private void registerListener() throws RemoteException {
        providerService.join(clientToken, this.getPackageName(), 0);
        providerService.registerWeatherDataListener(clientToken, dataListener);
    }

    /**
     * True only when bindService has been called and onServiceConnected has set the provider; a
     * bind that is still pending gives false.
     */
    protected boolean isConnected() {
        return isBound && providerService != null;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }
}
