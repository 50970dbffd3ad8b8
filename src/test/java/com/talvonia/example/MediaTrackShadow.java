package com.talvonia.example;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Media files for runs under Robolectric: a MediaExtractor that reads tracks put here by path,
 * each a format and a list of samples at fixed steps, with seeking and one read position per
 * track as a device's extractor has them. Every sample is a sync sample.
 */
@Implements(MediaExtractor.class)
public class MediaTrackShadow {
    private static final Map<String, List<Track>> files = new HashMap<>();

    static final class Track {
        final MediaFormat format;
        final byte[][] samples;
        final long stepUs;

        Track(MediaFormat format, byte[][] samples, long stepUs) {
            this.format = format;
            this.samples = samples;
            this.stepUs = stepUs;
        }
    }

    /** Puts a track into the file at path: the samples follow each other every stepUs. */
    public static void addTrack(String path, MediaFormat format, byte[][] samples, long stepUs) {
        files.computeIfAbsent(path, p -> new ArrayList<>()).add(new Track(format, samples, stepUs));
    }

    /** Puts a track of count samples of sampleBytes each, holding a quiet 16-bit sine wave. */
    public static File addTrack(File file, MediaFormat format, int count, int sampleBytes, long stepUs) {
        byte[][] samples = new byte[count][sampleBytes];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < sampleBytes; j += 2) samples[i][j] = (byte) (Math.sin((i * sampleBytes + j) * 0.025) * 100);
        addTrack(file.getAbsolutePath(), format, samples, stepUs);
        return file;
    }

    @Resetter
    public static void reset() {
        files.clear();
    }

    private List<Track> tracks = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private int[] positions = new int[0];

    @Implementation
    protected void setDataSource(String path) throws java.io.IOException {
        List<Track> found = files.get(path);
        if (found == null) throw new java.io.IOException("No media at " + path);
        tracks = found;
        positions = new int[found.size()];
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws java.io.IOException {
        setDataSource(uri.getPath());
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    /** The selected track whose next sample comes first, or -1 when all have ended. */
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        for (int index : selected) {
            Track track = tracks.get(index);
            if (positions[index] >= track.samples.length) continue;
            if (next < 0 || positions[index] * track.stepUs < positions[next] * tracks.get(next).stepUs) next = index;
        }
        return next;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = getSampleTrackIndex();
        if (index < 0) return -1;
        byte[] sample = tracks.get(index).samples[positions[index]];
        ByteBuffer target = buffer.duplicate();
        target.clear();
        target.position(offset);
        target.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int index = getSampleTrackIndex();
        if (index < 0) return false;
        positions[index]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected long getSampleTime() {
        int index = getSampleTrackIndex();
        return index < 0 ? -1 : positions[index] * tracks.get(index).stepUs;
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    /** Every sample is a sync sample, so each mode lands on the nearest sample at or before or after. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int index : selected) {
            Track track = tracks.get(index);
            long at = Math.max(0, timeUs);
            int sample = (int) (mode == MediaExtractor.SEEK_TO_NEXT_SYNC
                    ? (at + track.stepUs - 1) / track.stepUs : at / track.stepUs);
            positions[index] = Math.min(sample, track.samples.length);
        }
    }

    @Implementation
    protected void release() {
        tracks = new ArrayList<>();
        selected.clear();
    }
}
