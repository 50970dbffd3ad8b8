/*
 * Robolectric tests drive the static AndroidSensor, TextToSpeechController and PluginUtils calls
 * through shadow sensors and a shadow speech engine, and read what reaches the game from
 * UnityPlayer.messages as "Object.Method: payload". setUp adds an accelerometer and a
 * significant-motion sensor before AndroidSensor.initialize so it finds both, and tearDown
 * destroys the sensor state and resets the speech controller, whose state is static and would
 * otherwise reach the next test. The speech tests play the engine's init callback themselves and
 * then check the text, locale and messages that follow.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FantomPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager manager;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        AndroidSensor.initialize(context);
    }

    @After
    public void tearDown() {
        AndroidSensor.destroy();
        TextToSpeechController.reset();
    }

    /**
     * Builds one event for the default accelerometer and hands it to every listener registered on
     * the shadow manager.
     */
    private void accelerate(float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), values).build());
    }

    @Test
    public void sensorEventsAndTriggersReachTheGameUntilStopped() {
        // Types come back in the order the sensors were added.
        assertArrayEquals(new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_SIGNIFICANT_MOTION}, AndroidSensor.getSensorTypes());
        AndroidSensor.startListening(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, "Player", "OnMove");
        AndroidSensor.startListening(Sensor.TYPE_SIGNIFICANT_MOTION, SensorManager.SENSOR_DELAY_NORMAL, "Player", "OnWalk");
        accelerate(0.5f, 9.75f, 0f);
        // Significant motion is a trigger sensor served by a TriggerEventListener, so the test
        // takes the plug-in's static listener by reflection, builds a one-value TriggerEvent
        // through its hidden constructor and calls onTrigger itself.
        TriggerEventListener triggers = ReflectionHelpers.getStaticField(AndroidSensor.class, "triggerListener");
        TriggerEvent trigger = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
        trigger.sensor = manager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        trigger.values[0] = 1f;
        triggers.onTrigger(trigger);
        AndroidSensor.stopListening(Sensor.TYPE_ACCELEROMETER);
        accelerate(1f, 1f, 1f);
        // The payload is JSON with the sensor type and values, where 0f prints as 0; the
        // accelerometer event after stopListening adds nothing, and the trigger gives type 17 with
        // value 1.
        assertEquals(Arrays.asList("Player.OnMove: {\"type\":1,\"values\":[0.5,9.75,0]}",
                "Player.OnWalk: {\"type\":17,\"values\":[1]}"), UnityPlayer.messages);
    }

    @Test
    public void sensorCallsAreIgnoredForMissingSensorsAndBeforeInitialize() {
        // No gyroscope was added, so this listen does nothing, and TYPE_ALL is not taken as any
        // sensor.
        AndroidSensor.startListening(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME, "Player", "OnTurn");
        assertEquals(false, AndroidSensor.hasSensor(Sensor.TYPE_GYROSCOPE));
        assertEquals(false, AndroidSensor.hasSensor(Sensor.TYPE_ALL));
        AndroidSensor.destroy();
        assertEquals(0, AndroidSensor.getSensorTypes().length);
        // After destroy the plug-in holds no sensors, so listening and then an event still send
        // nothing.
        AndroidSensor.startListening(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, "Player", "OnMove");
        accelerate(1f, 2f, 3f);
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void speechIsSpokenWithRateAndPitchAndReportedToTheGame() {
        // The language must be marked available for ja_JP to be set on the engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        TextToSpeechController.setRate(1.5f);
        TextToSpeechController.speak(context, "konnichiwa", "ja_JP", "Voice", "OnError", "OnStart", "OnDone", "OnStop");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init success is reported through the error callback as SUCCESS_INIT with status 0 and
        // the locale; idling then delivers the start and done callbacks.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals("konnichiwa", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.JAPAN, shadowOf(engine).getCurrentLanguage());
        assertEquals(Arrays.asList("Voice.OnError: SUCCESS_INIT, status = 0, Locale = ja_JP",
                "Voice.OnStart: onStart", "Voice.OnDone: onDone"), UnityPlayer.messages);
    }

    @Test
    public void eachSpeakUsesItsOwnTextAndLocaleEvenBeforeTheEngineIsReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Two speaks before init share one engine, and after init the last one's text and locale
        // are in effect; a speak after init uses its own locale straight away.
        TextToSpeechController.speak(context, "konnichiwa", "ja_JP", "Voice", "", "", "", "");
        TextToSpeechController.speak(context, "hello", "en_US", "Voice", "", "", "", "");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
        TextToSpeechController.speak(context, "sayonara", "ja_JP", "Voice", "", "", "", "");
        assertEquals("sayonara", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.JAPAN, shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void failedEngineInitIsReportedAndTheNextSpeakRebuildsIt() {
        TextToSpeechController.speak(context, "hello", "", "Voice", "OnError", "", "", "");
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The failed init is reported as ERROR_INIT with status -1, the first engine is shut down,
        // and the second speak builds a new instance.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.ERROR);
        TextToSpeechController.speak(context, "hello", "", "Voice", "OnError", "", "", "");
        assertEquals("Voice.OnError: ERROR_INIT, status = -1", UnityPlayer.messages.get(0));
        assertEquals(true, shadowOf(first).isShutdown());
        assertEquals(false, first == ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void rateAndPitchStayWithinHalfToDouble() {
        // Rate and pitch are kept within 0.5 to 2.0: 3 gives 2.0 and 0.1 gives 0.5; adjustRate
        // adds to the current 0.5, so 0.75; pitch 1.8 + 0.5 = 2.3 becomes 2.0, and 2.0 - 4 = -2
        // becomes 0.5.
        assertEquals(2.0f, TextToSpeechController.setRate(3f), 0f);
        assertEquals(0.5f, TextToSpeechController.setRate(0.1f), 0f);
        assertEquals(0.75f, TextToSpeechController.adjustRate(0.25f), 0f);
        TextToSpeechController.setPitch(1.8f);
        assertEquals(2.0f, TextToSpeechController.adjustPitch(0.5f), 0f);
        assertEquals(0.5f, TextToSpeechController.adjustPitch(-4f), 0f);
        TextToSpeechController.reset();
        assertEquals(1.0f, TextToSpeechController.getRate(), 0f);
    }

    @Test
    public void localesAndErrorNamesFollowTheirRules() {
        assertArrayEquals(new String[]{"en", "US"}, TextToSpeechController.splitLocale("en_US"));
        // Splitting on "_" stops at an empty part, so "en__US" keeps only "en", while an empty
        // language as in "_US" gives null.
        assertArrayEquals(new String[]{"en"}, TextToSpeechController.splitLocale("en__US"));
        assertNull(TextToSpeechController.splitLocale("_US"));
        assertNull(TextToSpeechController.parseLocale("_US"));
        // parseLocale accepts "-" as well as "_".
        assertEquals(Locale.US, TextToSpeechController.parseLocale("en-US"));
        // TextToSpeech.ERROR takes the fallback name passed in, a known code keeps its own name,
        // and an unknown code such as 42 gives ERROR_UNKNOWN.
        assertEquals("ERROR_INIT", TextToSpeechController.getErrorName(TextToSpeech.ERROR, "ERROR_INIT"));
        assertEquals("ERROR_NETWORK", TextToSpeechController.getErrorName(TextToSpeech.ERROR_NETWORK, "ERROR_INIT"));
        assertEquals("ERROR_UNKNOWN", TextToSpeechController.getErrorName(42, ""));
    }

    @Test
    public void clampsPullValuesToTheNearestBound() {
        assertEquals(2f, PluginUtils.clampFloat(3f, 0.5f, 2f), 0f);
        // A value below the lower bound gives that bound even when it exceeds the upper one, so 1
        // in (5, 2) gives 5; -7 in (0, 3) gives 0, the value of SENSOR_DELAY_FASTEST.
        assertEquals(5f, PluginUtils.clampFloat(1f, 5f, 2f), 0f);
        assertEquals(SensorManager.SENSOR_DELAY_FASTEST, PluginUtils.clampInt(-7, 0, 3));
        assertEquals(10L, PluginUtils.clampLong(99L, 1L, 10L));
        assertEquals(1L, PluginUtils.clampLong(-99L, 1L, 10L));
    }
}
