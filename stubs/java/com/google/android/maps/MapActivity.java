// Stand-in for the Google Maps add-on's MapActivity (the map renderer and service are not rebuilt).
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
