/*
 * Plays the part of a Unity script and prints what it sees: builds the activity, calls StartClass
 * on UnityPlayer.currentActivity, answers any permission request from the allow property, then
 * feeds each fix from the fixes property to the GPS provider and prints getLocation and getSpeed
 * after each. The answer is delivered before any fix is fed, so the listeners are already in place
 * when fixes arrive.
 */
package com.altalio.speedcamunitedarabemirates;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the part of Unity's scripts, with Robolectric as the Android host and its location manager
 * as the GPS device. Surefire does not run it by default; start it with
 * mvn -q test -Dtest=UnityHostExample -Dfixes="LAT,LON,ALT,SPEED;LAT,LON,ALT,SPEED" [-Dallow=false]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        ActivityController<GPSTest> controller = Robolectric.buildActivity(GPSTest.class).setup();
        // The activity is read from the static field, as a script would; this depends on onCreate
        // having set it to the GPSTest instance.
        GPSTest gps = (GPSTest) UnityPlayer.currentActivity;
        System.out.println("StartClass: " + gps.StartClass());

        ShadowActivity activity = shadowOf(gps);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Null when StartClass started no permission request.
        if (request == null) {
            System.out.println("Requested permission: none");
        } else {
            String permission = request.requestedPermissions[0];
            System.out.println("Requested permission: " + permission + " (request code " + request.requestCode + ")");
            // The user answers the dialog; Android hands the answer back as the result of its activity.
            boolean allow = !"false".equals(System.getProperty("allow"));
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{
                            allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            // RESULT_OK is sent even for a deny, because the denial travels in the results array.
            activity.receiveResult(activity.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, answer);
            System.out.println("User answered: " + (allow ? "Allow" : "Deny"));
        }

        LocationManager locationManager = (LocationManager) gps.getSystemService(Context.LOCATION_SERVICE);
        String fixes = System.getProperty("fixes", "");
        if (fixes.trim().isEmpty()) {
            // An empty fixes property still prints the starting state once; "".split(";") gives
            // one empty entry, which the loop skips.
            print();
        }
        for (String fix : fixes.split(";")) {
            if (fix.trim().isEmpty()) {
                continue;
            }
            // Each fix is LAT,LON,ALT,SPEED, e.g. "25.2,55.27,5,13.9"; fewer than four fields or a
            // bad number throws and fails the run.
            String[] value = fix.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(value[0].trim()));
            location.setLongitude(Double.parseDouble(value[1].trim()));
            location.setAltitude(Double.parseDouble(value[2].trim()));
            location.setSpeed(Float.parseFloat(value[3].trim()));
            // The wall clock is used here, so TimeStamp differs on every run.
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }

        // Only the latest toast is printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Pausing and stopping removes the location listeners.
        controller.pause().stop();
    }

    private static void print() {
        // This prints zeros and "Unknown" before any fix or without permission.
        GPSTest.GPSLocation location = GPSTest.getLocation();
        System.out.println("Location: Latitude " + location.Latitude + ", Longitude " + location.Longitude
                + ", Altitude " + location.Altitude + ", TimeStamp " + location.TimeStamp
                + "; Speed " + GPSTest.getSpeed());
    }
}
