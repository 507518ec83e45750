/*
 * Drives PedometerService under Robolectric with shadow step sensors. start builds the service and
 * calls onStartCommand, and read pushes a counter value to the listeners. Each test then checks
 * the saved preferences, step-log rows, listener rates, broadcasts or foreground notification.
 * Robolectric gives each test a fresh application, so preferences and database rows do not carry
 * between tests.
 */
package com.lorvimex.androidsensor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PedometerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    private final SharedPreferences prefs = app.getSharedPreferences("aup_pref_key", Context.MODE_PRIVATE);

    @Before
    public void addStepSensors() {
        // Both sensors are added before any service is built, so they are already in the manager
        // when onCreate runs.
        shadowOf(sensorManager).addSensor(counter);
        shadowOf(sensorManager).addSensor(detector);
    }

    /** Creates the service as the system does, with its sensor manager watched. */
    private PedometerService create(Intent intent) {
        PedometerService service = Robolectric.buildService(PedometerService.class, intent).create().get();
        // The spy replaces the field only after create(), so verify sees just the registrations
        // made by onStartCommand.
        service.mSensorManager = spy(service.mSensorManager);
        return service;
    }

    private PedometerService start(Intent intent) {
        PedometerService service = create(intent);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private void verifyBothListenAt(PedometerService service, int rate) {
        // verify defaults to exactly one call, so registering the same sensor twice at this rate
        // fails the check.
        verify(service.mSensorManager).registerListener(service, counter, rate);
        verify(service.mSensorManager).registerListener(service, detector, rate);
    }

    private void read(int steps) {
        // The event reaches every listener still registered on the shadow manager, so earlier
        // services in the same test must be destroyed first.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(counter, new float[]{steps}).build());
    }

    private void assertCounted(int index, int totalStep, int stepToday) {
        Intent intent = shadowOf(app).getBroadcastIntents().get(index);
        assertEquals("com.lorvimex.androidsensor.pedometer.step.counter", intent.getAction());
        // The -1 defaults make a missing extra fail instead of reading as zero.
        assertEquals(totalStep, intent.getIntExtra("totalstep", -1));
        assertEquals(stepToday, intent.getIntExtra("steptoday", -1));
    }

    /**
     * Builds "aup_steplog" plus local midnight in milliseconds, shifted by whole days; dayKey(-1)
     * is the key the tests use for yesterday's row.
     */
    private static String dayKey(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return "aup_steplog" + calendar.getTimeInMillis();
    }

    @Test
    public void sensorTypeIsSavedAndBothSensorsListenAtItsRate() {
        // Type 2 is saved under aup_sensortype and maps to SENSOR_DELAY_UI.
        PedometerService service = start(new Intent().putExtra("sensorType", 2));

        assertEquals(2, prefs.getInt("aup_sensortype", -1));
        verifyBothListenAt(service, SensorManager.SENSOR_DELAY_UI);
    }

    @Test
    public void sensorTypeOutsideTheRangeListensFastest() {
        // A type with no mapped rate falls back to SENSOR_DELAY_FASTEST.
        verifyBothListenAt(start(new Intent().putExtra("sensorType", 7)), SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Test
    public void bootStartFlagsTheRestartListensFastestAndStoresReadingsWithoutBroadcasting() {
        // commit writes synchronously, so the saved type is stored before the service is built.
        prefs.edit().putInt("aup_sensortype", 3).commit();
        PedometerService service = start(new Intent().putExtra("hasboot", 1));
        read(40);

        // A boot start sets has_reset to 1, listens at SENSOR_DELAY_FASTEST, keeps the saved type
        // 3 and stores the 40 without any broadcast. With no yesterday row, today equals the raw
        // reading.
        assertEquals(1, service.loadHasReset());
        verifyBothListenAt(service, SensorManager.SENSOR_DELAY_FASTEST);
        assertEquals(3, prefs.getInt("aup_sensortype", -1));
        assertEquals(40, service.getStepToday());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void stickyRestartListensAtTheSavedType() {
        prefs.edit().putInt("aup_sensortype", 1).commit();
        // A null intent is how the system restarts a sticky service; the rate then comes from the
        // saved type, where 1 gives SENSOR_DELAY_GAME.
        PedometerService service = create(null);

        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        verifyBothListenAt(service, SensorManager.SENSOR_DELAY_GAME);
    }

    @Test
    public void foregroundNotificationShowsTheSavedTitleAndBodyOnAChannel() {
        prefs.edit().putString("aup_service_name", "Steps").putString("aup_service_body_text", "Counting").commit();
        Notification notification = shadowOf(start(new Intent())).getLastForegroundNotification();

        assertEquals("Steps", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Counting", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel ID must name a channel already registered with the
        // NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void readingsGiveTheTotalAndTodaysStepsOverYesterdaysTotal() {
        // Yesterday's total of 100 is the base: reading 120 broadcasts total 120 and today 20, and
        // reading 150 gives 150 and 50.
        new DatabaseHandler(app).addSteplog(new StepLog(dayKey(-1), 100, 0));
        PedometerService service = start(new Intent().putExtra("sensorType", 0));
        read(120);
        read(150);

        assertCounted(0, 120, 20);
        assertCounted(1, 150, 50);
        assertEquals(50, service.getStepToday());
    }

    @Test
    public void todayIsTheWholeTotalWithoutYesterdayAndNeverBelowZero() {
        start(new Intent().putExtra("sensorType", 0));
        read(30);
        // The row arrives after the first reading, so 30 counts in full. Then 80 against
        // yesterday's 100 gives minus 20, which is clamped to 0.
        new DatabaseHandler(app).addSteplog(new StepLog(dayKey(-1), 100, 0));
        read(80);

        assertCounted(0, 30, 30);
        assertCounted(1, 80, 0);
    }

    @Test
    public void countsAreCarriedAcrossACounterRestart() {
        new DatabaseHandler(app).addSteplog(new StepLog(dayKey(-1), 1000, 0));
        PedometerService service = start(new Intent().putExtra("sensorType", 0));
        read(1300);
        // A reading of 0 after 1300 counts as a counter reset and sets has_reset to 1. The next
        // reading of 50 is added to the 1300 carried over, giving total 1350 and today 350 in the
        // third broadcast.
        read(0);
        read(50);

        assertEquals(1, service.loadHasReset());
        assertCounted(2, 1350, 350);
    }

    @Test
    public void countsAreCarriedWhenTheFirstReadingAfterARestartIsAboveZero() {
        new DatabaseHandler(app).addSteplog(new StepLog(dayKey(-1), 1000, 0));
        PedometerService beforeReboot = start(new Intent().putExtra("sensorType", 0));
        read(1300);
        // onDestroy unregisters the first service, so only the next one receives the reading.
        beforeReboot.onDestroy();
        PedometerService afterReboot = start(new Intent().putExtra("sensorType", 0));
        // 50 is below the last total of 1300, so it is treated as a restart: total 1350 and today
        // 350, in the second broadcast.
        read(50);
        afterReboot.onDestroy();
        // a new service without a reboot carries nothing again
        start(new Intent().putExtra("sensorType", 0));
        // 60 is above the previous 50, so the carried base stays 1300, giving total 1360 and today
        // 360.
        read(60);

        assertCounted(1, 1350, 350);
        assertCounted(2, 1360, 360);
    }

    @Test
    public void stepDetectedIsBroadcast() {
        start(new Intent().putExtra("sensorType", 0));
        // The detector broadcast is the first one because no counter reading was sent.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(detector, new float[]{1}).build());

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lorvimex.androidsensor.pedometer.step.detector", broadcasts.get(0).getAction());
    }

    @Test
    public void readBackReturnsWhatIsStored() {
        DatabaseHandler db = new DatabaseHandler(app);
        db.addSteplog(new StepLog(dayKey(0), 500, 70));
        db.addSteplog(new StepLog(dayKey(-1), 430, 60));
        // The fixed keys share the table with day rows, and each getter reads one column of its
        // row. For example, loadTotalStep reads the step_count of aup_totalstep, and getLastStep
        // reads the step_count_today of aup_last_today_step.
        db.addSteplog(new StepLog("aup_totalstep", 510, 0));
        db.addSteplog(new StepLog("aup_has_reset", 1, 0));
        db.addSteplog(new StepLog("aup_boot_last_total_step", 400, 0));
        db.addSteplog(new StepLog("aup_last_today_step", 0, 30));
        // The service is only created, never started, and no reading is sent, so every value
        // checked below must come from the rows stored above.
        PedometerService service = Robolectric.buildService(PedometerService.class).create().get();

        assertEquals(70, service.getStepToday());
        assertEquals(60, service.getStepYesterday());
        assertEquals(430, service.getTotalStepYesterday());
        assertEquals(510, service.loadTotalStep());
        assertEquals(1, service.loadHasReset());
        assertEquals(400, service.getLastTotalStep());
        assertEquals(30, service.getLastStep());
    }

    @Test
    public void destroyLeavesTheForegroundAndStopsListening() {
        PedometerService service = start(new Intent().putExtra("sensorType", 0));
        service.onDestroy();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    public void startWithoutExtrasRegistersNothing() {
        // With neither sensorType nor hasboot, the start registers no listener and saves no type,
        // unlike a null intent, which uses the saved type.
        PedometerService service = start(new Intent());

        assertFalse(shadowOf(sensorManager).hasListener(service));
        assertFalse(prefs.contains("aup_sensortype"));
    }
}
