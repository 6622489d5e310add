package com.siemens.spclib.opuscodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus encoder for 16-bit PCM frames, backed by the pure-Java Concentus codec. It runs at a constant
 * bit rate, so every packet of a frame has the same size (38 bytes at 15200 bit/s, 20 ms).
 */
public class OpusEncoder {

  private io.github.jaredmdobson.concentus.OpusEncoder encoder;

  public void init(int sampleRate, int channels, int application) {
    OpusApplication app = application == 2048 ? OpusApplication.OPUS_APPLICATION_VOIP
        : application == 2051 ? OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
        : OpusApplication.OPUS_APPLICATION_AUDIO;
    try {
      encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, app);
    } catch (OpusException e) {
      throw new OpusError(e.getMessage());
    }
    encoder.setUseVBR(false);
  }

  public void setBitrate(int bitrate) {
    encoder.setBitrate(bitrate);
  }

  /**
   * Encodes one frame of little-endian 16-bit samples into the whole of out.
   * @return the number of bytes written
   */
  public int encode(byte[] pcm, int frameSize, byte[] out) {
    try {
      return OpusError.checkResult(encoder.encode(pcm, 0, frameSize, out, 0, out.length));
    } catch (OpusException e) {
      throw new OpusError(e.getMessage());
    }
  }

  public void close() {
    encoder = null;
  }
}
