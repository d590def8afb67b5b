/*
 * Application subclass that holds process-wide shared state. onCreate stores the instance in a
 * static field, and getInstance returns it to WeatherLoader, NetworkUtils and AppUtils; before
 * onCreate it returns null. It also keeps the current WeatherConfig and the minimum version
 * number, both set from outside, plus one fixed Binder token.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherConfig;

import rx.Observable;

public class App extends Application {
    private static App instance;
    /**
     * One Binder for the life of the process; the tests check the provider's listener registration
     * under this token.
     */
    private final IBinder clientToken = new Binder();
    private WeatherConfig weatherConfig;
    /**
     * Stays 0 until it is set; AppUtils compares it with this package's versionCode.
     */
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    /**
     * Turns a failed load into a null result, which the subscribers ignore.
     */
    public <T> Observable.Transformer<T, T> getTransformer() {
        // onErrorReturn logs the error, emits null and then completes, so downstream gets a null
        // item and never onError.
        return observable -> observable.onErrorReturn(error -> {
            Log.e("App", "load failed", error);
            return null;
        });
    }
}
