/*
 * Checks GPSTest under Robolectric by building the activity, granting permission beforehand or
 * through a simulated dialog answer, feeding fixes to the shadow location manager, then reading
 * the static currentLocation, getLocation and getSpeed. The helpers must run in order: start sets
 * controller, gps and locations for the others, answer needs a permission request still pending,
 * and fix idles the main looper so the listeners have run before any assert.
 * GPSTest.currentLocation is static and outlives each test, so it is cleared before each one.
 */
package com.altalio.speedcamunitedarabemirates;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTestTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Toast text expected after the dialog is denied or cancelled.
     */
    private static final String DENIED = "Permission Denied, You cannot access location data.";

    private ActivityController<GPSTest> controller;
    private GPSTest gps;
    private ShadowLocationManager locations;

    @Before
    public void clearLocation() {
        // Without this, a fix left over from an earlier test could satisfy assertLatitude.
        GPSTest.currentLocation = null;
    }

    /** Starts GPSTest as the Unity player does, with the permission granted before or not. */
    private void start(boolean granted) {
        // Granting before setup means the activity already holds the permission when it is created
        // and resumed.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        }
        controller = Robolectric.buildActivity(GPSTest.class).setup();
        gps = controller.get();
        locations = shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Answers the pending permission dialog as Android does, with the activity paused behind it. */
    private void answer(Boolean allow) {
        ShadowActivity activity = shadowOf(gps);
        // Pausing first mirrors the dialog covering the activity; tests that go on call
        // controller.resume() themselves.
        controller.pause();
        // A null result sent with RESULT_CANCELED stands for the dialog being dismissed without an
        // answer.
        Intent result = null;
        if (allow != null) {
            if (allow) {
                // The grant comes before the result so a permission check made while handling it
                // agrees with PERMISSION_GRANTED; a deny never revokes an earlier grant.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
            }
            result = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{FINE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{
                            allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // This consumes the pending request, so a later getNextStartedActivityForResult returns
        // null unless another request was started; with none pending it throws.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent,
                allow == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private void fix(String provider, double latitude, float speed) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Only latitude and speed vary between fixes, so the stored latitude shows which fix won.
        location.setLongitude(55.27);
        location.setAltitude(5);
        location.setSpeed(speed);
        location.setTime(1700000000000L);
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLatitude(double latitude) {
        // A delta of 0 demands an exact match; this throws if no fix has been stored.
        assertEquals(latitude, GPSTest.currentLocation.getLatitude(), 0);
    }

    private void assertTracking(boolean tracking) {
        // List equality requires exactly the one static listener per provider while tracking and
        // none otherwise.
        assertEquals(tracking ? List.of(GPSTest.networkLocationListener) : List.of(),
                locations.getLocationUpdateListeners(NETWORK_PROVIDER));
        assertEquals(tracking ? List.of(GPSTest.gpsLocationListener) : List.of(),
                locations.getLocationUpdateListeners(GPS_PROVIDER));
    }

    @Test
    public void startClassWithPermissionTracksBothProvidersLastFixWins() {
        start(true);
        // Pausing removes the listeners registered on resume, so the tracking asserted next comes
        // from StartClass itself.
        controller.pause();
        assertEquals("OK", gps.StartClass());
        assertTracking(true);
        fix(GPS_PROVIDER, 25.1, 0);
        fix(NETWORK_PROVIDER, 25.2, 0);
        // GPS gave 25.1, then network gave 25.2, so 25.2 is kept; the next GPS fix 25.3 replaces
        // it, so neither provider is preferred.
        assertLatitude(25.2);
        fix(GPS_PROVIDER, 25.3, 0);
        assertLatitude(25.3);
    }

    @Test
    public void startClassWithoutPermissionAsksOnceAndAllowStartsTracking() {
        start(false);
        assertEquals("OK", gps.StartClass());
        ShadowActivity.PermissionsRequest request = shadowOf(gps).getLastRequestedPermission();
        assertEquals(List.of(FINE), List.of(request.requestedPermissions));
        assertEquals(1, request.requestCode);
        // A second call while the dialog is pending still returns "OK".
        assertEquals("OK", gps.StartClass());
        answer(true);
        // answer consumed the first request, so null here proves the second StartClass started no
        // new one.
        assertNull(shadowOf(gps).getNextStartedActivityForResult());
        assertTracking(true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void denyOrCancelShowsToastAndResumeTracksNothing() {
        start(false);
        gps.StartClass();
        answer(false);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        controller.resume();
        gps.StartClass();
        // Cancelling also shows the denial toast, making two in all.
        answer(null);
        assertEquals(2, ShadowToast.shownToastCount());
        controller.resume();
        // Resuming without the permission must register nothing.
        assertTracking(false);
    }

    @Test
    public void userWhoDeniedBeforeGetsRationaleAndNoRequest() {
        start(false);
        shadowOf(gps.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        gps.StartClass();
        assertEquals("GPS permission allows us to access location data. Please allow in App Settings for additional functionality.",
                ShadowToast.getTextOfLatestToast());
        // With the rationale shown, no permission dialog is started at all.
        assertNull(shadowOf(gps).getLastRequestedPermission());
    }

    @Test
    public void getLocationGivesLatestFixWhilePermitted() {
        start(true);
        GPSTest.GPSLocation empty = GPSTest.getLocation();
        // Before any fix every field is zero.
        assertEquals(0.0, empty.Latitude + empty.Longitude + empty.Altitude + empty.TimeStamp, 0);
        fix(GPS_PROVIDER, 25.2, 0);
        GPSTest.GPSLocation location = GPSTest.getLocation();
        assertEquals(25.2, location.Latitude, 0);
        assertEquals(55.27, location.Longitude, 0);
        assertEquals(5.0, location.Altitude, 0);
        assertEquals(1700000000000.0, location.TimeStamp, 0);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        location = GPSTest.getLocation();
        // Once permission is revoked, zeros come back even though currentLocation still holds the
        // fix.
        assertEquals(0.0, location.Latitude + location.Longitude + location.Altitude + location.TimeStamp, 0);
    }

    @Test
    public void getSpeedGivesMetresPerSecondOrUnknown() {
        start(true);
        assertEquals("Unknown", GPSTest.getSpeed());
        fix(GPS_PROVIDER, 25.2, 13.9f);
        // Speed is given as the float's text: 13.9f gives "13.9".
        assertEquals("13.9", GPSTest.getSpeed());
    }

    @Test
    public void pauseAndStopRemoveListenersResumeRegistersThem() {
        start(true);
        gps.StartClass();
        fix(GPS_PROVIDER, 25.2, 0);
        controller.pause();
        assertTracking(false);
        fix(GPS_PROVIDER, 25.3, 0);
        // The 25.3 fix sent while paused is not recorded, so 25.2 stays.
        assertLatitude(25.2);
        controller.resume();
        assertTracking(true);
        controller.stop();
        assertTracking(false);
        fix(GPS_PROVIDER, 25.4, 0);
        // After stop, the 25.4 fix is likewise ignored.
        assertLatitude(25.2);
    }

    @Test
    public void requestCodeThreeRestartsListenersCodeTwoChangesNothing() {
        start(true);
        GPSTest.requestPermission(FINE, 3, gps, gps);
        answer(true);
        // Request code 3 with allow registers both listeners.
        assertTracking(true);
        controller.resume();
        GPSTest.requestPermission(FINE, 3, gps, gps);
        answer(false);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        // A deny under code 3 removes the listeners even though answer(false) leaves the earlier
        // grant in place.
        assertTracking(false);
        controller.resume();
        GPSTest.requestPermission(FINE, 2, gps, gps);
        answer(false);
        // Code 2 shows no new toast; the count stays at the one from the code-3 deny.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTracking(false);
    }
}
