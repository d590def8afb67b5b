/*
 * Records each client call and keeps joined tokens and their listeners in memory; requestData
 * answers only the caller's listener, while pushWeather and pushConfig store the new value and
 * notify every registered listener. Delivery sends the held weather, or onRequestError(1) while
 * none is held.
 */
package com.brinedor.weather.appwidget;

import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the main weather app's provider, another program that can't be had here. Listeners
 * register only for a joined token; calls lists what clients asked, in order.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public final List<String> calls = new ArrayList<>();
    private final Set<IBinder> clients = new HashSet<>();
    private final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private final int supportMiniVersion;
    private WeatherConfig config;
    private WeatherSetModel weather;

    public WeatherRemoteService(WeatherConfig config, int supportMiniVersion, WeatherSetModel weather) {
        this.config = config;
        this.supportMiniVersion = supportMiniVersion;
        this.weather = weather;
    }

    @Override
    public void join(IBinder token, String packageName, int flags) {
        calls.add("join");
        clients.add(token);
    }

    @Override
    public void leave(IBinder token) {
        calls.add("leave");
        clients.remove(token);
        listeners.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        calls.add("register");
        if (clients.contains(token)) {
            listeners.put(token, listener);
        }
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        calls.add("unregister");
        listeners.remove(token, listener);
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        calls.add("requestData");
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null) {
            deliver(listener);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public boolean isListening(IBinder token) {
        return listeners.containsKey(token);
    }

    public void pushWeather(WeatherSetModel weather) throws RemoteException {
        this.weather = weather;
        for (IWeatherDataListener listener : listeners.values()) {
            deliver(listener);
        }
    }

    public void pushConfig(WeatherConfig config, int kind) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, kind);
        }
    }

    private void deliver(IWeatherDataListener listener) throws RemoteException {
        if (weather == null) {
            listener.onRequestError(1);
        } else {
            listener.onLoadWeatherData(weather);
        }
    }
}
