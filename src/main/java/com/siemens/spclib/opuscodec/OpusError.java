/*
 * Runtime exception for codec failures; checkResult passes non-negative codec results through and
 * throws on negative ones, such as -3.
 */
package com.siemens.spclib.opuscodec;

public class OpusError extends RuntimeException {

  public OpusError() {
    super();
  }

  public OpusError(String detailMessage) {
    super(detailMessage);
  }

  public static int checkResult(int result) {
    if (result < 0) {
      throw new OpusError("Error from codec: " + result);
    }
    return result;
  }

}
