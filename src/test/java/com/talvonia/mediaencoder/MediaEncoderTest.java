/*
 * Robolectric tests drive MediaEncoder against MediaStoreProvider and the MediaTrackShadow track
 * reader, and read its results back from the media tables, from files and from
 * UnityPlayer.messages, which collects what is sent to the game as "Object.Method: argument". Each
 * test relies on setUp clearing those messages and registering the provider before any encoder
 * call. The tests cover the indexed media cursors and thumbnails, the picker round trip through an
 * activity result, pixel loading and saving into the pictures table, and muxing a video track with
 * an audio track into the movies table.
 */
package com.talvonia.mediaencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import com.talvonia.example.MediaStoreProvider;
import com.talvonia.example.MediaTrackShadow;
import com.talvonia.example.TestMedia;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTrackShadow.class)
public class MediaEncoderTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own resumed activity and
     * encoder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MediaEncoder encoder = new MediaEncoder();
    /**
     * The activity's external files directory; test media are written here, and GetFilePath is
     * expected to report paths under it.
     */
    private File folder;

    @Before
    public void setUp() {
        // The message list is static and outlives each test, so without clearing it the index 0
        // read and the whole-list comparison in the picker tests would see earlier messages.
        UnityPlayer.messages.clear();
        // Registering under the "media" authority makes the MediaStore content URIs that the
        // encoder and row() use resolve to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        folder = activity.getExternalFilesDir(null);
    }

    /**
     * Writes a 300 x 200 red PNG and registers it with the given MIME type and modification time;
     * the time decides the newest-first order checked below.
     */
    private void addMedia(String name, String mime, long modified) throws Exception {
        MediaStoreProvider.add(activity.getContentResolver(), TestMedia.writeImage(folder, name, 300, 200, Color.RED), mime, modified);
    }

    /**
     * Reads the _data path as column 0 and the is_pending flag as column 1 for the row with this
     * display name; the caller must close the cursor, and with no match moveToFirst leaves it on
     * no row, so later reads fail.
     */
    private Cursor row(Uri table, String name) {
        Cursor rows = activity.getContentResolver().query(table, new String[]{"_data", "is_pending"},
                "_display_name=?", new String[]{name}, null);
        rows.moveToFirst();
        return rows;
    }

    @Test
    public void cursorWalksImagesAndVideosNewestFirstWithThumbnails() throws Exception {
        // notes.txt has the newest time (300) but is not an image or video, so only new.png (200)
        // then old.png (100) are expected, giving a count of 2.
        addMedia("old.png", "image/png", 100);
        addMedia("notes.txt", "text/plain", 300);
        addMedia("new.png", "image/png", 200);
        encoder.CreateCursor(activity, 2);
        assertEquals(2, encoder.GetCursorCount());
        assertTrue(encoder.MoveCursorPosition(0, 0));
        assertEquals(new File(folder, "new.png").getPath(), encoder.GetFilePath(0));
        assertEquals(2, encoder.GetMediaType(0));
        assertTrue(encoder.MoveCursorPosition(1, 1));
        assertEquals(new File(folder, "old.png").getPath(), encoder.GetFilePath(1));
        // The 300 x 200 source is fitted into 150 x 150 keeping its aspect ratio: the scale is
        // 0.5, giving 150 x 100 at 4 bytes per pixel, so 60,000 bytes; the size is kept under
        // index 1 while index 0 still reads 0.
        ByteBuffer thumbnail = encoder.GetThumbnailFromCursorPosition(activity, 0, new Size(150, 150), 1);
        assertEquals(150, encoder.GetThumbnailWidth(1));
        assertEquals(100, encoder.GetThumbnailHeight(1));
        assertEquals(150 * 100 * 4, thumbnail.capacity());
        assertEquals(0, encoder.GetThumbnailWidth(0));
        encoder.CloseCursor();
    }

    @Test
    public void cursorMovesStopAtTheEnds() throws Exception {
        addMedia("only.png", "image/png", 1);
        encoder.CreateCursor(activity, 1);
        // Position 1 is past the single row, so the move fails.
        assertFalse(encoder.MoveCursorPosition(1, 0));
        assertTrue(encoder.MoveCursorPosition(0, 0));
        // Stepping back from the first row fails and leaves the position at -1, as on an Android
        // Cursor; stepping forward from the last row likewise fails and leaves it at the count, 1.
        assertFalse(encoder.moveCursorPrevious(0));
        assertEquals(-1, encoder.GetCursorPosition(0));
        assertTrue(encoder.moveCursorNext(0));
        assertFalse(encoder.moveCursorNext(0));
        assertEquals(1, encoder.GetCursorPosition(0));
    }

    private ShadowActivity.IntentForResult pick() {
        MediaEncoder.pickImage(activity, "Gallery", "OnPicked");
        // Idling runs the main-thread work the picker queued, after which the chooser it started
        // for result can be read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedImageIsCopiedAndItsPathSentToTheGame() throws Exception {
        Uri picked = Uri.parse("content://gallery/images/9");
        byte[] image = Files.readAllBytes(TestMedia.writeImage(folder, "p.png", 4, 4, Color.BLUE).toPath());
        // The resolver serves these exact PNG bytes for the arbitrary picked URI, so the byte
        // comparison below shows the copy is unchanged.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        ShadowActivity.IntentForResult chooser = pick();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String message = UnityPlayer.messages.get(0);
        assertTrue(message.startsWith("Gallery.OnPicked: " + activity.getCacheDir()));
        assertArrayEquals(image, Files.readAllBytes(new File(message.substring("Gallery.OnPicked: ".length())).toPath()));
        // A second idle lets the picker fragment's removal run before its tag is checked.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("TENPickerFragment"));
    }

    @Test
    public void cancelledPickSendsAnEmptyPath() {
        ShadowActivity.IntentForResult chooser = pick();
        // A cancelled result with no data still sends one message, with an empty argument.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Gallery.OnPicked: "), UnityPlayer.messages);
    }

    @Test
    public void imageLoadsAsPixelsThenSizeAndSavesIntoPictures() throws Exception {
        File photo = TestMedia.writeImage(folder, "photo.png", 100, 50, Color.GREEN);
        ByteBuffer pixels = encoder.GetImageFromURL(photo.getPath());
        // 100 x 50 pixels at 4 bytes give 20,000 bytes, followed by the width and the height as
        // 4-byte ints at offsets 20,000 and 20,004, for 20,008 in all.
        assertEquals(100 * 50 * 4 + 8, pixels.capacity());
        assertEquals(100, pixels.getInt(20_000));
        assertEquals(50, pixels.getInt(20_004));
        String saved = encoder.saveImage(activity, photo.getPath(), "copy.png");
        try (Cursor row = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "copy.png")) {
            assertEquals(saved, row.getString(0));
            // is_pending 0 means the saved entry is finished, and its _data path must equal the
            // returned one.
            assertEquals(0, row.getInt(1));
        }
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void encodeMediaMuxesVideoWithLoopedAudioIntoMovies() throws Exception {
        File clip = MediaTrackShadow.addTrack(new File(folder, "v.mp4"), TestMedia.video(MediaFormat.MIMETYPE_VIDEO_AVC, 1_000_000), 30, 500, 33_333);
        File music = MediaTrackShadow.addTrack(new File(folder, "a.m4a"), TestMedia.audio(400_000), 4, 200, 100_000);
        String movie = encoder.EncodeMedia(activity, clip.getPath(), music.getPath(), "out.mp4", 0.1f, false);
        try (Cursor row = row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "out.mp4")) {
            assertEquals(0, row.getInt(1));
            assertTrue(new File(row.getString(0)).length() > 0);
        }
        assertTrue(movie.endsWith("Movies/MediaStudio/out.mp4"));
    }

    @Test
    public void encodeMediaWithoutAVideoTrackGivesNull() throws Exception {
        File music = MediaTrackShadow.addTrack(new File(folder, "only-audio.m4a"), TestMedia.audio(400_000), 4, 200, 100_000);
        // The audio-only file is passed as the video source, so with no video track to mux the
        // result is null.
        assertNull(encoder.EncodeMedia(activity, music.getPath(), music.getPath(), "none.mp4", 0f, true));
    }
}
