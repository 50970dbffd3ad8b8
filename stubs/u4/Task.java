/*
 * Stand-in for the on-device subject segmentation library and its module install service, which no
 * registry here serves, under the minified names that SubjectSegmentationBridge calls. Only those
 * members are here; the module always reports itself available.
 */
package u4;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A result that arrives later; every listener is called on the main looper, in the order added. */
public final class Task<T> {
  public interface OnSuccessListener<T> {
    void onSuccess(T result);
  }

  public interface OnFailureListener {
    void onFailure(Exception error);
  }

  public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
  }

  private static final Handler main = new Handler(Looper.getMainLooper());
  private final List<Runnable> waiting = new ArrayList<>();
  private boolean done;
  private T result;
  private Exception error;

  /** Runs the work now; its result is given out after delayMs on the main looper. */
  public static <T> Task<T> run(java.util.concurrent.Callable<T> work, long delayMs) {
    Task<T> task = new Task<>();
    T result = null;
    Exception error = null;
    try {
      result = work.call();
    } catch (Exception e) {
      error = e;
    }
    T value = result;
    Exception failure = error;
    if (delayMs > 0) main.postDelayed(() -> task.finish(value, failure), delayMs);
    else task.finish(value, failure);
    return task;
  }

  private synchronized void finish(T result, Exception error) {
    this.result = result;
    this.error = error;
    done = true;
    for (Runnable listener : waiting) main.post(listener);
    waiting.clear();
  }

  private synchronized Task<T> listen(Runnable listener) {
    if (done) main.post(listener);
    else waiting.add(listener);
    return this;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
    return listen(() -> { if (error == null) listener.onSuccess(result); });
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    return listen(() -> { if (error != null) listener.onFailure(error); });
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    return listen(() -> listener.onComplete(this));
  }
}
