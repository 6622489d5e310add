package com.siemens.spclib.opuscodec;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus decoder to 16-bit PCM, backed by the pure-Java Concentus codec.
 */
public class OpusDecoder {

  private io.github.jaredmdobson.concentus.OpusDecoder decoder;

  public void init(int sampleRate, int channels) {
    try {
      decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
    } catch (OpusException e) {
      throw new OpusError(e.getMessage());
    }
  }

  /**
   * Decodes one packet into pcm.
   * @return the number of samples per channel decoded
   */
  public int decode(byte[] packet, short[] pcm, int frameSize) {
    try {
      return OpusError.checkResult(decoder.decode(packet, 0, packet.length, pcm, 0, frameSize, false));
    } catch (OpusException e) {
      throw new OpusError(e.getMessage());
    }
  }

  public void close() {
    decoder = null;
  }
}
