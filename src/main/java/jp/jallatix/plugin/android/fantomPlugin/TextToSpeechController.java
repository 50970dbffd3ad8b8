/*
 * Speaks text through a single shared Android TextToSpeech engine and reports progress and errors
 * to Unity through UnitySendMessage. speak creates the engine when none exists or the last
 * initialization failed and keeps the text and locale as pending; the engine's onInit then picks a
 * locale and speaks the latest pending text. Once the engine is ready, speak stops current speech,
 * sets the language and speaks at once. Rate and pitch live in static fields clamped to 0.5 to 2.0
 * and are applied before every utterance, and reset discards the engine and restores both to 1.0.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TextToSpeechController {
    /**
     * The one engine shared by all calls; null until speak creates it, and null again after
     * shutdownTts.
     */
    private static TextToSpeech tts = null;
    private static float speechRate = 1.0f;
    private static float speechPitch = 1.0f;
    /**
     * Set when onInit reports a failure or finds no usable locale; the next speak then discards
     * the engine and builds a new one.
     */
    private static boolean initFailed = false;
    /**
     * True from creating an engine until its onInit runs. A speak() in between replaces the pending
     * text and locale, and onInit speaks the latest ones.
     */
    private static boolean initializing = false;
    private static String pendingText = null;
    private static String pendingLocale = null;

    /**
     * Maps engine status and error codes to readable names for the messages sent to Unity.
     */
    public final static Map<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(TextToSpeech.ERROR_SERVICE, "ERROR_SERVICE");
        put(TextToSpeech.ERROR_NETWORK, "ERROR_NETWORK");
        put(TextToSpeech.ERROR_NETWORK_TIMEOUT, "ERROR_NETWORK_TIMEOUT");
        put(TextToSpeech.ERROR_INVALID_REQUEST, "ERROR_INVALID_REQUEST");
        put(TextToSpeech.ERROR_NOT_INSTALLED_YET, "ERROR_NOT_INSTALLED_YET");
        put(TextToSpeech.ERROR, "ERROR");
        put(TextToSpeech.ERROR_OUTPUT, "ERROR_OUTPUT");
        put(TextToSpeech.ERROR_SYNTHESIS, "ERROR_SYNTHESIS");
    }};

    /**
     * Adds the delta to the stored pitch and clamps the sum: from 1.9, a delta of 0.3 gives 2.0.
     * The new value takes effect on the next utterance, not on speech already in progress.
     */
    public final static float adjustPitch(float deltaPitch) {
        speechPitch = PluginUtils.clampFloat(speechPitch + deltaPitch, 0.5f, 2.0f);
        return speechPitch;
    }

    /**
     * Works like adjustPitch for the rate: from 0.6, a delta of -0.5 gives 0.5.
     */
    public final static float adjustRate(float deltaRate) {
        speechRate = PluginUtils.clampFloat(speechRate + deltaRate, 0.5f, 2.0f);
        return speechRate;
    }

    /**
     * Underscores become hyphens so "en_US" parses as the language tag "en-US"; if the tag yields
     * a locale that prints as empty, the string is split by hand instead. The argument must not be
     * null, and selectLocale passes only non-empty strings.
     */
    final static Locale parseLocale(final String locale) {
        Locale temp = Locale.forLanguageTag(locale.replace('_', '-'));
        if (temp != null && !PluginUtils.isEmpty(temp.toString())) {
            return temp;
        }
        return parseLocaleParts(locale);
    }

    /**
     * One part gives a language-only locale, and two or more give language and country; any parts
     * after the second are ignored, so "en_US_POSIX" becomes en_US.
     */
    final static Locale parseLocaleParts(final String locale) {
        String[] parts = splitLocale(locale);

        if (parts == null) return null;
        if (parts.length == 1) {
            try {
                return new Locale(parts[0]);
            } catch (Exception e) {
                return null;
            }
        } else if (parts.length >= 2) {
            try {
                return new Locale(parts[0], parts[1]);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stop and shutdown are guarded separately so a failed stop still lets the engine shut down,
     * and the field is cleared in every case.
     */
    private final static void shutdownTts() {
        if (tts != null) {
            try {
                if (tts.isSpeaking()) tts.stop();
            } catch (Exception ignored) {
            }
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
        }
        tts = null;
    }

    /**
     * The caller's default is used for unknown codes and also replaces the generic "ERROR" name:
     * TextToSpeech.ERROR (-1) with "ERROR_INIT" gives "ERROR_INIT", while a known code such as
     * ERROR_NETWORK keeps its own name. With an empty default, unknown codes give "ERROR_UNKNOWN".
     */
    public final static String getErrorName(final int status, final String defaultErrorName) {
        String errorName = PluginUtils.isEmpty(defaultErrorName) ? "ERROR_UNKNOWN" : defaultErrorName;
        if (errorMessages.containsKey(status)) errorName = errorMessages.get(status);

        if (errorName.equals("ERROR") && !PluginUtils.isEmpty(defaultErrorName)) {
            errorName = defaultErrorName;
        }

        return errorName;
    }

    /**
     * Tries the device default, then English; returns null when the engine supports neither, and
     * also when no engine exists, since isLocaleAvailable then reports false.
     */
    private final static Locale getDefaultLocale() {
        boolean localeAvailable = true;
        Locale locale = Locale.getDefault();
        if (!isLocaleAvailable(locale)) {
            locale = Locale.ENGLISH;
            if (!isLocaleAvailable(locale)) {
                localeAvailable = false;
            }
        }

        if (!localeAvailable) return null;
        return locale;
    }

    /** An empty locale string selects the default locale; any other is parsed. */
    private final static Locale selectLocale(final String locale) {
        return PluginUtils.isEmpty(locale) ? getDefaultLocale() : parseLocale(locale);
    }

    public final static float getPitch() { return speechPitch; }

    public final static float getRate() { return speechRate; }

    /**
     * isLanguageAvailable returns negative codes for a missing or unsupported language, and zero
     * or more for some level of support.
     */
    private final static boolean isLocaleAvailable(Locale locale) {
        return tts != null && tts.isLanguageAvailable(locale) >= 0;
    }

    /**
     * The next speak builds a new engine, because tts is null afterwards.
     */
    public final static void reset() {
        shutdownTts();
        speechPitch = 1.0f;
        speechRate = 1.0f;
    }

    public final static float setPitch(float newPitch) {
        speechPitch = PluginUtils.clampFloat(newPitch, 0.5f, 2.0f);
        return speechPitch;
    }

    public final static float setRate(float newRate) {
        speechRate = PluginUtils.clampFloat(newRate, 0.5f, 2.0f);
        return speechRate;
    }

    /**
     * Returns the engine's registration status, or ERROR if registering threw. The listener
     * forwards only events whose method name is non-empty, each with a fixed text; an error
     * message carries the name from getErrorName together with the code.
     */
    private final static int setUtteranceListener(
        TextToSpeech tts,
        final String gameObject,
        final String onErrorMethod,
        final String onStartMethod,
        final String onDoneMethod,
        final String onStopMethod)
    {
        int status = TextToSpeech.ERROR;
        try {
            status = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onStartMethod)) {
                        UnityPlayer.UnitySendMessage(gameObject, onStartMethod, "onStart");
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onDoneMethod)) {
                        UnityPlayer.UnitySendMessage(gameObject, onDoneMethod, "onDone");
                    }
                }

                // Only the two-argument form reports errors to Unity.
                @Override
                public void onError(String utteranceId) {}

                @Override
                public void onError(String utteranceId, int errorCode) {
                    if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                        String errorName = getErrorName(errorCode, "ERROR_UTTERANCEPROGRESS_LISTENER");
                        UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, errorName + ", status = " + errorCode);
                    }
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onStopMethod)) {
                        UnityPlayer.UnitySendMessage(gameObject, onStopMethod, (interrupted) ? "INTERRUPTED" : "onStop");
                    }
                }
            });
        } catch (Exception ignored) {
        }

        return status;
    }

    /**
     * Rate and pitch are set before every utterance so that changes made since the last one take
     * effect, and QUEUE_FLUSH drops whatever the engine is speaking or has queued. Empty text only
     * updates rate and pitch.
     */
    private final static void speakText(String text, final String utteranceId) {
        if (tts != null) {
            tts.setSpeechRate(speechRate);
            tts.setPitch(speechPitch);
            if (!PluginUtils.isEmpty(text)) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            }
        }
    }

    /**
     * String.split drops trailing empty parts. So "en_" gives ["en"], "-" gives no parts and
     * returns null, "_US" returns null because the language is empty, and "en--US" gives ["en"]
     * because an empty second part cuts off the rest.
     */
    final static String[] splitLocale(final String locale) {
        if (PluginUtils.isEmpty(locale)) return null;

        String[] parts = locale.split("[_\\-]");

        if (parts.length == 1) {
            return (!PluginUtils.isEmpty(parts[0])) ? parts : null;
        } else if (parts.length >= 2) {
            if (PluginUtils.isEmpty(parts[0])) {
                return null;
            } else if (PluginUtils.isEmpty(parts[1])) {
                return new String[]{parts[0]};
            } else {
                return parts;
            }
        }

        return null;
    }

    public static final void speak(
        final Context context,
        final String text,
        final String locale,
        final String gameObject,
        final String onErrorMethod,
        final String onStartMethod,
        final String onDoneMethod,
        final String onStopMethod)
    {
        // Also taken after a failed initialization, so a later call, perhaps with a different
        // locale, starts over with a new engine.
        if (tts == null || initFailed) {
            shutdownTts();
            initializing = true;
            pendingText = text;
            pendingLocale = locale;
            try {
                // onInit runs later and asynchronously, so it reads the text and locale from the
                // pending fields rather than from this call's arguments; only the Unity target
                // names come from this call.
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        initializing = false;
                        if (status == TextToSpeech.SUCCESS) {
                            Locale currentLocale = selectLocale(pendingLocale);
                            if (currentLocale != null) {
                                initFailed = false;
                                tts.setLanguage(currentLocale);

                                // A successful setup is also reported through the error method,
                                // together with the chosen locale.
                                if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                                    UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, "SUCCESS_INIT, status = " + status + ", Locale = " + currentLocale);
                                }

                                speakText(pendingText, context.getPackageName());
                            } else {
                                // No usable locale: mark the failure so the next speak rebuilds
                                // the engine; nothing is spoken.
                                initFailed = true;
                                if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                                    UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, "ERROR_LOCALE_NOT_AVAILABLE, status = " + status + ", Locale = " + currentLocale);
                                }
                            }
                        } else {
                            initFailed = true;
                            if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                                String errorName = getErrorName(status, "ERROR_INIT");
                                UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, errorName + ", status = " + status);
                            }
                        }
                    }
                });
            } catch (Exception ignored) {
                // A constructor failure leaves no engine and reports ERROR_INIT to the error
                // method.
                if (!PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                    UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, "ERROR_INIT");
                }
                tts = null;
                return;
            }
            // The utterance listener is attached right after construction, before onInit has run;
            // a failed registration is reported, but onInit still speaks the pending text.
            if (!PluginUtils.isEmpty(onErrorMethod) || !PluginUtils.isEmpty(onStartMethod) || !PluginUtils.isEmpty(onDoneMethod) || !PluginUtils.isEmpty(onStopMethod)) {
                int status = setUtteranceListener(tts, gameObject, onErrorMethod, onStartMethod, onDoneMethod, onStopMethod);
                if (status != TextToSpeech.SUCCESS && !PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                    String errorName = getErrorName(status, "ERROR_UTTERANCEPROGRESS_LISTENER_REGISTER");
                    UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, errorName + ", status = " + status);
                }
            }
        } else {
            // With an existing engine, current speech is interrupted before the listener may be
            // replaced and the new text spoken.
            stopSpeaking();

            if (!PluginUtils.isEmpty(onErrorMethod) || !PluginUtils.isEmpty(onStartMethod) || !PluginUtils.isEmpty(onDoneMethod) || !PluginUtils.isEmpty(onStopMethod)) {
                int status = setUtteranceListener(tts, gameObject, onErrorMethod, onStartMethod, onDoneMethod, onStopMethod);
                if (status != TextToSpeech.SUCCESS && !PluginUtils.isEmpty(gameObject) && !PluginUtils.isEmpty(onErrorMethod)) {
                    String errorName = getErrorName(status, "ERROR_UTTERANCEPROGRESS_LISTENER_REGISTER");
                    UnityPlayer.UnitySendMessage(gameObject, onErrorMethod, errorName + ", status = " + status);
                    // Unlike the creation path, a failed listener registration here ends the call
                    // without speaking.
                    return;
                }
            }

            // The engine exists but onInit has not run yet, so the newest text and locale
            // overwrite the pending ones and onInit speaks those.
            if (initializing) {
                pendingText = text;
                pendingLocale = locale;
                return;
            }
            Locale currentLocale = selectLocale(locale);
            // When no locale can be selected, the engine keeps its previous language.
            if (currentLocale != null) tts.setLanguage(currentLocale);
            speakText(text, context.getPackageName());
        }
    }

    public final static void stopSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            try { tts.stop(); } catch (Exception ignored) {}
        }
    }
}
