package com.talvonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StoreCatalogue;
import com.talvonia.billing.TalvoniaTrialEligibility;
import com.talvonia.mlkit.subjectsegmentation.SubjectSegmentationBridge;
import com.talvonia.mlkit.subjectsegmentation.SubjectSegmentationCallback;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import jp.jallatix.plugin.android.fantomPlugin.AndroidSensor;
import jp.jallatix.plugin.android.fantomPlugin.TextToSpeechController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the game's part: creates the library's classes as Unity would, calls each job once on
 * input made here, and prints what comes back. Run with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityGameExample {
    private Activity activity;

    @Test
    public void play() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        sensors();
        textToSpeech();
        trialEligibility();
        subjectSegmentation();
    }

    private static void print(String job, Object result) {
        System.out.println("[" + job + "] " + result);
    }

    private void sensors() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        AndroidSensor.initialize(activity);
        print("sensors", "types " + Arrays.toString(AndroidSensor.getSensorTypes())
                + ", hasSensor(accelerometer) " + AndroidSensor.hasSensor(Sensor.TYPE_ACCELEROMETER)
                + ", hasSensor(gyroscope) " + AndroidSensor.hasSensor(Sensor.TYPE_GYROSCOPE));
        AndroidSensor.startListening(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME,
                "SensorObject", "OnAccelerometer");
        AndroidSensor.startListening(Sensor.TYPE_SIGNIFICANT_MOTION, SensorManager.SENSOR_DELAY_NORMAL,
                "SensorObject", "OnSignificantMotion");
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0.1f, 9.8f, 0.2f}).build());
        Object triggers = ReflectionHelpers.getField(manager, "mTriggerListeners");
        print("sensors", "trigger listeners " + triggers);
        AndroidSensor.stopListening(Sensor.TYPE_ACCELEROMETER);
        AndroidSensor.destroy();
        print("sensors", "initialized after destroy " + AndroidSensor.isInitialized());
    }

    private void textToSpeech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        print("tts", "rate " + TextToSpeechController.setRate(1.5f) + ", pitch " + TextToSpeechController.setPitch(3f));
        TextToSpeechController.speak(activity, "Hello from the game", "en_US", "Speaker",
                "OnError", "OnStart", "OnDone", "OnStop");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        print("tts", "spoken \"" + shadowOf(engine).getLastSpokenText() + "\" in " + shadowOf(engine).getCurrentLanguage());
        UtteranceProgressListener progress = shadowOf(engine).getUtteranceProgressListener();
        progress.onStart(activity.getPackageName());
        progress.onDone(activity.getPackageName());
        TextToSpeechController.stopSpeaking();
    }

    private void trialEligibility() {
        StoreCatalogue.put(new ProductDetails("pro_trial", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(Arrays.asList(
                        new ProductDetails.PricingPhase("P3D", 0, "EUR", 1, ProductDetails.RecurrenceMode.FINITE_RECURRING),
                        new ProductDetails.PricingPhase("P1Y", 29_990_000, "EUR", 0, ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        StoreCatalogue.put(new ProductDetails("pro_yearly", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(Arrays.asList(
                        new ProductDetails.PricingPhase("P1Y", 39_990_000, "EUR", 0, ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        for (String product : new String[]{"pro_trial", "pro_yearly", "pro_missing"}) {
            TalvoniaTrialEligibility.query(activity, product, (eligibility, price, currency) ->
                    print("trial", product + " -> eligibility " + eligibility + ", price " + price + " " + currency));
            ShadowLooper.idleMainLooper();
        }
    }

    private void subjectSegmentation() {
        SubjectSegmentationBridge.prefetch(activity);
        ShadowLooper.idleMainLooper();
        print("segmentation", "module " + SubjectSegmentationBridge.getModuleState() + " " + SubjectSegmentationBridge.getModuleProgress() + "%");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 12; y < 36; y++) for (int x = 20; x < 44; x++) picture.setPixel(x, y, Color.RED);
        SubjectSegmentationBridge.segment(activity, picture, 7L, 5_000L, new SubjectSegmentationCallback() {
            @Override
            public void onSuccess(Long requestId, ByteBuffer png) {
                byte[] bytes = new byte[png.remaining()];
                png.get(bytes);
                Bitmap subject = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                int opaque = 0;
                for (int y = 0; y < subject.getHeight(); y++)
                    for (int x = 0; x < subject.getWidth(); x++)
                        if (Color.alpha(subject.getPixel(x, y)) == 255) opaque++;
                print("segmentation", "request " + requestId + ": PNG of " + bytes.length + " bytes, " + opaque + " opaque pixels");
            }

            @Override
            public void onFailure(Long requestId, String code, String message) {
                print("segmentation", "request " + requestId + " failed: " + code + " " + message);
            }
        });
        ShadowLooper.idleMainLooper();
        SubjectSegmentationBridge.close();
        ShadowLooper.idleMainLooper();
        print("segmentation", "after close: module " + SubjectSegmentationBridge.getModuleState());
    }
}
