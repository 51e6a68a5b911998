// Stand-in for play-services-location: the real fused location client needs the Google Play
// services app on the device, which the host lacks. The last location comes from the platform
// LocationManager instead: GPS, else network.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The caller must hold a location permission. The result is null when no location is known. Like
     * the real client's answer from the Play services process, it arrives later, not at once.
     */
    public Task<Location> getLastLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location last = location != null ? location
                : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        final TaskCompletionSource<Location> answer = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> answer.setResult(last));
        return answer.getTask();
    }
}
