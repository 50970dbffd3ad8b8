/*
 * Small working replacement for the media player library's audio processing, which no registry
 * here serves. Only the members that AudioRateExport calls are here.
 */
package com.google.android.exoplr2avp.audio;

import java.nio.ByteBuffer;

/** Takes PCM in with queueInput and gives processed PCM back through getOutput. */
public interface AudioProcessor {
  /** Sample rate, channel count and encoding (an android.media.AudioFormat ENCODING_* value). */
  final class AudioFormat {
    public final int sampleRate;
    public final int channelCount;
    public final int encoding;

    public AudioFormat(int sampleRate, int channelCount, int encoding) {
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
      this.encoding = encoding;
    }
  }

  /** Thrown by configure for a format the processor cannot handle. */
  final class UnhandledAudioFormatException extends Exception {
    public UnhandledAudioFormatException(AudioFormat format) {
      super("Unhandled format: " + format.sampleRate + " Hz, " + format.channelCount
          + " channels, encoding " + format.encoding);
    }
  }

  AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

  boolean isActive();

  void queueInput(ByteBuffer inputBuffer);

  void queueEndOfStream();

  ByteBuffer getOutput();

  boolean isEnded();

  void flush();

  void reset();
}
