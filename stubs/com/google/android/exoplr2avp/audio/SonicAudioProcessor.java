/*
 * Small working replacement for the media player library's audio processing, which no registry
 * here serves. Only the members that AudioRateExport calls are here.
 */
package com.google.android.exoplr2avp.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Changes the speed and pitch of 16-bit PCM in native byte order. Speed over pitch sets the tempo,
 * which overlap-add with a similarity search (WSOLA) changes without touching pitch; linear
 * resampling by the pitch factor then shifts the pitch and the length together. So speed 2 halves
 * the length at the same pitch, and pitch 2 raises it an octave at the same length.
 */
public final class SonicAudioProcessor implements AudioProcessor {
  private float speed = 1f;
  private float pitch = 1f;
  private AudioFormat format;
  private int channels;
  /** Segment, overlap and search lengths in frames. */
  private int segment;
  private int overlap;
  private int search;

  private short[] input = new short[0];
  private int inputFrames;
  private double inputPosition;
  /** The last overlap frames of the previous segment, or null before the first segment. */
  private short[] tail;
  private short[] stretched = new short[0];
  private int stretchedFrames;
  private double resamplePosition;
  private short[] output = new short[0];
  private int outputFrames;
  private boolean inputEnded;

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public void setPitch(float pitch) {
    this.pitch = pitch;
  }

  @Override
  public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != android.media.AudioFormat.ENCODING_PCM_16BIT
        || inputAudioFormat.channelCount < 1 || inputAudioFormat.sampleRate < 1000) {
      throw new UnhandledAudioFormatException(inputAudioFormat);
    }
    format = inputAudioFormat;
    channels = format.channelCount;
    segment = format.sampleRate * 30 / 1000;
    overlap = format.sampleRate * 10 / 1000;
    search = format.sampleRate * 8 / 1000;
    return format;
  }

  @Override
  public boolean isActive() {
    return format != null && (Math.abs(speed - 1f) >= 0.0001f || Math.abs(pitch - 1f) >= 0.0001f);
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int frames = inputBuffer.remaining() / (2 * channels);
    input = ensure(input, inputFrames + frames);
    inputBuffer.slice().order(ByteOrder.nativeOrder()).asShortBuffer()
        .get(input, inputFrames * channels, frames * channels);
    inputBuffer.position(inputBuffer.position() + frames * 2 * channels);
    inputFrames += frames;
    process();
  }

  @Override
  public void queueEndOfStream() {
    inputEnded = true;
    process();
  }

  @Override
  public ByteBuffer getOutput() {
    ByteBuffer buffer = ByteBuffer.allocateDirect(outputFrames * 2 * channels)
        .order(ByteOrder.nativeOrder());
    buffer.asShortBuffer().put(output, 0, outputFrames * channels);
    outputFrames = 0;
    return buffer;
  }

  @Override
  public boolean isEnded() {
    return inputEnded && outputFrames == 0;
  }

  @Override
  public void flush() {
    inputFrames = 0;
    inputPosition = 0;
    tail = null;
    stretchedFrames = 0;
    resamplePosition = 0;
    outputFrames = 0;
    inputEnded = false;
  }

  @Override
  public void reset() {
    flush();
    speed = 1f;
    pitch = 1f;
    format = null;
  }

  private void process() {
    double tempo = speed / pitch;
    int step = segment - overlap;
    while (true) {
      int nominal = (int) Math.round(inputPosition);
      int last = Math.min(nominal + search, inputFrames - segment);
      // Mid-stream the whole search window must be in; at the end a full segment is enough.
      if (inputEnded ? last < nominal : nominal + search + segment > inputFrames) break;
      int start = tail == null ? nominal : bestStart(Math.max(0, nominal - search), last);
      stretched = ensure(stretched, stretchedFrames + step);
      for (int i = 0; i < step * channels; i++) {
        int frame = i / channels;
        int sample = input[start * channels + i];
        if (tail != null && frame < overlap) {
          float weight = (frame + 0.5f) / overlap;
          sample = Math.round(tail[i] * (1f - weight) + sample * weight);
        }
        stretched[stretchedFrames * channels + i] = (short) sample;
      }
      stretchedFrames += step;
      tail = new short[overlap * channels];
      System.arraycopy(input, (start + step) * channels, tail, 0, tail.length);
      inputPosition += step * tempo;
      // Frames before the search window of the next segment are no longer needed.
      int drop = Math.max(0, Math.min((int) inputPosition - search, inputFrames));
      System.arraycopy(input, drop * channels, input, 0, (inputFrames - drop) * channels);
      inputFrames -= drop;
      inputPosition -= drop;
    }
    if (inputEnded && tail != null) {
      stretched = ensure(stretched, stretchedFrames + overlap);
      System.arraycopy(tail, 0, stretched, stretchedFrames * channels, tail.length);
      stretchedFrames += overlap;
      tail = null;
      inputFrames = 0;
    }
    resample();
  }

  /** The start in [from, to] whose first overlap frames best continue the tail. */
  private int bestStart(int from, int to) {
    int best = from;
    double bestScore = Double.NEGATIVE_INFINITY;
    for (int start = from; start <= to; start++) {
      double correlation = 0;
      double energy = 1;
      for (int i = 0; i < overlap * channels; i++) {
        int sample = input[start * channels + i];
        correlation += (double) tail[i] * sample;
        energy += (double) sample * sample;
      }
      double score = correlation / Math.sqrt(energy);
      if (score > bestScore) {
        bestScore = score;
        best = start;
      }
    }
    return best;
  }

  private void resample() {
    while (true) {
      int frame = (int) resamplePosition;
      boolean last = frame + 1 >= stretchedFrames;
      if (frame >= stretchedFrames || (last && !inputEnded)) break;
      float fraction = (float) (resamplePosition - frame);
      output = ensure(output, outputFrames + 1);
      for (int c = 0; c < channels; c++) {
        int a = stretched[frame * channels + c];
        int b = last ? a : stretched[(frame + 1) * channels + c];
        output[outputFrames * channels + c] = (short) Math.round(a + (b - a) * fraction);
      }
      outputFrames++;
      resamplePosition += pitch;
    }
    int drop = Math.min((int) resamplePosition, stretchedFrames);
    System.arraycopy(stretched, drop * channels, stretched, 0, (stretchedFrames - drop) * channels);
    stretchedFrames -= drop;
    resamplePosition -= drop;
  }

  private short[] ensure(short[] buffer, int frames) {
    return buffer.length >= frames * channels
        ? buffer : java.util.Arrays.copyOf(buffer, Math.max(frames * channels, buffer.length * 2));
  }
}
