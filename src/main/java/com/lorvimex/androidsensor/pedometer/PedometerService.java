/*
 * Runs as an Android service that listens to the step counter and step detector sensors and stores
 * step totals derived from their readings. onStartCommand picks a sampling rate, either from the
 * intent extras or from the saved preference, and registers the listener. onSensorChanged turns
 * each cumulative counter reading into a running total and a today count, stores both as StepLog
 * rows through DatabaseHandler, and broadcasts them. The rows are keyed by fixed strings or by
 * "aup_steplog" plus the local midnight in millis. A reset flag row and two snapshot rows carry
 * the counts across a counter restart.
 */
package com.lorvimex.androidsensor.pedometer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvimex.androidplugin.utils.NotificationUtils;
import com.lorvimex.androidplugin.utils.SharedPref;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each StepLog row is looked up through getSteplogByDate with a key string, and holds a total in
 * stepCount and a daily figure in stepCountToday.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PedometerService extends Service implements SensorEventListener {

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
    private static final String DEBUG_TAG = "PedometerService";

    /**
     * Values 0 to 3 select a sensor delay from fastest to normal, and any other value falls back
     * to fastest; the value is persisted under "aup_sensortype".
     */
    private int sensorType = 0;
    /**
     * Set to 1 only when the start intent carries extra "hasboot" = 1; in that case the reset flag
     * is stored and no broadcasts are sent.
     */
    private int hasBoot = 0;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private DatabaseHandler db;

    /**
     * Null when the system restarts the sticky service; onSensorChanged then stores counts but
     * sends no broadcast.
     */
    private Intent currentIntent;
    /**
     * Starts false for each service instance, so the restart snapshot is taken at most once per
     * instance.
     */
    private boolean hasAddedExtraStep;

    public SensorManager mSensorManager;
    public Sensor mStepCounterSensor, mStepDetectorSensor;
    private NotificationUtils mNotificationUtils;
    /**
     * These defaults are overwritten in onCreate by the strings saved under the "aup_service_*"
     * keys.
     */
    private String serviceNotificationName = "AUP-PedometerService";
    private String serviceNotificationBodyText = "pedomter service running";

    private SharedPref sharedPrefManager;

    @Override
    public void onCreate()
    {
        sharedPrefManager = new SharedPref(this);
        serviceNotificationName = sharedPrefManager.getSaveString("aup_service_name");
        serviceNotificationBodyText = sharedPrefManager.getSaveString("aup_service_body_text");

        // From Android O on, the service must call startForeground with a notification (id 101
        // here) soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationUtils = new NotificationUtils(this);
            Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(serviceNotificationName, serviceNotificationBodyText);
            startForeground(101, nb.build());
        }

        // The database must exist before any listener is registered, because onSensorChanged and
        // the save helpers use db directly.
        initDatabase();
        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null for a sensor type the device lacks, so either sensor field
        // may stay null.
        if(mSensorManager != null) {
            mStepCounterSensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_STEP_COUNTER);
            mStepDetectorSensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_STEP_DETECTOR);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentIntent = intent;

        if(currentIntent != null){
            try {
                Bundle bundle = intent.getExtras();
                // An intent without extras gives a null bundle here, and the catch below then
                // skips registration.
                if (bundle.containsKey("hasboot")) {
                    hasBoot = bundle.getInt("hasboot");
                }

                // A boot start flags the counter as restarted and samples at the fastest rate
                // without overwriting the saved sensor type.
                if(hasBoot == 1){
                    saveHasReset(1);
                    sensorType = 0;
                    registerSensorListener(sensorType);
                }
                else {
                    hasBoot = 0;
                    // getInt yields 0 when "sensorType" is absent, which selects the fastest rate.
                    sensorType = bundle.getInt("sensorType");
                    saveSensorType(sensorType);
                    registerSensorListener(sensorType);
                }
            }catch (Exception e){

            }
        }else {
            // A null intent means a sticky restart, so the rate last saved by saveSensorType is
            // restored instead.
            hasBoot = 0;
            loadSensorType();
            registerSensorListener(sensorType);
        }

        // START_STICKY makes the system recreate the service after it is killed, redelivering a
        // null intent, which is the branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // Both sensors are unregistered so no events arrive after the service is destroyed.
        removeSensorListener();
    }

    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Both sensors are always registered at the same delay, and nothing happens if mSensorManager
     * is null.
     */
    public void registerSensorListener(int type){
        if(mSensorManager != null) {
            switch (type) {
                case 0:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case 1:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_GAME);
                    break;
                case 2:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_UI);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_UI);
                    break;
                case 3:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
            }
        }
    }

    public void removeSensorListener(){
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this, mStepCounterSensor);
            mSensorManager.unregisterListener(this, mStepDetectorSensor);
        }
    }

    private void initDatabase() {
        db = new DatabaseHandler(this);
    }

    /**
     * commit writes synchronously, so loadSensorType sees the value on a later sticky restart.
     */
    private void saveSensorType(int val){
        if(sharedPref == null){
            sharedPref = getSharedPreferences("aup_pref_key", Context.MODE_PRIVATE);
        }

        editor = sharedPref.edit();
        editor.putInt("aup_sensortype", val);
        editor.commit();
    }

    /**
     * This method and the other save helpers follow the same upsert pattern: update the row for
     * the fixed key if it exists, otherwise insert a new StepLog(key, stepCount, stepCountToday).
     */
    private void saveHasReset(int val){
        StepLog stepLog = db.getSteplogByDate("aup_has_reset");
        if (stepLog != null) {
            stepLog.setStepCount(val);
            db.updateSteplog(stepLog);
        }else {
            db.addSteplog(new StepLog("aup_has_reset", val, 0));
        }
    }

    /**
     * Returns 0 when no flag row exists yet, which onSensorChanged treats as no restart seen.
     */
    public int loadHasReset(){
        int hasReset = 0;

        StepLog stepLog = db.getSteplogByDate("aup_has_reset");
        if (stepLog != null) {
            hasReset =  stepLog.getStepCount();
        }

        return hasReset;
    }

    private void saveTotalStep(int val){
        StepLog stepLog = db.getSteplogByDate("aup_totalstep");
        if (stepLog != null) {
            stepLog.setStepCount(val);
            db.updateSteplog(stepLog);
        }else {
            db.addSteplog(new StepLog("aup_totalstep", val, 0));
        }
    }

    public int loadTotalStep(){
        int totalStep = 0;

        StepLog stepLog = db.getSteplogByDate("aup_totalstep");
        if (stepLog != null) {
            totalStep = stepLog.getStepCount();
        }

        return totalStep;
    }

    private void loadSensorType(){
        if(sharedPref == null) {
            sharedPref = getSharedPreferences("aup_pref_key", Context.MODE_PRIVATE);
        }
        sensorType = sharedPref.getInt("aup_sensortype", 0);
    }

    /**
     * Stores the snapshot in the stepCount column; getLastTotalStep reads it from there.
     */
    private void saveLastTotalStep(int totalStep){
        StepLog stepLog = db.getSteplogByDate("aup_boot_last_total_step");
        if (stepLog != null) {
            stepLog.setStepCount(totalStep);
            db.updateSteplog(stepLog);
        }else {
            db.addSteplog(new StepLog("aup_boot_last_total_step", totalStep, 0));
        }
    }

    public int getLastTotalStep(){
        int lastTotalStep = 0;
        StepLog stepLog = db.getSteplogByDate("aup_boot_last_total_step");
        if (stepLog != null) {
            lastTotalStep = stepLog.getStepCount();
        }

        return lastTotalStep;
    }

    /**
     * Unlike the other helpers, this one stores the value in the stepCountToday column and leaves
     * stepCount at 0 on insert.
     */
    private void saveLastStep(int lastTodayStep){
        StepLog stepLog = db.getSteplogByDate("aup_last_today_step");
        if (stepLog != null) {
            stepLog.setStepCountToday(lastTodayStep);
            db.updateSteplog(stepLog);
        }else {
            db.addSteplog(new StepLog("aup_last_today_step", 0, lastTodayStep));
        }
    }

    public int getLastStep(){
        int lastTodayStep = 0;
        StepLog stepLog = db.getSteplogByDate("aup_last_today_step");
        if (stepLog != null) {
            lastTodayStep = stepLog.getStepCountToday();
        }

        return lastTodayStep;
    }

    /* @use >  getStepToday();
     * @return get step taken for today
     */
    public int getStepToday() {
        // Zeroing the time fields gives local midnight, so every reading on the same local day
        // maps to the same "aup_steplog"+millis key.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long targetDate = calendar.getTimeInMillis();
        StepLog stepLog = null;
        if(db != null) {
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(targetDate));
        }
        if (stepLog != null) {
            return stepLog.getStepCountToday();
        }

        return 0;
    }

    /**
     * Both the running total and today's count go into the single row for today's midnight key,
     * which getTotalStepYesterday reads back on the next day.
     */
    public void saveStepsForToday(int val, int todayVal){
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long date = cal.getTimeInMillis();

            StepLog stepLog = null;
            if(db != null) {
                stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(date));
            }

            if(stepLog != null) {
                stepLog.setStepCount(val);
                stepLog.setStepCountToday(todayVal);
                db.updateSteplog(stepLog);
            }else{
                db.addSteplog(new StepLog("aup_steplog" + Long.toString(date), val, todayVal));
            }

    }

    /* @use >  getStepYesterday();
     * @return get step taken for yesterday
     */
    public int getStepYesterday() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The day is subtracted before the time is zeroed, and Calendar rolls across month and
        // year boundaries, so the key is yesterday's local midnight.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long targetDate = calendar.getTimeInMillis();
        StepLog stepLog = null;
        if(db != null) {
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(targetDate));
        }
        if (stepLog != null) {
            return stepLog.getStepCountToday();
        }

        return 0;
    }

    /* @use >  getTotalStepYesterday();
     * @return get total step count saved for yesterday
     */
    public int getTotalStepYesterday() {
        // Yesterday's stored running total is the baseline that today's count is measured from.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long targetDate = calendar.getTimeInMillis();
        StepLog stepLog = null;
        if(db != null) {
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(targetDate));
        }
        int stepTotal = 0;
        if (stepLog != null) {
            stepTotal = stepLog.getStepCount();
        }

        return stepTotal;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        if(sensor.getType() == Sensor.TYPE_STEP_COUNTER){
            int stepTotal = 0;
            int stepToday = 0;

            if (event.values.length > 0) {
                int currentStepCount = (int) event.values[0];
                // The hardware step counter restarts from zero on reboot, so a reading below the
                // last saved total marks a restart and sets the persisted flag.
                if(currentStepCount < loadTotalStep() && loadHasReset() == 0){ //if user restarted the device
                    saveHasReset(1);
                }

                // Read once before any saves, so both branches subtract the same baseline.
                int totalStepYesterday = getTotalStepYesterday();

                // Once the flag is 1, the raw reading no longer covers earlier steps, so stored
                // offsets are added to it.
                if(loadHasReset() ==  1) {
                    // counter restarted from zero: remember the steps counted before
                    if (!hasAddedExtraStep
                            && (currentStepCount == 0 || currentStepCount + getLastTotalStep() + getLastStep() < loadTotalStep())) {
                        // This snapshot is taken once per service instance, at the first reading
                        // that is 0 or that falls below the raw count behind the saved total,
                        // which is where the counter restarted.
                        hasAddedExtraStep = true;
                        // Snapshots today's count so far and yesterday's total; these two become
                        // the offsets added to every later reading.
                        saveLastStep(getStepToday());
                        saveLastTotalStep(getTotalStepYesterday());
                    }

                    // Example: yesterday's total is 5000, 1200 steps were taken today before the
                    // restart, and the new reading is 300; the total is 300 + 5000 + 1200 = 6500
                    // and today is 6500 - 5000 = 1500.
                    stepTotal = currentStepCount + getLastTotalStep() + getLastStep();
                    saveTotalStep(stepTotal);
                    // With no row for yesterday the baseline is 0, so the whole total counts as
                    // today.
                    if(totalStepYesterday > 0){
                        stepToday = stepTotal - totalStepYesterday;
                    }else{
                        stepToday = stepTotal;
                    }
                    // Clamps a negative difference, for example a total below yesterday's
                    // baseline, to 0.
                    if(stepToday <= 0){
                        stepToday = 0;
                    }

                    saveStepsForToday(stepTotal, stepToday);
                }else{
                    // Without a restart the raw reading is the total; for example, a reading of
                    // 8300 with 8000 stored for yesterday gives 300 for today.
                    stepTotal = currentStepCount;
                    saveTotalStep(stepTotal);
                    if(totalStepYesterday > 0){
                        stepToday = stepTotal - totalStepYesterday;
                    }else{
                        stepToday = stepTotal;
                    }
                    if(stepToday <= 0){
                        stepToday = 0;
                    }
                    saveStepsForToday(stepTotal, stepToday);
                    // Keeps "aup_last_today_step" equal to today's count while no restart is
                    // flagged; the restart check above includes it in its sum.
                    saveLastStep(stepToday);
                }

                //Display Total Count in app
                if(currentIntent != null){
                    // Broadcasts only for starts that carried an intent without the boot extra, so
                    // boot and sticky starts record counts silently.
                    if(hasBoot == 0){
                        //send result to broadcast receiver
                        final Intent intent = new Intent("com.lorvimex.androidsensor.pedometer.step.counter");
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("totalstep", stepTotal);
                        mBundle.putInt("steptoday", stepToday);
                        intent.putExtras(mBundle);
                        sendBroadcast(intent);
                    }
                }


            }
        }else if(sensor.getType() == Sensor.TYPE_STEP_DETECTOR){
            // A step is detected
            final Intent intent = new Intent("com.lorvimex.androidsensor.pedometer.step.detector");
            // Sent once per detector event, with no extras; receivers only learn that a step
            // occurred.
            sendBroadcast(intent);
        }

    }
}
