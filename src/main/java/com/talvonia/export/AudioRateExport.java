/*
 * Builds a temporary AAC track as long as a video, taken from a source audio file played at a
 * chosen speed while keeping its pitch. prepare reads the video duration and decodes the needed
 * span of source audio into a 16-bit PCM cache file. It then streams that PCM through Sonic
 * time-stretching into AacWriter, which encodes it and muxes it into an .m4a in the cache. When
 * the source is too short, reading loops back to its beginning. The PCM file is deleted in the
 * finally block, and the .m4a is kept and its path returned only on success.
 */
package com.talvonia.export;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.SonicAudioProcessor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioRateExport {
  /**
   * Wait in microseconds (10 ms) for every codec buffer dequeue.
   */
  private static final long WAIT_US = 10_000;
  /**
   * Consecutive waits without progress before decoding or encoding is treated as stalled, which is
   * on the order of 30 seconds at 10 ms each.
   */
  private static final int MAX_IDLE = 3_000;

  /**
   * rate is the speed, from 0.25 to 4; startSeconds is an offset into the source audio that wraps
   * at the source's length.
   */
  public static String prepare(
      Context context,
      String videoPath,
      String audioPath,
      float startSeconds,
      float rate)
      throws IOException, AudioProcessor.UnhandledAudioFormatException {
    if (!Float.isFinite(rate) || rate < 0.25f || rate > 4f
        || !Float.isFinite(startSeconds) || startSeconds < 0f) {
      throw new IOException("Invalid audio rate parameters");
    }
    File pcm = File.createTempFile("talvonia-rate-", ".pcm", context.getCacheDir());
    File audio = File.createTempFile("talvonia-rate-", ".m4a", context.getCacheDir());
    MediaExtractor videoExtractor = new MediaExtractor();
    MediaExtractor audioExtractor = new MediaExtractor();
    boolean completed = false;
    try {
      open(videoExtractor, context, videoPath);
      MediaFormat output = videoExtractor.getTrackFormat(
          select(videoExtractor, "video/"));
      long outputDurationUs = output.getLong(MediaFormat.KEY_DURATION);
      if (outputDurationUs <= 0) throw new IOException("Invalid output duration");

      open(audioExtractor, context, audioPath);
      // The longest duration declared by any track in the audio file, not only by its audio track.
      long sourceDurationUs = assetDuration(audioExtractor);
      MediaFormat inputFormat = audioExtractor.getTrackFormat(
          select(audioExtractor, "audio/"));
      int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // At least 1, so the modulo below never divides by zero; 10 s at 44100 Hz gives 441000.
      long totalFrames = Math.max(1, Math.round(sourceDurationUs * sampleRate / 1e6));
      long sourceStart =
          Math.round(startSeconds * sampleRate) % totalFrames;
      // Source frames consumed to fill the video: a 6 s video at speed 2 and 44100 Hz needs
      // 529200.
      long outputFrames = (long) Math.ceil(outputDurationUs * rate * sampleRate / 1e6d);
      long sourceFrames = sourceStart + outputFrames;
      // Start 110250 plus 529200 frames gives 639450, which is beyond 441000, so the read wraps
      // and the whole source is decoded from its beginning.
      boolean wraps = sourceFrames > totalFrames;
      long decodedFrames = wraps ? totalFrames : sourceFrames;
      try (RandomAccessFile fileStore = new RandomAccessFile(pcm, "rw")) {
        // Two bytes per sample per channel, matching the 16-bit PCM that decode writes.
        long bytesPerFrame = (long) channelCount * 2;
        // Sized before decoding so every frame offset the copy loop reads lies inside the file;
        // multiplyExact throws instead of overflowing.
        fileStore.setLength(Math.multiplyExact(decodedFrames, bytesPerFrame));
        if (!wraps) {
          // Only the non-wrapping case seeks, to a sync sample at or before the start; decode
          // places output by timestamp, so earlier frames land at their own offsets.
          audioExtractor.seekTo(sourceStart * 1_000_000 / sampleRate, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        decode(audioExtractor, inputFormat, fileStore, decodedFrames, sampleRate, channelCount);

        try (AacWriter writer = new AacWriter(audio, sampleRate, channelCount,
            (long) Math.ceil(outputDurationUs * sampleRate / 1e6d))) {
          SonicAudioProcessor processor = new SonicAudioProcessor();
          try {
            processor.setSpeed(rate);
            processor.setPitch(1f);
            processor.configure(new AudioProcessor.AudioFormat(sampleRate, channelCount,
                AudioFormat.ENCODING_PCM_16BIT));
            // flush applies the format set by configure; Sonic is not ready to take input until
            // then.
            processor.flush();
            int frames = 4096;
            byte[] sourceBytes = new byte[frames * channelCount * 2];
            ByteBuffer sourceBuffer =
                ByteBuffer.allocateDirect(sourceBytes.length).order(ByteOrder.nativeOrder());
            while (outputFrames > 0) {
              // Never reads past the source end: with 100 frames left, this pass reads 100 and
              // sourceStart then wraps to 0.
              int framesRead = (int) Math.min(frames, Math.min(outputFrames, totalFrames - sourceStart));
              int bytes = framesRead * channelCount * 2;
              fileStore.seek(sourceStart * bytesPerFrame);
              fileStore.readFully(sourceBytes, 0, bytes);
              ((Buffer) sourceBuffer).clear();
              sourceBuffer.put(sourceBytes, 0, bytes);
              ((Buffer) sourceBuffer).flip();
              // At speed 1 Sonic reports itself inactive, and the PCM goes straight to the writer.
              if (processor.isActive()) {
                processor.queueInput(sourceBuffer);
                writer.writePcm(processor.getOutput());
              } else {
                writer.writePcm(sourceBuffer);
              }
              outputFrames -= framesRead;
              sourceStart = (sourceStart + framesRead) % totalFrames;
            }
            if (processor.isActive()) {
              // End of stream lets Sonic release the samples it still holds; the loop drains them
              // until it reports ended.
              processor.queueEndOfStream();
              while (!processor.isEnded()) writer.writePcm(processor.getOutput());
            }
            // Must run inside the writer's try so the padded, finished stream is written before
            // close.
            writer.finish();
          } finally {
            processor.reset();
          }
        }
      }
      // Set only after the writer closed without error, so an exception anywhere deletes the
      // partial .m4a below.
      completed = true;
      return audio.getAbsolutePath();
    } finally {
      videoExtractor.release();
      audioExtractor.release();
      pcm.delete();
      if (!completed) audio.delete();
    }
  }

  /**
   * content: and file: strings are parsed as URIs; anything else is passed on as a plain path.
   */
  private static void open(MediaExtractor extractor, Context context, String path) throws IOException {
    if (path.startsWith("content:") || path.startsWith("file:")) {
      extractor.setDataSource(context, Uri.parse(path), null);
    } else {
      extractor.setDataSource(path);
    }
  }

  /**
   * Picks the first track whose MIME starts with the prefix and selects it, so that reads return
   * only that track's samples.
   */
  private static int select(MediaExtractor extractor, String mime) throws IOException {
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mime)) {
        extractor.selectTrack(i);
        return i;
      }
    }
    throw new IOException("Missing " + mime + " track");
  }

  private static long assetDuration(MediaExtractor extractor) throws IOException {
    long duration = 0;
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      if (format.containsKey(MediaFormat.KEY_DURATION)) {
        duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
      }
    }
    if (duration <= 0) throw new IOException("Invalid source duration");
    return duration;
  }

  private static void decode(
      MediaExtractor extractor, MediaFormat inputFormat, RandomAccessFile output,
      long requiredFrames, int sampleRate, int channelCount) throws IOException {
    MediaCodec decoder = MediaCodec.createDecoderByType(
        inputFormat.getString(MediaFormat.KEY_MIME));
    boolean started = false;
    try {
      // Requests 16-bit output; the format-change check below rejects any other encoding.
      inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
      decoder.configure(inputFormat, null, null, 0);
      decoder.start();
      started = true;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean outputDone = false;
      int idle = 0;
      byte[] frameBytes = new byte[0];
      while (!outputDone) {
        boolean progressed = false;
        if (!inputDone) {
          int index = decoder.dequeueInputBuffer(WAIT_US);
          if (index >= 0) {
            ByteBuffer input = decoder.getInputBuffer(index);
            ((Buffer) input).clear();
            int size = extractor.readSampleData(input, 0);
            // A negative size means no samples remain, so an end-of-stream buffer is queued.
            if (size < 0) {
              decoder.queueInputBuffer(index, 0, 0, 0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              decoder.queueInputBuffer(index, 0, size,
                  extractor.getSampleTime(), 0);
              extractor.advance();
            }
            progressed = true;
          }
        }
        // Output is polled on every pass, even when no input was queued, so the decoder keeps
        // draining.
        int index = decoder.dequeueOutputBuffer(info, WAIT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat format = decoder.getOutputFormat();
          // Output is placed by frame index, so any change of rate, channel count or sample
          // encoding aborts the decode.
          if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != sampleRate
              || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != channelCount
              || (format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                  && format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                      != AudioFormat.ENCODING_PCM_16BIT)) {
            throw new IOException("Unsupported PCM format change");
          }
          progressed = true;
        } else if (index >= 0) {
          try {
            // Placement by timestamp: 0.5 s at 44100 Hz lands at frame 22050; a buffer stamped -10
            // ms starts at -441, so its first 441 frames are skipped and the rest go to frame 0.
            long framePosition = Math.round(info.presentationTimeUs * sampleRate / 1e6);
            int skipFrames = (int) Math.max(0, -framePosition);
            long writeFrame = Math.max(0, framePosition);
            // Clipped so nothing is written at or beyond requiredFrames.
            int writableFrames = (int) Math.max(0,
                Math.min(info.size / (channelCount * 2) - skipFrames, requiredFrames - writeFrame));
            int bytes = writableFrames * channelCount * 2;
            // Codec-config buffers hold setup data, not audio.
            if (bytes > 0
                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              ByteBuffer decoded = decoder.getOutputBuffer(index);
              ((Buffer) decoded).position(info.offset + skipFrames * channelCount * 2);
              if (frameBytes.length < bytes) frameBytes = new byte[bytes];
              decoded.get(frameBytes, 0, bytes);
              output.seek(writeFrame * channelCount * 2);
              output.write(frameBytes, 0, bytes);
            }
            // Stops at end of stream or once this buffer reaches the required frame count.
            long decodedFrames = framePosition + info.size / (channelCount * 2);
            outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                || decodedFrames >= requiredFrames;
          } finally {
            // Returns the buffer to the codec on every path, including when writing throws.
            decoder.releaseOutputBuffer(index, false);
          }
          progressed = true;
        }
        // Counts only consecutive passes that neither fed input nor got output.
        idle = progressed ? 0 : idle + 1;
        if (idle > MAX_IDLE) throw new IOException("Audio decoder stalled");
      }
    } finally {
      try {
        // stop only after a successful start; release runs even if stop throws.
        if (started) decoder.stop();
      } finally {
        decoder.release();
      }
    }
  }

  /**
   * Encodes interleaved 16-bit PCM to AAC-LC at 192 kbit/s and muxes it into MPEG-4. framesToWrite
   * caps the accepted input, and the muxer gets its track when the encoder first reports its
   * output format.
   */
  private static final class AacWriter implements AutoCloseable {
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int sampleRate;
    private final int frameBytes;
    private long framesWritten;
    private long framesToWrite;
    private boolean encoderStarted;
    private boolean muxerStarted;
    private boolean endOfStream;
    private int track;
    private int idle;

    AacWriter(File audio, int sampleRate, int channelCount, long expectedFrames)
        throws IOException {
      framesToWrite = expectedFrames;
      this.sampleRate = sampleRate;
      this.frameBytes = channelCount * 2;
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      try {
        MediaFormat format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 192_000);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        encoderStarted = true;
        muxer = new MediaMuxer(audio.getAbsolutePath(),
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      } catch (IOException | RuntimeException exception) {
        // Releases what was created before rethrowing, so a failed constructor leaves no codec
        // open.
        close(); throw exception;
      }
    }

    void writePcm(ByteBuffer pcm) throws IOException {
      while (pcm.hasRemaining()) {
        // Past the cap, the rest of the buffer is marked consumed and dropped, so callers stop
        // looping.
        if (framesWritten >= framesToWrite) {
          ((Buffer) pcm).position(pcm.limit());
          break;
        }
        int index = encoder.dequeueInputBuffer(WAIT_US);
        if (index >= 0) {
          ByteBuffer input = encoder.getInputBuffer(index);
          ((Buffer) input).clear();
          // Only whole frames that fit both the encoder buffer and the remaining cap are taken.
          int framesReadable = Math.min(input.remaining(), pcm.remaining()) / frameBytes;
          int framesAccepted = (int) Math.min(framesReadable, framesToWrite - framesWritten);
          int size = framesAccepted * frameBytes;
          // Zero would mean the encoder buffer holds less than one frame, and the loop would never
          // advance.
          if (size == 0) throw new IOException("Unaligned encoder PCM buffer");
          int oldLimit = pcm.limit();
          ((Buffer) pcm).limit(pcm.position() + size);
          input.put(pcm);
          ((Buffer) pcm).limit(oldLimit);
          encoder.queueInputBuffer(index, 0, size,
              framesWritten * 1_000_000 / sampleRate, 0);
          framesWritten += framesAccepted;
          idle = 0;
        }
        // Drained after each attempt so the encoder's output queue never blocks its input.
        drainEncoder();
      }
    }

    /**
     * Raises the cap to whole AAC blocks plus one: 1000 frames become (1000+1023)/1024 = 1, plus
     * 1, times 1024 = 2048, filled from a zeroed buffer; then end of stream is queued and drained.
     */
    void finish() throws IOException {
      // Pad with silence to a whole number of 1024-frame AAC blocks plus one extra block.
      framesToWrite = ((framesToWrite + 1023) / 1024 + 1) * 1024;
      ByteBuffer silence = ByteBuffer.allocateDirect(4096 * frameBytes);
      while (framesWritten < framesToWrite) {
        ((Buffer) silence).clear();
        writePcm(silence);
      }
      while (true) {
        // End of stream needs a free input buffer, so output is drained while waiting for one.
        int index = encoder.dequeueInputBuffer(WAIT_US);
        if (index >= 0) {
          encoder.queueInputBuffer(index, 0, 0,
              framesWritten * 1_000_000 / sampleRate,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          break;
        }
        drainEncoder();
      }
      while (!endOfStream) drainEncoder();
      // Cleared after stopping so that close does not stop the muxer a second time.
      muxer.stop();
      muxerStarted = false;
    }

    /**
     * Handles at most one dequeue per call; callers loop.
     */
    private void drainEncoder() throws IOException {
      int index = encoder.dequeueOutputBuffer(info, WAIT_US);
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The track is added from the encoder's real output format and must precede any sample
        // write.
        track = muxer.addTrack(encoder.getOutputFormat());
        muxer.start();
        muxerStarted = true;
        idle = 0;
        return;
      }
      if (index < 0) {
        // Counts consecutive empty dequeues across writePcm and finish.
        if (++idle > MAX_IDLE) throw new IOException("Audio encoder stalled");
        return;
      }
      try {
        if (info.size > 0
            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          if (!muxerStarted) throw new IOException("AAC output before track format");
          ByteBuffer output = encoder.getOutputBuffer(index);
          ((Buffer) output).position(info.offset);
          ((Buffer) output).limit(info.offset + info.size);
          muxer.writeSampleData(track, output, info);
        }
        // finish loops until this flag is set.
        endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      } finally {
        encoder.releaseOutputBuffer(index, false);
      }
      idle = 0;
    }

    /**
     * Muxer first, then encoder; the nested finally blocks still release each one if a stop
     * throws.
     */
    @Override public void close() {
      try { if (muxer != null) { try { if (muxerStarted) muxer.stop(); } finally { muxer.release(); } } }
      finally { try { if (encoderStarted) encoder.stop(); } finally { encoder.release(); } }
    }
  }
}
