package com.altalio.speedcamunitedarabemirates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/* Extiende UnityPlayerActivity. */
public class GPSTest extends UnityPlayerActivity {
    private static final String TAG = "GPS_Unity";
    /**
     * These fields are static so Unity can reach them through the static methods without holding
     * an instance of the activity.
     */
    public static Context mContext;
    public static boolean finishedRequestPermission = false;
    public static android.location.Location currentLocation;
    public static android.location.LocationManager myLocationManager;

    static android.location.LocationListener gpsLocationListener;
    static android.location.LocationListener networkLocationListener;

    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1; // Permiso Requerido para iniciar tracking.
    private static final int PERMISSION_REQUEST_LOCATION_REMOVE_LISTENERS = 2; // Permiso Requerido para Eliminar Listeners cuando la App está minimizada.
    private static final int PERMISSION_REQUEST_LOCATION_RESTART_LISTENERS = 3; // Permiso Requerido para Reinicar Listeners cuando la App está abierta.

    /**
     * 0 means no request is pending; 1 means a request has been sent.
     */
    static private int REQUESTING_PERMISSION = 0;

    /* Definicion de información que se enviará a Unity - CLASE PRINCIPAL */
    public static class GPSLocation{
        public double Altitude;
        public double Latitude;
        public double Longitude;
        public double TimeStamp;
    }

    /** Metodo estatico que obtiene el GPS Speed limpio **/
    public static String getSpeed() {
        if(GPSTest.currentLocation!=null){
            float speed = GPSTest.currentLocation.getSpeed();
            // Location.getSpeed() is in metres per second, and it is 0.0 when the fix has no
            // speed. For example, 13.9 m/s becomes the string "13.9", which is about 50 km/h.
            return speed+"";

        }else{
            return "Unknown";
        }
    }

    /*Metodo que instancia GPS */
    public String StartClass(){
        Log.d(TAG,"Entrando a StartClass");
        //Valida si la versión de android es Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Valida Permisos de Location.
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), GPSTest.this)) {
                // Inicia Listeners Principales
                StartGPSTracking();
            }
            else {
                // Si los permisos no estan concedidos, los solicita
                Log.d(TAG,"Solicitando Request Permission desde onCreate de la Clase");
                // The request is answered asynchronously. Tracking starts later in
                // onRequestPermissionsResult, and StartClass still returns "OK" at once.
                askForPermission(PERMISSION_REQUEST_CODE_LOCATION);

                //Nota: El codigo continúa luego de que el usuario de click en el DialogBox que se genero,
                //es RequestPermissionsResult() el cual configurara los listeners para el GPS
            }
        }
        else {
            // Si la version no es Marshmallow
            StartGPSTracking();
        }

        return "OK";
    }

    /* CLASE PRINCIPAL obtienen data de ubicacion y las asigna a la definicion de GPSLocation() para leerlo desde Unity*/
    public static GPSLocation getLocation(){

        // When there is no fix yet, or the permission is missing, every field stays 0.0. Callers
        // cannot tell that apart from a real reading at latitude 0, longitude 0.
        GPSLocation tmpLocation = new GPSLocation();

        //Valida si la versión de android es Marshmallow
        if( currentLocation!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // On API 23 and above the permission is checked again on each read, because the user
            // can revoke it while the app runs. Without it, the fields stay at 0.0.
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity)) {

                tmpLocation.Latitude = currentLocation.getLatitude();
                tmpLocation.Longitude = currentLocation.getLongitude();
                tmpLocation.Altitude = currentLocation.getAltitude();
                // getTime() gives milliseconds since the epoch as a long. It is stored here as a
                // double.
                tmpLocation.TimeStamp = currentLocation.getTime();

            }
        }
        else if( currentLocation!=null){

            tmpLocation.Latitude = currentLocation.getLatitude();
            tmpLocation.Longitude = currentLocation.getLongitude();
            tmpLocation.Altitude = currentLocation.getAltitude();
            tmpLocation.TimeStamp = currentLocation.getTime();

        }

        return tmpLocation;

    }

    /*  Metodo salta el UnityPlayerActivity */
    @Override
    protected void onCreate(Bundle myBundle) {
        super.onCreate(myBundle);
        // Stored after super.onCreate so the static context points to the running activity.
        GPSTest.mContext = this;
    }

    /*  Metodo salta el UnityPlayerActivity */
    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        //Valida si la versión de android es Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Valida Permisos de Location.
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), GPSTest.this)) {
                // Inicia Listeners Principales
                StartGPSTracking();
            }
            else {
                // Si los permisos no estan concedidos, solo lo registra
                Log.d(TAG,"Solicitando Request Permission en onResume");
            }
        }
        else{

            // Si la version no es Marshmallow
            StartGPSTracking();
        }

    }

    /*  Metodo salta el UnityPlayerActivity */
    @Override
    protected void onPause() {
        Log.d(TAG,"onPause");
        // Listeners are removed on pause and again on stop, so updates end on either lifecycle
        // path. onResume registers them again.
        StopGPSOnUnityEvents();

        super.onPause();
    }

    /*  Metodo salta el UnityPlayerActivity */
    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        StopGPSOnUnityEvents();

        super.onStop();
    }


    /* Metodo que solicita los permisos */
    public static void requestPermission(String strPermission, int perCode, Context _c, Activity _a){

        // Desde las versiones M, los permisos deben de solicitarse desde el runtime.
        if(ActivityCompat.shouldShowRequestPermissionRationale(_a,strPermission)){

            //Si el usuario denego el permiso previamente, se muestra un mensaje en lugar del Dialogo de permisos

            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),"GPS permission allows us to access location data. Please allow in App Settings for additional functionality.",Toast.LENGTH_LONG).show();
            // No request is sent, so no result will clear the flag: the request ends here.
            REQUESTING_PERMISSION = 0;
            finishedRequestPermission = true;

        }else {

            //Permiso no Garantizado, invocamos el RequestPermissionResult()
            ActivityCompat.requestPermissions(_a, new String[]{strPermission}, perCode);

        }

    }

    /* Metodo que chequea si se tienen los permisos, retorna true o false */
    public static boolean checkPermission(String strPermission, Context _c, Activity _a){

        // Only the context is used for the check; the activity argument is not read.
        int result = ContextCompat.checkSelfPermission(_c, strPermission);

        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only codes 1 and 3 are handled here. Any other code leaves both flags unchanged.
        switch(requestCode){

            case PERMISSION_REQUEST_CODE_LOCATION:
                // An empty grantResults array means the request was cancelled. It is treated the
                // same as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    Log.d(TAG,"Permiso concendido. StartGPSTracking");

                    //Activando GPS Al permitir usuario.
                    StartGPSTracking();

                }else{
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),"Permission Denied, You cannot access location data.",Toast.LENGTH_LONG).show();
                }
                // The flag is cleared whether the permission was granted or denied, so a later
                // askForPermission can ask again. finishedRequestPermission is set in both cases
                // too.
                REQUESTING_PERMISSION = 0;
                finishedRequestPermission = true;
                break;
            case PERMISSION_REQUEST_LOCATION_RESTART_LISTENERS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.d(TAG,"Permiso concendido. startLocationListeners");

                    //Activando GPS Al permitir usuario.
                    startLocationListeners();

                }else{
                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),"Permission Denied, You cannot access location data.",Toast.LENGTH_LONG).show();
                }
                REQUESTING_PERMISSION = 0;
                finishedRequestPermission = true;
                break;

        }
    }

    /* Solicitamos Permiso de gps */
    private void askForPermission(int permissionRequested){
        // Only one permission request may be pending at a time. This flag is set to 1 here and
        // cleared in onRequestPermissionsResult, or in requestPermission when it sends no request.
        if(REQUESTING_PERMISSION==0) {
            if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity)) {
                REQUESTING_PERMISSION=1;

                Log.d(TAG, "Solicitando Permisos desde la Clase Android");
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionRequested, UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity);
            }
        }
    }

    //------------------------------------------//
    //  -- METODOS GPS LOCATION SERVICE API-- //
    //  -- ANDROID  --  //
    //----------------------------------------//

    /* Metodo que carga el location provider y los location listeners */
    private void StartGPSTracking(){

        // Inicia Services
        myLocationManager = (android.location.LocationManager) GPSTest.this.getSystemService(Context.LOCATION_SERVICE);

        //Requiere la implementacion de los location listeners para poder capturar la ubicación.
        startLocationListeners();

    }

    /* Metodo para los Listeneres de GPS */
    public static void startLocationListeners(){

        // The listener objects are made once, so registering them again replaces their requests
        // and StopGPSTracking removes every update that was asked for.
        if (gpsLocationListener == null) {
            gpsLocationListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    GPSTest.currentLocation = location;
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            networkLocationListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    GPSTest.currentLocation = location;
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };
        }


        /*
            Location manager encargado de contactar con los providers de internet y gps. se vincula
            con el network y gps provider, y activa los location listeners
        */
        myLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER,0,0,networkLocationListener);
        // Both providers write to the same currentLocation, so the last fix from either one wins.
        // A coarse network fix can replace a newer GPS fix. With minTime 0 and minDistance 0,
        // every update the provider produces is delivered.
        myLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,0,0,gpsLocationListener);

    }

    /* Metodo para remover Listeners de GPS */
    private void StopGPSTracking(){
        // Requires StartGPSTracking to have run first, so that myLocationManager and both
        // listeners are set.
        myLocationManager.removeUpdates(networkLocationListener);
        myLocationManager.removeUpdates(gpsLocationListener);
    }
    
    /* Metodo que detiene los Listeners cuando la app se pausa o se detiene */
    private void StopGPSOnUnityEvents(){
        // Solo aplica si se tienen Permisos, si no, no hace nada

        //Valida si la versión de android es Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.d(TAG,"Comprombando permisos en StopGPSOnlyUnityEvents");

            // Valida Permisos de Location.
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity)) {
                // Remueve Listeners Principales
                StopGPSTracking();
            }
        }
        else {
            // Remueve Listeners Principales
            StopGPSTracking();
        }
    }
    
}
