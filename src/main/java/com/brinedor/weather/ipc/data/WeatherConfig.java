/*
 * Parcelable holder of a single city string. writeToParcel and CREATOR must stay in step, writing
 * and reading the one string in the same order. A null city is carried through, because
 * writeString and readString both accept null.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather app's settings that the widget follows: the city it shows.
 */
public class WeatherConfig implements Parcelable {
    private final String city;

    public WeatherConfig(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readString());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
