/*
 * Turns a screen-on broadcast into a start of WeatherClientService with the request-weather
 * action; every other action is ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Asks for fresh weather when the screen turns on.
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant's side keeps a null action from throwing.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        }
    }
}
