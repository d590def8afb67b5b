/*
 * Immutable, parcelable weather reading of a city, a temperature and a text. toString joins the
 * three with single spaces, and the tests compare against that form, e.g. ("Shanghai", 12, "Rain")
 * prints "Shanghai 12 Rain".
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather the widget shows: city, temperature and weather text.
 */
public class WeatherSetModel implements Parcelable {
    private final String city;
    private final int temperature;
    private final String weather;

    public WeatherSetModel(String city, int temperature, String weather) {
        this.city = city;
        this.temperature = temperature;
        this.weather = weather;
    }

    @Override
    public String toString() {
        return city + " " + temperature + " " + weather;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order string, int, string must match the reads in CREATOR; Java evaluates
        // constructor arguments left to right, so those reads run in the same order.
        dest.writeString(city);
        dest.writeInt(temperature);
        dest.writeString(weather);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
