/*
 * Tracks the device position through a Google-services or platform location listener, filters each
 * fix, and hands accepted fixes to the taximeter data, an osmdroid map consumer and the server.
 * Two timers drive the work. The send timer reconnects when no listener exists and calls
 * sendLocationInServer, which sends only when checkNeedSend allows it. The 30-second watchdog
 * resets A-GPS when due and checks the wasNewLocation flag set by onLocationChanged; if no fix
 * arrived, it clears the stored locations and arms the lost-location handler. Two static subjects
 * publish whether usable coordinates exist and when sending has first started.
 */
package ru.zenrenix.www.Location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.LocationProvider;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

public class GPSLocationManager implements ChangeLocationListener, IMyLocationProvider {

    /**
     * Threshold on Utils.segmentLength between the current and last sent points; once exceeded, a
     * send is due before the 10 s interval ends.
     */
    private final static double MAX_SEND_RANGE = 0.02;
    /**
     * Fixes whose reported accuracy is above 1000 are dropped in onLocationChanged.
     */
    private final static int RANGE_ACCURACY = 1000;
    /**
     * A bearing change counts only if it is strictly between 20 and 340 degrees, so a change near
     * the wrap-around is ignored: 350 versus 5 gives a difference of 345, which is not below 340,
     * so no send is forced.
     */
    private final static int MIN_ANGLE = 20;
    private final static int MAX_ANGLE = 340;
    private final static int LOSE_LOCATION_TIME = 30 * 1000;
    private final static int SEND_GPS_TIME = 15 * 1000;
    private final static int MAX_SEND_GPS_TIME = 10 * 1000;
    private final static int MIN_SEND_GPS_TIME = 1000;
    /**
     * If the server clock has moved more than 3,360,000 ms since the last send, checkNeedSend
     * zeroes sendTime and skips that tick; the next tick then sends at once.
     */
    private final static int MAX_COORDS_DIFF = 3360000;

    private int usedSatellitesCount = 0;
    private long sendTime;

    private final Context context;
    private final TaximeterData taximeterData;
    private CommonLocationListener locationListener;
    private UpdateValueListener gpsConnectListener;
    private long lastResetTime;
    /**
     * Set by onLocationChanged for each accepted fix and cleared by the watchdog on each tick, so
     * it means "a fix arrived during the last watchdog period".
     */
    private boolean wasNewLocation = false;
    private boolean lastGpsOnline = true;
    /**
     * Core.observeGPSConnect(true) is raised after a send only if this flag is set, so a recovery
     * is reported only after a loss was reported.
     */
    private boolean wasGpsLostedNotification = false;
    private boolean needSoundNewLocation = false;

    private IMyLocationConsumer iMyLocationConsumer;
    private Location lastLocation, lastSendLocation;
    private Location lastTaximeterLocation;

    /**
     * Being a BehaviorSubject, it replays the latest value to late subscribers; it emits true
     * once, on the first send, and only when finishing a shift without coordinates is enabled.
     */
    public static BehaviorSubject<Boolean> gpsCoordsSendSubject = BehaviorSubject.create();
    public static PublishSubject<Boolean> hasGPSCoordsSubject = PublishSubject.create();


    public static Observable<Boolean> observeHasGPSCoords(){
        return hasGPSCoordsSubject.hide();
    }

    /**
     * Message 0 is posted with a 30 s delay and removed by the watchdog when a fix arrives, so
     * this runs only after a full delay with no new fix.
     */
    private final Handler loseLocationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (lastGpsOnline) {
                Core.observeGPSConnect(false);
                wasGpsLostedNotification = true;
            }
            needSoundNewLocation = true;
            lastGpsOnline = false;
            SoundWrapper.getInstance().playEvent(SoundEvents.LoseLocation);
            if (gpsConnectListener != null) {
                gpsConnectListener.update(false);
            }
        }
    };

    private boolean isStartSendedCoords = false;

    private final EverySecTimer sendTimer = new EverySecTimer(MIN_SEND_GPS_TIME) {
        @Override
        public void onTick() {
            // Without both location permissions nothing is started or sent; the tick is simply
            // skipped.
            if (Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                return;
            }

            // The listener stays null when connect returned early for lack of permission, so each
            // tick retries once permission is granted.
            if (locationListener == null){
                connect();
            }

            sendLocationInServer();
        }
    };

    private final EverySecTimer locationManagerTimer = new EverySecTimer(LOSE_LOCATION_TIME) {
        @Override
        public void onTick() {
            if (Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                return;
            }

            if (isNeedResetAGPS()){
                resetAGPS();
            }
            if (wasNewLocation) {
                wasNewLocation = false;
                if (loseLocationHandler.hasMessages(0)) {
                    loseLocationHandler.removeMessages(0);
                }
                if (needSoundNewLocation) {
                    needSoundNewLocation = false;
                    playNewLocation();
                    if (gpsConnectListener != null) {
                        gpsConnectListener.update(true);
                        lastGpsOnline = true;
                    }
                }
            }else {
                if (taximeterData != null) {
                    taximeterData.updateLocation(lastLocation, null);
                }
                if (lastLocation != null) {
                    loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIME);
                }
                lastLocation = null;
                lastTaximeterLocation = null;
            }
        }
    };

    public GPSLocationManager(Context context, TaximeterData taximeterData) {
        this.context = context;
        this.taximeterData = taximeterData;
        lastResetTime = 0;
        sendTimer.start();
        locationManagerTimer.start();
        // When location preferences change, the listener is rebuilt so the Google/standard choice
        // takes effect.
        Preferences.setLocationPrefWasChangedHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                connect();
            }
        });
        connect();
    }

    /**
     * A new listener gets the current state at once, and if the fix is weak (network-only or fewer
     * than three satellites), the lost-location message is armed too.
     */
    public void setGPSConnectListener(UpdateValueListener gpsConnectListener) {
        this.gpsConnectListener = gpsConnectListener;
        if (gpsConnectListener != null) {
            if (!isGPSConnect()) {
                loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIME);
            }
            gpsConnectListener.update(isGpsOnline());
        }

    }

    public float getLat(){
        // Returns 0 when no fix is held; isExistLocation treats 0 coordinates as "no location".
        return lastLocation == null ? 0 : (float)lastLocation.getLatitude();
    }

    public float getLon(){
        return lastLocation == null ? 0 : (float)lastLocation.getLongitude();
    }

    public GeoPoint getGeoPoint(){
        return lastLocation == null ? new GeoPoint(0, 0) : new GeoPoint(lastLocation);
    }

    public boolean isGpsOnline(){
        return locationListener != null && locationListener.isGPSProviderEnabled();
    }

    private boolean isExistLocation(Location location){
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    /**
     * The reported provider depends on the listener type: a standard listener with a network fix
     * gives standardNetwork, otherwise standardGPS; a Google listener needs at least three
     * satellites for googleApiGPS.
     */
    private LocationProvider getProvider(){
        if(locationListener instanceof StandartLocationService && isNetworkProvider(lastLocation)){
            return LocationProvider.standardNetwork;                                                    // GPS (стандартная библиотека), Network
        }else if (locationListener instanceof StandartLocationService){
            return LocationProvider.standardGPS;
        }else if(usedSatellitesCount >= 3) {
            return LocationProvider.googleApiGPS;                                                       // Google API с тремя и более спутниками
        }else {
            return LocationProvider.googleApiUnknown;                                                   // Google API с менее трех спутников
        }
    }

    /**
     * True exactly when getProvider would return standardGPS or googleApiGPS.
     */
    private boolean isGPSConnect(){
        return !(locationListener instanceof StandartLocationService && isNetworkProvider(lastLocation))
                && !(!(locationListener instanceof StandartLocationService) && usedSatellitesCount < 3);
    }

    /**
     * While an order exists, a network fix is usable only if the server allows A-GPS in the
     * taximeter; without an order any non-null fix passes.
     */
    private boolean checkProvider(Location location){
        return location != null
                && (!taximeterData.isExistOrder() || isCanUseLocationInOrder(location));
    }

    private boolean isCanUseLocationInOrder(Location location){
       return !isNetworkProvider(location) || (isNetworkProvider(location) && ServerSettings.isUseAGPSInTaximeter());
    }

    private boolean isNetworkProvider(Location location){
        return location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }

    private boolean isOldServer(){
        return !ServerSettings.isNewCoords();
    }

    /**
     * With a delay of 5, the first call only records the time and returns false; later calls
     * return true once 5 whole minutes (ms / 60000, truncated) have passed, then restart the
     * count. A delay of 0 or less clears the record.
     */
    private boolean isNeedResetAGPS(){
        if (Preferences.getDelayResetAGPS() > 0) {
            if (lastResetTime == 0) {
                lastResetTime = Core.getServerCurrentTimeMillis();
                return false;
            } else {
                boolean need = (Core.getServerCurrentTimeMillis() - lastResetTime) / 60000 >= Preferences.getDelayResetAGPS();
                if (need) {
                    lastResetTime = Core.getServerCurrentTimeMillis();
                }
                return need;
            }
        }else {
            lastResetTime = 0;
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location, boolean newLocation) {
        // The map consumer sees every callback, including repeated and filtered fixes, before any
        // filtering.
        if (iMyLocationConsumer != null){
            iMyLocationConsumer.onLocationChanged(location, this);
        }

        if (!newLocation) return;

        if (isNetworkProvider(location) && !ServerSettings.isUseAGPS()){
            return;
        }

        if (location != null && location.getAccuracy() > RANGE_ACCURACY){
            return;
        }

        // A network fix is ignored while the satellite count suggests a real GPS fix is available.
        if (isNetworkProvider(location) && usedSatellitesCount >= 3){
            return;
        }

        wasNewLocation = true;
        // The taximeter receives the previous and the new fix as a pair, so lastTaximeterLocation
        // must be updated right after the call.
        if (taximeterData != null && isCanUseLocationInOrder(location)) {
            taximeterData.updateLocation(lastTaximeterLocation, location);
            lastTaximeterLocation = location;
        }else if(taximeterData != null && location == null){
            taximeterData.updateLocation(lastTaximeterLocation, null);
            lastTaximeterLocation = null;
        }

        // The "new location" sound plays on the first fix after none was held, such as after the
        // watchdog cleared lastLocation.
        if (lastLocation == null && location != null) {
            playNewLocation();
        }
        lastLocation = location;
    }

    @Override
    public void onChangedSatellitesCount(int count) {
        usedSatellitesCount = count;
        taximeterData.setSatellitesCount(count);
    }

    @Override
    public void onConnectionFailed(boolean errorFromGoogleService) {
        // A Google-services error only sets a flag; other failures fall back to the standard
        // listener.
        if (errorFromGoogleService){
            Core.needUpdateGoogleService = true;
        }else {
            connectAfterFailed();
        }
    }

    public boolean startLocationProvider(IMyLocationConsumer iMyLocationConsumer) {
        this.iMyLocationConsumer = iMyLocationConsumer;
        return true;
    }

    public void stopLocationProvider() {
        this.iMyLocationConsumer = null;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    private void playNewLocation(){
        SoundWrapper.getInstance().playEvent(SoundEvents.NewLocation);
    }

    public void connect() {
        if (Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            return;
        }

        // The previous listener is destroyed first, so only one listener delivers callbacks.
        disconnect();
        locationListener = Preferences.isUseGoogleService()
                ? new MyGoogleApiService(context, this)
                : new StandartLocationService(context, this);
        locationListener.connect(context);
    }

    private void connectAfterFailed(){
        disconnect();
        locationListener = new StandartLocationService(context, this);
        locationListener.connect(context);
        if (!sendTimer.isLaunched()) {
            sendTimer.start();
        }
    }

    private void disconnect() {
        if (locationListener != null) {
            locationListener.destroy();
            locationListener = null;
        }
    }

    private void sendLocationInServer() {
        if (!checkNeedSend()) return;

        if (!isStartSendedCoords && ServerSettings.getUseFinishShiftWithoutCoords()){
            isStartSendedCoords = true;
            gpsCoordsSendSubject.onNext(true);
        }

        // A bearing of -1 tells the server there is no valid bearing; valid values are rounded to
        // whole degrees.
        float bearing = lastLocation.hasBearing() ? lastLocation.getBearing() : -1;
        if (bearing < 0 || bearing > 360)
            bearing = -1;
        else
            bearing = Math.round(bearing);

        // A speed outside 0..343 is sent as 0; Location speed is in m/s, and the factor 3.6 below
        // converts it to km/h, so 10 m/s is sent as 36.
        float speed = lastLocation.hasSpeed() ? lastLocation.getSpeed() : 0;
        if (speed < 0 || speed > 343)
            speed = 0;
        else
            speed = Math.round(speed);

        Network.getInstance().sendGPS((float)lastLocation.getLongitude(), (float)lastLocation.getLatitude(), (float)(speed*3.6), bearing, getProvider().constantValue);

        // sendTime is set only here, so a nonzero sendTime in checkNeedSend implies that
        // lastSendLocation is non-null.
        lastSendLocation = lastLocation;
        sendTime = Core.getServerCurrentTimeMillis();

        if (gpsConnectListener != null){
            // During an order, the reported state also reflects whether a network fix is allowed
            // there.
            gpsConnectListener.update((lastLocation != null && taximeterData.isExistOrder()) ? isCanUseLocationInOrder(lastLocation) : (lastLocation != null));
            if(!lastGpsOnline && wasGpsLostedNotification) {
                Core.observeGPSConnect(true);
            }
        }
        lastGpsOnline = true;
    }

    private boolean checkNeedSend(){

        // The subject is fed on every check, before the send filters, so subscribers learn about
        // missing coordinates even when nothing is sent.
        if(ServerSettings.getUseFinishShiftWithoutCoords()) {
            if (isExistLocation(lastLocation)) {
                hasGPSCoordsSubject.onNext(true);
            } else {
                hasGPSCoordsSubject.onNext(false);
            }
        }

        if (!isExistLocation(lastLocation) || !checkProvider(lastLocation)) {
            return false;
        }

        long nowTime = Core.getServerCurrentTimeMillis();
        if (sendTime > 0 && Math.abs(nowTime - sendTime) > MAX_COORDS_DIFF){
            sendTime = 0;
            return false;
        }

        // An old server or a lost server connection falls back to a plain 15 s interval with no
        // bearing or distance triggers.
        if (isOldServer() || !Network.getInstance().isConnectionServer()){                     // старый сервер или нет соединения с сервером
            return nowTime - this.sendTime > SEND_GPS_TIME;                                     // отсылать координаты раз в 15 с
        }

        // With sendTime 0 (the first send, or after a clock jump), this test always passes, so the
        // bearing and distance checks below never see a null lastSendLocation.
        if (nowTime - this.sendTime > MAX_SEND_GPS_TIME) {                                      // отсылать координаты раз в 10 с
            return true;
        }

        // A bearing of 0 is treated as unknown on either side and never forces a send.
        if (lastLocation.getBearing() != 0 && lastSendLocation.getBearing() != 0 &&
                (Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing()) > MIN_ANGLE)
                && (Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing())) < MAX_ANGLE) {
            return true;
        }

        return Utils.segmentLength(lastLocation.getLongitude(), lastLocation.getLatitude(), lastSendLocation.getLongitude(), lastSendLocation.getLatitude())
                > MAX_SEND_RANGE;
    }

    private void resetAGPS(){
        // Clears the GPS assistance data through the platform LocationManager held by the
        // listener; nothing happens when the listener has no manager.
        if (locationListener != null && locationListener.locationManager != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("all", true);
            locationListener.locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", extras);
        }
    }

}
