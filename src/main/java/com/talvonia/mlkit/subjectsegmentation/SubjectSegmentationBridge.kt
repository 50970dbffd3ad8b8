/*
 * Exposes static entry points that prefetch one shared ML Kit segmenter client, publish its module
 * state and progress in two volatile fields, and run segmentation requests that return the
 * foreground as PNG bytes through a callback. Each public entry point hands its work to the main
 * looper through onMain. prefetch asks the install manager about the client. It then either
 * initializes the client with delayed retries or requests an install and follows its status
 * updates. segment keys each request by id in pending and arms an init timeout, then a processing
 * timeout. A per-request AtomicBoolean lets at most one success or failure callback through.
 * Requests bracket their work with beginOperation and finishOperation on lifetime. close, or the
 * end of an operation, drops the segmenter once lifetime.canRelease allows it.
 */
package com.talvonia.mlkit.subjectsegmentation

import a8.b_2
import a8.d_2
import a8.e_2
import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import u4.c_2
import u4.f_2
import y7.a_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object SubjectSegmentationBridge {
    private const val TAG = "TalvoniaSubjectSegment"
    /**
     * Delay between prefetch init retries; with at most 10 attempts, the nine retries wait at
     * least 13.5 s in total.
     */
    private const val PREFETCH_INIT_RETRY_DELAY_MS = 1_500L
    private const val PREFETCH_INIT_MAX_ATTEMPTS = 10
    /**
     * Cap on the first phase: segment waits min(35 s, total) for f0() before failing with
     * MODEL_INIT_TIMEOUT.
     */
    private const val MAX_INIT_TIMEOUT_MS = 35_000L
    /**
     * Floor of the total timeout: segment raises any smaller timeoutMs to 70 s.
     */
    private const val MIN_TOTAL_TIMEOUT_MS = 70_000L

    @Volatile
    private var segmenter: d_2? = null

    @Volatile
    private var prefetchStarted = false

    @Volatile
    @JvmStatic
    var moduleState: String = "UNKNOWN"
        private set

    @Volatile
    @JvmStatic
    var moduleProgress: Int = -1
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Active request ids mapped to each request's completion flag; the entry is removed on success
     * or failure, so an id can be reused afterwards.
     */
    private val pending = ConcurrentHashMap<Long, AtomicBoolean>()
    private val lifetime = SubjectSegmenterLifetime()

    @JvmStatic
    fun prefetch(activity: Activity) = onMain {
        // retain() runs on every call, including repeat calls that return at the next line.
        lifetime.retain()
        if (prefetchStarted) return@onMain
        prefetchStarted = true
        moduleState = "CHECKING"
        moduleProgress = -1
        Log.i(TAG, "module check start")

        // runCatching turns a synchronous throw from client creation or the install manager into
        // UNAVAILABLE with the flag cleared.
        activity.runOnUiThread {
            runCatching {
                val client = getOrCreateSegmenter()
                // Captured generation; both listeners drop their reply when it is no longer
                // current or the segmenter field no longer holds this client, so a late reply
                // cannot overwrite newer state.
                val generation = lifetime.generation
                val installManager = c_2.a(activity.applicationContext)
                installManager.h(client)
                    .addOnSuccessListener { result ->
                        if (!lifetime.isCurrent(generation) || segmenter !== client) return@addOnSuccessListener
                        // When w() is true, initialization starts directly; otherwise an install
                        // is requested and its status updates drive the state.
                        if (result.w()) {
                            Log.i(TAG, "module already installed")
                            initializePrefetchedSegmenter(client)
                        } else {
                            requestModuleInstall(installManager, client)
                        }
                    }
                    .addOnFailureListener { error ->
                        if (!lifetime.isCurrent(generation) || segmenter !== client) return@addOnFailureListener
                        moduleState = "FAILED"
                        // Clearing the flag lets a later prefetch or retryPrefetch start a fresh
                        // check.
                        prefetchStarted = false
                        Log.e(TAG, "module availability check failed", error)
                    }
            }.onFailure { error ->
                moduleState = "UNAVAILABLE"
                prefetchStarted = false
                Log.e(TAG, "module prefetch unavailable", error)
            }
        }
    }

    @JvmStatic
    fun retryPrefetch(activity: Activity) = onMain {
        lifetime.retain()
        // Tears down only when the module is not READY, no check is running and no segment call is
        // in flight; otherwise prefetch below either returns early or starts a check on the
        // existing client.
        if (moduleState != "READY" && !prefetchStarted && lifetime.inFlight == 0) {
            resetSegmenter()
        }
        // prefetch retains again, so one retryPrefetch call reaches retain() twice.
        prefetch(activity)
    }

    @JvmStatic
    fun segment(
        activity: Activity,
        bitmap: Bitmap,
        requestId: Long,
        timeoutMs: Long,
        callback: SubjectSegmentationCallback
    ) = onMain {
        // Checked first so a recycled input is never registered in pending and never begins an
        // operation.
        if (bitmap.isRecycled) {
            callback.onFailure(requestId, "INVALID_BITMAP", "Input bitmap is recycled")
            return@onMain
        }
        val completed = AtomicBoolean(false)
        // putIfAbsent makes registration atomic: a duplicate id fails without touching the active
        // request's flag.
        if (pending.putIfAbsent(requestId, completed) != null) {
            callback.onFailure(requestId, "DUPLICATE_REQUEST", "Request id is already active")
            return@onMain
        }
        // Paired with finishOperation; operationReleased limits it to one endOperation per
        // request, even when several completion paths run.
        lifetime.beginOperation()
        val operationReleased = AtomicBoolean(false)

        // Example: timeoutMs 10 000 becomes 70 000, giving 35 000 for init and 35 000 after it;
        // timeoutMs 100 000 gives 35 000 for init and 65 000 for processing.
        val totalTimeoutMs = timeoutMs.coerceAtLeast(MIN_TOTAL_TIMEOUT_MS)
        val initTimeoutRunnable = Runnable {
            // Only requests a release; the operation itself ends later, when a listener on the
            // f0() task calls finishOperation.
            lifetime.requestRelease()
            failOnce(
                requestId,
                completed,
                callback,
                "MODEL_INIT_TIMEOUT",
                "ML Kit initialization timed out"
            )
        }
        // Armed before f0() is called, so a task that never reports still fails the request.
        mainHandler.postDelayed(
            initTimeoutRunnable,
            minOf(MAX_INIT_TIMEOUT_MS, totalTimeoutMs)
        )

        runCatching {
            val client = getOrCreateSegmenter()
            // Each listener on this task removes initTimeoutRunnable first, so the timeout fires
            // only if the task has not finished in time.
            client.f0()
                .addOnSuccessListener {
                    mainHandler.removeCallbacks(initTimeoutRunnable)
                    // If the init timeout already failed the request, processing is skipped and
                    // only the operation is ended in the else branch.
                    if (!completed.get()) {
                        val processTimeoutRunnable = Runnable {
                            lifetime.requestRelease()
                            failOnce(
                                requestId,
                                completed,
                                callback,
                                "PROCESS_TIMEOUT",
                                "ML Kit processing timed out"
                            )
                        }
                        // What is left of the total timeout after initialization, but at least 30 s.
                        val remainingPostInitTimeoutMs =
                            totalTimeoutMs - minOf(MAX_INIT_TIMEOUT_MS, totalTimeoutMs)
                        mainHandler.postDelayed(
                            processTimeoutRunnable,
                            remainingPostInitTimeoutMs.coerceAtLeast(30_000L)
                        )

                        runCatching {
                            // The caller keeps ownership of bitmap; the finally block below
                            // recycles only a distinct result bitmap.
                            val input = a_2.a(bitmap, 0)
                            client.H(input)
                                .addOnSuccessListener { segmentationResult ->
                                    val subject = segmentationResult.a()
                                    try {
                                        // A timeout may already have failed the request; then the
                                        // result is discarded and only recycled.
                                        if (!completed.get()) {
                                            if (subject == null) {
                                                failOnce(
                                                    requestId,
                                                    completed,
                                                    callback,
                                                    "EMPTY_RESULT",
                                                    "ML Kit returned no foreground bitmap"
                                                )
                                            } else {
                                                val output = ByteArrayOutputStream()
                                                // PNG is lossless, so the quality value of 100 does
                                                // not change the output.
                                                if (subject.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                                                    // compareAndSet rather than the earlier get, so a
                                                    // timeout firing in between cannot lead to both a
                                                    // success and a failure callback.
                                                    if (completed.compareAndSet(false, true)) {
                                                        pending.remove(requestId)
                                                        notifySuccess(
                                                            callback,
                                                            requestId,
                                                            output.toByteArray()
                                                        )
                                                    }
                                                } else {
                                                    failOnce(
                                                        requestId,
                                                        completed,
                                                        callback,
                                                        "PNG_ENCODE_FAILED",
                                                        "Could not encode foreground bitmap"
                                                    )
                                                }
                                            }
                                        }
                                    } catch (error: Throwable) {
                                        // Any throw in this block is reported as
                                        // PNG_ENCODE_FAILED; failOnce does nothing if success was
                                        // already sent.
                                        failOnce(
                                            requestId,
                                            completed,
                                            callback,
                                            "PNG_ENCODE_FAILED",
                                            error.message ?: error.javaClass.simpleName
                                        )
                                    } finally {
                                        // The identity check keeps the caller's input from being
                                        // recycled if it comes back as the result.
                                        if (subject != null && subject !== bitmap && !subject.isRecycled) {
                                            subject.recycle()
                                        }
                                    }
                                }
                                .addOnFailureListener { error ->
                                    failOnce(
                                        requestId,
                                        completed,
                                        callback,
                                        "PROCESS_FAILED",
                                        error.message ?: error.javaClass.simpleName
                                    )
                                }
                                .addOnCompleteListener {
                                    // Runs after either listener above, so the process timeout is
                                    // disarmed and the operation ended for every task that
                                    // completes.
                                    mainHandler.removeCallbacks(processTimeoutRunnable)
                                    finishOperation(operationReleased)
                                }
                        }.onFailure { error ->
                            mainHandler.removeCallbacks(processTimeoutRunnable)
                            failOnce(
                                requestId,
                                completed,
                                callback,
                                "PROCESS_FAILED",
                                error.message ?: error.javaClass.simpleName
                            )
                            finishOperation(operationReleased)
                        }
                    } else {
                        finishOperation(operationReleased)
                    }
                }
                .addOnFailureListener { error ->
                    mainHandler.removeCallbacks(initTimeoutRunnable)
                    // Requests a release because this client failed; the segmenter is dropped only
                    // once releaseIfIdle finds lifetime.canRelease true.
                    lifetime.requestRelease()
                    failOnce(
                        requestId,
                        completed,
                        callback,
                        "MODEL_NOT_READY",
                        error.message ?: error.javaClass.simpleName
                    )
                    finishOperation(operationReleased)
                }
        }.onFailure { error ->
            mainHandler.removeCallbacks(initTimeoutRunnable)
            lifetime.requestRelease()
            failOnce(
                requestId,
                completed,
                callback,
                "MLKIT_UNAVAILABLE",
                error.message ?: error.javaClass.simpleName
            )
            finishOperation(operationReleased)
        }
    }

    @JvmStatic
    fun close() {
        onMain {
            // The segmenter is dropped here only if lifetime.canRelease is true; otherwise the
            // check repeats each time an operation finishes.
            lifetime.requestRelease()
            releaseIfIdle()
        }
    }

    /**
     * Synchronized with resetSegmenter, so two callers cannot both build a client, and one cannot
     * be built while another is being closed.
     */
    @Synchronized
    private fun getOrCreateSegmenter(): d_2 {
        // Builds the client lazily from the options built by the e_2 chain and stores it for later
        // calls.
        return segmenter ?: b_2.a(
            e_2.a_2()
                .b()
                .a()
        ).also { segmenter = it }
    }

    @Synchronized
    private fun resetSegmenter(expected: d_2? = null) {
        // With an expected client, the reset applies only if the field still holds it, so a
        // listener for an old client cannot close a newer one.
        if (expected != null && segmenter !== expected) return
        // Close errors are only logged; the fields below are reset regardless.
        runCatching { segmenter?.close() }.onFailure {
            Log.w(TAG, "Error closing segmenter", it)
        }
        segmenter = null
        // Pending listeners for the old client also fail their identity check, since the field is
        // now null.
        lifetime.invalidate()
        prefetchStarted = false
        moduleState = "UNKNOWN"
        moduleProgress = -1
    }

    private fun initializePrefetchedSegmenter(
        client: d_2,
        attempt: Int = 1
    ) {
        val generation = lifetime.generation
        // Skips the attempt when the client was reset or replaced since this call was scheduled.
        if (!lifetime.isCurrent(generation) || segmenter !== client) return
        moduleState = "INSTALLING"
        Log.i(TAG, "prefetched module init attempt=$attempt")
        client.f0()
            .addOnSuccessListener {
                if (!lifetime.isCurrent(generation) || segmenter !== client) return@addOnSuccessListener
                moduleProgress = 100
                moduleState = "READY"
                Log.i(TAG, "module ready attempt=$attempt")
            }
            .addOnFailureListener { error ->
                if (!lifetime.isCurrent(generation) || segmenter !== client) return@addOnFailureListener
                // While a segment call is in flight, the client is left alone, because a reset
                // would close it under that request; the retry below then tries the same client.
                if (lifetime.inFlight == 0) resetSegmenter(client)
                // Read after the reset, so the delayed retry runs only if lifetime is not
                // invalidated again during the 1.5 s wait.
                val retryGeneration = lifetime.generation
                // Attempts run from 1 to 10: attempts 1 to 9 schedule another try, and a failure
                // on attempt 10 sets FAILED.
                if (attempt < PREFETCH_INIT_MAX_ATTEMPTS) {
                    moduleState = "INSTALLING"
                    // A reset cleared the flag; setting it again keeps a prefetch during the delay
                    // from starting a parallel check.
                    prefetchStarted = true
                    Log.w(
                        TAG,
                        "prefetched module init not visible yet; retrying attempt=${attempt + 1}: " +
                                error.message
                    )
                    mainHandler.postDelayed({
                        if (!lifetime.isCurrent(retryGeneration)) return@postDelayed
                        runCatching {
                            // A fresh client is built when the reset closed the previous one.
                            initializePrefetchedSegmenter(
                                getOrCreateSegmenter(),
                                attempt + 1
                            )
                        }.onFailure { retryError ->
                            moduleState = "FAILED"
                            prefetchStarted = false
                            Log.e(TAG, "prefetched module retry unavailable", retryError)
                        }
                    }, PREFETCH_INIT_RETRY_DELAY_MS)
                } else {
                    moduleState = "FAILED"
                    prefetchStarted = false
                    Log.e(
                        TAG,
                        "prefetched module initialization failed after $attempt attempts",
                        error
                    )
                }
            }
    }

    private fun requestModuleInstall(installManager: u4.d_2, client: d_2) {
        val generation = lifetime.generation
        moduleState = "DOWNLOADING"
        Log.i(TAG, "module install requested")
        val listener = object : u4.a_2 {
            override fun onInstallStatusUpdated(update: u4.h_2) {
                if (!lifetime.isCurrent(generation) || segmenter !== client) {
                    installManager.g(this)
                    return
                }
                // Example: a() 30 and b() 120 give 3000 / 120 = 25; a b() of 0 divides by 1
                // instead, and the result is clamped to 0..100.
                update.y()?.let { progress ->
                    moduleProgress =
                        (progress.a() * 100L / (progress.b().takeIf { it > 0L } ?: 1L))
                            .toInt()
                            .coerceIn(0, 100)
                }
                // Other x() values keep the previous state.
                moduleState = when (update.x()) {
                    1, 2, 7 -> "DOWNLOADING"
                    3, 5 -> "FAILED"
                    4, 6 -> "INSTALLING"
                    else -> moduleState
                }
                Log.i(
                    TAG,
                    "module state=$moduleState progress=$moduleProgress installState=${update.x()}"
                )
                // 4 detaches the listener and starts initialization with retries; 3 or 5 detach it
                // and clear prefetchStarted so a retry can start.
                if (update.x() == 4) {
                    moduleProgress = 100
                    installManager.g(this)
                    initializePrefetchedSegmenter(client)
                } else if (
                    update.x() == 3 || update.x() == 5
                ) {
                    prefetchStarted = false
                    installManager.g(this)
                }
            }
        }
        // The listener travels inside the request, so each path below that stops tracking removes
        // it with g.
        val request = f_2.d()
            .a(client)
            .c(listener)
            .b()
        installManager.c(request)
            .addOnSuccessListener { result ->
                if (!lifetime.isCurrent(generation) || segmenter !== client) {
                    installManager.g(listener)
                } else if (result.w()) {
                    installManager.g(listener)
                    initializePrefetchedSegmenter(client)
                } else {
                    Log.i(TAG, "module install request accepted")
                }
            }
            .addOnFailureListener { error ->
                installManager.g(listener)
                if (!lifetime.isCurrent(generation) || segmenter !== client) return@addOnFailureListener
                moduleState = "FAILED"
                prefetchStarted = false
                Log.e(TAG, "module install request failed", error)
            }
    }

    private fun failOnce(
        requestId: Long,
        completed: AtomicBoolean,
        callback: SubjectSegmentationCallback,
        code: String,
        message: String
    ) {
        // Only the first caller for a request gets through; later timeouts or listener failures
        // for the same request do nothing.
        if (completed.compareAndSet(false, true)) {
            pending.remove(requestId)
            Log.e(TAG, "request=$requestId failure code=$code message=$message")
            // A throwing callback is logged, not propagated, so it cannot break the task listener
            // or timeout runnable that called it.
            runCatching { callback.onFailure(requestId, code, message) }
                .onFailure { Log.e(TAG, "request=$requestId Unity failure callback threw", it) }
        }
    }

    private fun releaseIfIdle() {
        if (lifetime.canRelease) {
            resetSegmenter()
        }
    }

    private fun finishOperation(operationReleased: AtomicBoolean) {
        // Blocks a second endOperation for the same request, for example when the init timeout
        // fired and the f0() success path later ends the operation too.
        if (operationReleased.compareAndSet(false, true)) {
            lifetime.endOperation()
            releaseIfIdle()
        }
    }

    private fun notifySuccess(
        callback: SubjectSegmentationCallback,
        requestId: Long,
        pngBytes: ByteArray
    ) {
        // ByteBuffer.wrap shares the array without copying, and the buffer starts at position 0
        // with the PNG's length as its limit.
        runCatching { callback.onSuccess(requestId, ByteBuffer.wrap(pngBytes)) }
            .onFailure { Log.e(TAG, "request=$requestId Unity success callback threw", it) }
    }

    private inline fun onMain(crossinline action: () -> Unit) {
        // Runs inline on the main thread and posts otherwise, so when a call from another thread
        // returns, its work may not have started yet.
        if (Looper.myLooper() === Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }
}
