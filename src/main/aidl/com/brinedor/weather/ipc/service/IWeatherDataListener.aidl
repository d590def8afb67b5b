package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig weatherConfig, int what);
    void onLoadedData(int what, String msg);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel model);
    void onRequestError(int what);
}
