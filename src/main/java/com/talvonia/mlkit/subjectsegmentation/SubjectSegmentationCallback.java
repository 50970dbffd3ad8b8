package com.talvonia.mlkit.subjectsegmentation;

import java.nio.ByteBuffer;

/**
 * Implemented by the game. SubjectSegmentationBridge calls exactly one of these per request: the
 * foreground as PNG bytes, or a failure code with its message.
 */
public interface SubjectSegmentationCallback {
  void onSuccess(Long requestId, ByteBuffer png);

  void onFailure(Long requestId, String code, String message);
}
