package com.brinedor.weather.widget.activity;

import android.app.Activity;

/**
 * The screen that the widget's skin button opens.
 */
public class HomeScreenActivity extends Activity {
}
