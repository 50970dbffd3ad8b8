/*
 * Runs every job of the library once, in a fixed order, from a single Robolectric test, the way
 * the game calls it, and prints each result as a "[job] result" line instead of asserting it. play
 * builds one activity, publishes it through UnityPlayer.currentActivity and keeps it in a field
 * that every job reads, so it must run first. Media inputs are made on the spot: PNGs through
 * TestMedia.writeImage, and track files through MediaTrackShadow.addTrack, the same class
 * installed as a shadow by @Config. Native graphics mode is on so that Bitmap pixel reads and
 * writes in the jobs do real work. The MediaStore provider is created between the segmentation job
 * and mediaBrowsing, because the media jobs after it add and query rows through it.
 */
package com.talvonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.SurfaceView;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.speech.tts.TextToSpeech;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StoreCatalogue;
import com.talvonia.billing.TalvoniaTrialEligibility;
import com.talvonia.export.AudioRateExport;
import com.talvonia.export.SequentialVideoDecoder;
import com.talvonia.hdr.HDRMediaInfo;
import com.talvonia.hdr.HDRUnityDecoder;
import com.talvonia.hdr.HDRUnityDisplay;
import com.talvonia.hdr.HDRUnityEncoder;
import com.talvonia.mediaencoder.MediaEncoder;
import com.talvonia.mlkit.subjectsegmentation.SubjectSegmentationBridge;
import com.talvonia.mlkit.subjectsegmentation.SubjectSegmentationCallback;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import jp.jallatix.plugin.android.fantomPlugin.AndroidSensor;
import jp.jallatix.plugin.android.fantomPlugin.TextToSpeechController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the game's part: creates the library's classes as Unity would, calls each job once on
 * input made here, and prints what comes back. Run with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTrackShadow.class)
public class UnityGameExample {
    /**
     * Shared by every job; it is null until play builds it, so no job may be called on its own.
     */
    private Activity activity;

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so it is a live, resumed
        // activity before any plug-in sees it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Published before the first job, so library code that reads UnityPlayer.currentActivity
        // finds this activity for every job that follows.
        UnityPlayer.currentActivity = activity;
        sensors();
        textToSpeech();
        trialEligibility();
        subjectSegmentation();
        // Registers the MediaStoreProvider under the "media" authority that MediaStore URIs use;
        // it must come before mediaBrowsing and saveImage, which add and query rows through the
        // content resolver.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        mediaBrowsing();
        pickImage();
        saveImage();
        muxing();
        audioRate();
        hdrMediaInfo();
        sequentialDecoding();
        hdr();
    }

    /**
     * Writes a solid-colour PNG into the app's external files directory and returns it, so the
     * file has a real path that MediaStore rows can point to.
     */
    private File writeImage(String name, int width, int height, int color) throws IOException {
        return TestMedia.writeImage(activity.getExternalFilesDir(null), name, width, height, color);
    }

    /**
     * Adds two PNGs with different sizes, 640x480 and 320x640, so the thumbnail dimensions printed
     * for positions 0 and 1 can be told apart.
     */
    private void mediaBrowsing() throws Exception {
        MediaStoreProvider.add(activity.getContentResolver(), writeImage("beach.png", 640, 480, Color.BLUE), "image/png", 1000);
        MediaStoreProvider.add(activity.getContentResolver(), writeImage("forest.png", 320, 640, Color.GREEN), "image/png", 2000);
        MediaEncoder encoder = new MediaEncoder();
        // Each later call passes 0 or 1 as its first argument, and the printed count shows how
        // many of the two added rows the cursor sees.
        encoder.CreateCursor(activity, 2);
        print("media", "count " + encoder.GetCursorCount());
        // The string concatenation is evaluated left to right, so the move happens before the
        // path, type and position are read.
        print("media", "move to 0: " + encoder.MoveCursorPosition(0, 0) + ", path " + encoder.GetFilePath(0)
                + ", type " + encoder.GetMediaType(0) + ", position " + encoder.GetCursorPosition(0));
        // Next, next again and previous run in that order, so the second next tests the end of a
        // two-row cursor and previous shows whether the cursor steps back from there.
        print("media", "next " + encoder.moveCursorNext(0) + " -> " + encoder.GetFilePath(0)
                + ", next again " + encoder.moveCursorNext(0) + ", previous " + encoder.moveCursorPrevious(0));
        // Asks for a 128x128 thumbnail of position 1; the capacity and the width and height
        // getters are printed together so their agreement can be checked.
        ByteBuffer thumbnail = encoder.GetThumbnailFromCursorPosition(activity, 1, new Size(128, 128), 1);
        print("media", "thumbnail of position 1: " + thumbnail.capacity() + " bytes, "
                + encoder.GetThumbnailWidth(1) + "x" + encoder.GetThumbnailHeight(1));
        // Returns the cursor to position 0 after the next/previous walk above, so the thumbnail
        // taken from the cursor's current row below is of that row.
        encoder.MoveCursorPosition(0, 0);
        thumbnail = encoder.GetThumbnailFromCursor(activity, new Size(128, 128), 0);
        print("media", "thumbnail of position 0: " + thumbnail.capacity() + " bytes, "
                + encoder.GetThumbnailWidth(0) + "x" + encoder.GetThumbnailHeight(0));
        // Closed at the end so the next job starts without an open cursor.
        encoder.CloseCursor();
    }

    /**
     * Plays the whole image-pick round trip: the chooser intent goes out, and a RESULT_OK reply
     * comes back carrying a content URI whose bytes are a 16x16 yellow PNG.
     */
    private void pickImage() throws Exception {
        Uri picked = Uri.parse("content://com.example.gallery/picked/1");
        byte[] image = Files.readAllBytes(writeImage("picked.png", 16, 16, Color.YELLOW).toPath());
        // Robolectric's content resolver serves this stream when the picked URI is opened, so the
        // plug-in can read an image without any gallery app being present.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        MediaEncoder.pickImage(activity, "Gallery", "OnImagePicked");
        // Runs any work that pickImage posted to the main looper, so the chooser has been started
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        // Throws a NullPointerException on the next line if no activity was started for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        print("pick", "chooser " + chooser.intent.getAction() + " " + chooser.intent.getType());
        // Hands back the same intent the plug-in started, which lets Robolectric match the result
        // to its request code.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idles again so result handling posted to the main looper runs before saveImage begins.
        ShadowLooper.idleMainLooper();
    }

    private void saveImage() throws Exception {
        File photo = writeImage("photo.png", 100, 50, Color.MAGENTA);
        MediaEncoder encoder = new MediaEncoder();
        // Unity reaches the protected method through JNI, which ignores Java access.
        Method load = MediaEncoder.class.getDeclaredMethod("GetImageFromURL", String.class);
        load.setAccessible(true);
        // Invoked on a fresh MediaEncoder, with the absolute path of a 100x50 magenta PNG.
        ByteBuffer pixels = (ByteBuffer) load.invoke(encoder, photo.getAbsolutePath());
        // The last eight bytes of the returned buffer are read as two ints, at capacity−8 and
        // capacity−4, and printed as the image's width and height.
        print("save", "GetImageFromURL: " + pixels.capacity() + " bytes, size " + pixels.getInt(pixels.capacity() - 8)
                + "x" + pixels.getInt(pixels.capacity() - 4));
        print("save", "saveImage -> " + encoder.saveImage(activity, photo.getAbsolutePath(), "saved.png"));
        // Looks up the row that saveImage created, by display name, reading the file path and
        // is_pending columns; try-with-resources closes the cursor.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "is_pending"}, "_display_name=?", new String[]{"saved.png"}, null)) {
            // The result of moveToFirst is not checked, so if no row is found the getString call
            // below throws.
            rows.moveToFirst();
            // Printing the length of the file at _data shows whether bytes were actually written
            // where the row points.
            print("save", "MediaStore row " + rows.getString(0) + ", pending " + rows.getInt(1)
                    + ", " + new File(rows.getString(0)).length() + " bytes");
        }
    }

    /** A media file with one track of the given format: count samples of sampleBytes each, stepUs apart. */
    private File track(String name, MediaFormat format, int count, int sampleBytes, long stepUs) {
        // Creates the track file in the cache directory.
        return MediaTrackShadow.addTrack(new File(activity.getCacheDir(), name), format, count, sampleBytes, stepUs);
    }

    private void muxing() throws Exception {
        // About one second of video: 30 samples of 500 bytes, 33,333 µs apart (30 × 33,333 =
        // 999,990 µs), with a format duration of 1,000,000 µs.
        File clip = track("clip.mp4", TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 1_000_000), 30, 500, 33_333);
        // 0.4 s of audio: 4 samples of 200 bytes, 100,000 µs apart, matching the 400,000 µs in the
        // format.
        File music = track("music.m4a", TestMedia.audio(400_000), 4, 200, 100_000);
        String out = new MediaEncoder().EncodeMedia(activity, clip.getAbsolutePath(), music.getAbsolutePath(), "movie.mp4", 0f, false);
        print("mux", "EncodeMedia -> " + out);
    }

    private void audioRate() throws Exception {
        // A 0.5 s video, which sets how long the audio output lasts.
        File clip = track("rate-clip.mp4", TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 500_000), 15, 100, 33_333);
        // One second of audio in 20 ms samples of 320 bytes; at rate 2 from start 0, half a second
        // of video covers all of it.
        File music = track("rate-music.m4a", TestMedia.audio(1_000_000), 50, 320, 20_000);
        String out = AudioRateExport.prepare(activity, clip.getAbsolutePath(), music.getAbsolutePath(), 0f, 2f);
        // Prints the returned path together with the size of the file written there.
        print("rate", "prepare -> " + out + ", " + new File(out).length() + " bytes");
    }

    private void hdrMediaInfo() throws Exception {
        // A single-sample HLG track is enough to describe, since HDRMediaInfo.inspect returns a
        // JSON string of the format, which is printed as is.
        File clip = track("hlg.mp4", TestMedia.hdr(MediaFormat.COLOR_TRANSFER_HLG), 1, 100, 33_333);
        print("hdr info", HDRMediaInfo.inspect(activity, clip.getAbsolutePath()));
    }

    private void sequentialDecoding() throws Exception {
        File clip = track("seq.mp4", TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 1_000_000), 30, 100, 33_333);
        // Registers a software-only AVC decoder with the flexible YUV 4:2:0 colour format in
        // Robolectric's codec list before the decoder is built.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
                .setIsSoftwareOnly(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 0)).setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        SequentialVideoDecoder decoder = new SequentialVideoDecoder(activity, clip.getAbsolutePath(), 0);
        print("sequential", decoder.getWidth() + "x" + decoder.getHeight() + ", " + decoder.getDurationUs() + " us");
        // Decodes up to 0.5 s; the printed flag, pts, ended state and buffer show how far decoding
        // got without real frames.
        boolean frame = decoder.decodeToTime(500_000);
        print("sequential", "decodeToTime(500000) " + frame + ", pts " + decoder.getCurrentPtsUs()
                + ", ended " + decoder.isEnded() + ", buffer " + decoder.getRgbaBuffer());
        // Released at the end so the codec and extractor are not left open.
        decoder.release();
    }

    private void hdr() throws Exception {
        // 30 HLG samples give the reader a stream that lasts about one second.
        File clip = track("hdr-source.mp4", TestMedia.hdr(MediaFormat.COLOR_TRANSFER_HLG), 30, 100, 33_333);
        try {
            // Loading native code can fail under the JVM; the UnsatisfiedLinkError is printed and
            // the job goes on with the Java side of the calls.
            HDRUnityDecoder.initialize();
        } catch (UnsatisfiedLinkError e) {
            print("hdr", "initialize: " + e.getMessage());
        }
        // Returns a handle for a reader with an output limit of 1920; every later call refers to
        // the reader by this handle.
        long reader = HDRUnityDecoder.allocate(clip.getAbsolutePath(), 1920);
        // Event 0 starts the reader; the half-second sleep gives its background work time to reach
        // a state before poll reads it.
        HDRUnityDecoder.render(0, reader);
        Thread.sleep(500);
        // poll returns the reader's counters as a long array, whose first element is the state,
        // and error returns its last failure text.
        print("hdr decode", "poll " + Arrays.toString(HDRUnityDecoder.poll(reader)) + ", error " + HDRUnityDecoder.error(reader));
        try {
            // request throws IllegalStateException when the reader is not idle, which is the case
            // after a failed start.
            HDRUnityDecoder.request(reader, 0);
        } catch (IllegalStateException e) {
            print("hdr decode", "request: " + e.getMessage());
        }
        // Event 2 closes the reader, and the sleep lets the close finish before forget drops the
        // handle.
        HDRUnityDecoder.render(2, reader);
        Thread.sleep(500);
        HDRUnityDecoder.forget(reader);
        print("hdr decode", "after forget " + Arrays.toString(HDRUnityDecoder.poll(reader)));
        // try-with-resources closes the encoder even if submit fails; without a GPU fence, submit
        // throws an IOException, which is printed.
        try (HDRUnityEncoder encoder = HDRUnityEncoder.create(new File(activity.getCacheDir(), "hdr-out.mp4").getPath(), 64, 48, 2_000_000)) {
            encoder.submit(1, 0);
            encoder.finish();
            print("hdr encode", "finished");
        } catch (IOException e) {
            print("hdr encode", "create/submit failed: " + e);
        }
        // The display looks for a SurfaceView in the content view, so one is set up before
        // allocate.
        activity.setContentView(new SurfaceView(activity));
        long display = HDRUnityDisplay.allocate(activity, 64, 48);
        // Idling lets the surface callbacks posted to the main looper reach the display before it
        // is rendered to.
        ShadowLooper.idleMainLooper();
        HDRUnityDisplay.render(0, display);
        HDRUnityDisplay.position(display, 0f, 0f, 32f, 24f);
        try {
            // submit raises IllegalStateException on a display that has failed, and the message is
            // printed.
            HDRUnityDisplay.submit(display, 1);
        } catch (IllegalStateException e) {
            print("hdr display", "submit: " + e.getMessage());
        }
        print("hdr display", "status " + HDRUnityDisplay.status(display) + ", idle " + HDRUnityDisplay.idle(display)
                + ", frames " + HDRUnityDisplay.frames(display) + ", error " + HDRUnityDisplay.error(display));
        // Event 2 closes the display; forget is called only after the close has run on the looper,
        // since an open display refuses it.
        HDRUnityDisplay.render(2, display);
        ShadowLooper.idleMainLooper();
        print("hdr display", "status after close " + HDRUnityDisplay.status(display));
        HDRUnityDisplay.forget(display);
    }

    /**
     * Tags every result with its job name so the output of one run can be read job by job.
     */
    private static void print(String job, Object result) {
        System.out.println("[" + job + "] " + result);
    }

    private void sensors() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Sensors must be added to the shadow manager before initialize, so that the plug-in's
        // sensor scan sees the accelerometer and significant motion sensors; the gyroscope is
        // never added, which gives the negative case of hasSensor.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        shadowOf(manager).addSensor(motion);
        AndroidSensor.initialize(activity);
        print("sensors", "types " + Arrays.toString(AndroidSensor.getSensorTypes())
                + ", hasSensor(accelerometer) " + AndroidSensor.hasSensor(Sensor.TYPE_ACCELEROMETER)
                + ", hasSensor(gyroscope) " + AndroidSensor.hasSensor(Sensor.TYPE_GYROSCOPE));
        // Listens to the accelerometer, a continuous sensor, at game rate.
        AndroidSensor.startListening(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME,
                "SensorObject", "OnAccelerometer");
        // Significant motion is a trigger sensor, so it is armed through a trigger request rather
        // than a normal listener.
        AndroidSensor.startListening(Sensor.TYPE_SIGNIFICANT_MOTION, SensorManager.SENSOR_DELAY_NORMAL,
                "SensorObject", "OnSignificantMotion");
        // The event carries values 0.1, 9.8 and 0.2, and goes to every listener registered for the
        // accelerometer.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0.1f, 9.8f, 0.2f}).build());
        // Robolectric's sensor manager keeps no trigger listeners, so the trigger goes to the
        // listener the plug-in handed to requestTriggerSensor, as the system would send it.
        TriggerEventListener triggers = ReflectionHelpers.getStaticField(AndroidSensor.class, "triggerListener");
        // TriggerEvent's constructor is hidden, so it is called by reflection with a value count
        // of 1, which gives values a length of one.
        TriggerEvent trigger = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
        trigger.sensor = motion;
        trigger.values[0] = 1f;
        triggers.onTrigger(trigger);
        // Stops the accelerometer alone; destroy then tears down whatever remains, and
        // isInitialized is printed afterwards to show the result.
        AndroidSensor.stopListening(Sensor.TYPE_ACCELEROMETER);
        AndroidSensor.destroy();
        print("sensors", "initialized after destroy " + AndroidSensor.isInitialized());
    }

    private void textToSpeech() {
        // Marks US English as available, so the "en_US" request below resolves to a supported
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Rate and pitch are set before speak, so the engine speak creates can pick them up; their
        // return values are printed.
        print("tts", "rate " + TextToSpeechController.setRate(1.5f) + ", pitch " + TextToSpeechController.setPitch(3f));
        TextToSpeechController.speak(activity, "Hello from the game", "en_US", "Speaker",
                "OnError", "OnStart", "OnDone", "OnStop");
        // speak creates the engine, so the last instance Robolectric recorded is the one it made.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes the engine's startup by hand with SUCCESS, so the spoken text and language
        // printed next show what the controller did once the engine was ready.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        print("tts", "spoken \"" + shadowOf(engine).getLastSpokenText() + "\" in " + shadowOf(engine).getCurrentLanguage());
        // Stops speaking at the end, so nothing is left running for the next job.
        TextToSpeechController.stopSpeaking();
    }

    private void trialEligibility() {
        // pro_trial has one offer of two phases: a price-0 phase over P3D, followed by an
        // infinitely recurring P1Y phase.
        StoreCatalogue.put(new ProductDetails("pro_trial", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(Arrays.asList(
                        new ProductDetails.PricingPhase("P3D", 0, "EUR", 1, ProductDetails.RecurrenceMode.FINITE_RECURRING),
                        new ProductDetails.PricingPhase("P1Y", 29_990_000, "EUR", 0, ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        // pro_yearly has only the paid recurring phase; pro_missing is never added, which gives
        // the case of a product the store does not know.
        StoreCatalogue.put(new ProductDetails("pro_yearly", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails(Arrays.asList(
                        new ProductDetails.PricingPhase("P1Y", 39_990_000, "EUR", 0, ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        // The lambda captures product safely, because each pass of the enhanced for declares a new
        // effectively final variable.
        for (String product : new String[]{"pro_trial", "pro_yearly", "pro_missing"}) {
            TalvoniaTrialEligibility.query(activity, product, (eligibility, price, currency) ->
                    print("trial", product + " -> eligibility " + eligibility + ", price " + price + " " + currency));
            // Idling after each query runs any callback posted to the main looper before the next
            // query starts, so the prints come out in product order.
            ShadowLooper.idleMainLooper();
        }
    }

    private void subjectSegmentation() {
        // The module download is started and the looper idled first, so the state and progress
        // printed next reflect prefetch's work.
        SubjectSegmentationBridge.prefetch(activity);
        ShadowLooper.idleMainLooper();
        print("segmentation", "module " + SubjectSegmentationBridge.getModuleState() + " " + SubjectSegmentationBridge.getModuleProgress() + "%");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // A 24x24 red square centred on a 64x48 white picture: x from 20 to 43 and y from 12 to
        // 35, which is 576 pixels.
        for (int y = 12; y < 36; y++) for (int x = 20; x < 44; x++) picture.setPixel(x, y, Color.RED);
        // 7 is the request id the callbacks receive back; the callback is anonymous so both
        // outcomes are printed.
        SubjectSegmentationBridge.segment(activity, picture, 7L, 5_000L, new SubjectSegmentationCallback() {
            @Override
            public void onSuccess(Long requestId, ByteBuffer png) {
                // Copies from the buffer's current position to its limit, so bytes before the
                // position are not included in the PNG.
                byte[] bytes = new byte[png.remaining()];
                png.get(bytes);
                Bitmap subject = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                int opaque = 0;
                // Counts fully opaque pixels in the returned PNG, which can be compared with the
                // 576 pixels of the square.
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
        // Runs the segmentation work posted to the main looper, so the callback fires before
        // close.
        ShadowLooper.idleMainLooper();
        SubjectSegmentationBridge.close();
        // Idles once more so work that close posted runs before the module state is printed.
        ShadowLooper.idleMainLooper();
        print("segmentation", "after close: module " + SubjectSegmentationBridge.getModuleState());
    }
}
