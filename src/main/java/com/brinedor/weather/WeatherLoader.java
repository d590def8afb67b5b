/*
 * Fetches one weather reading over HTTP as a cold Observable. On subscription it reads the API
 * address from the manifest meta-data and appends the city App holds, if there is one. It then
 * parses the JSON body into a WeatherSetModel and always disconnects afterward. Any failure
 * surfaces as onError, including a missing key, a refused connection or an error status that makes
 * getInputStream throw.
 */
package com.brinedor.weather;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import rx.Observable;

/**
 * The widget's own weather load, from the weather API named by the manifest's weather_api_url.
 */
public class WeatherLoader {

    public static Observable<WeatherSetModel> load(Context context) {
        // fromCallable defers all work, including the manifest read, until subscription, so the
        // subscriber's scheduler decides the thread, and anything thrown becomes onError.
        return Observable.fromCallable(() -> {
            String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("weather_api_url");
            // Without a city the API answers for where the caller is.
            WeatherConfig config = App.getInstance().getWeatherConfig();
            if (config != null && config.getCity() != null) {
                // URLEncoder form-encodes, so the city "New York" becomes ?city=New+York.
                url += "?city=" + URLEncoder.encode(config.getCity(), "UTF-8");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body makes next() throw NoSuchElementException.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                return new WeatherSetModel(json.getString("city"), json.getInt("temperature"), json.getString("weather"));
            } finally {
                // Runs after the stream is closed, whether parsing succeeded or threw.
                connection.disconnect();
            }
        });
    }
}
