/*
 * Holds another set of public static string fields with no methods, covering error messages, key
 * names, flag names and label fragments. Callers read the fields directly. Because none of them is
 * final, an assignment made anywhere changes the value that every later reader gets.
 */
package androidx.annotation.experimental.Zw;

public class VllQHSizsF {
	public static String scaledBitmapArgumentMessage = "bad argument to getScaledBitmap";
	public static String insetsErrorMessage = "Failed to get insets from AttachInfo. ";
	/**
	 * Starts with ", " and ends with "=", so it reads as a middle fragment in a concatenated
	 * key=value description.
	 */
	public static String rightLabel = ", right=";
	public static String opusExtensionErrorMessage = "Error instantiating Opus extension";
	public static String flagsKey = "flags";
	public static String functionPrefix = "Function ";
	public static String extendValueExpression = "extend(value)";
	public static String remoteInputsKey = "android.support.remoteInputs";
	public static String externalFilesPathName = "external-files-path";
	public static String sampleRateKey = "sample-rate";
	public static String arabicCode = "ar";
	/**
	 * thisMarkerC, thisMarkerD and thisMarkerE all hold "<this>" as three independent fields.
	 */
	public static String thisMarkerC = "<this>";
	public static String thisMarkerD = "<this>";
	public static String keyValuePrefix = "value of key ";
	public static String focusChangeErrorMessage = "Unknown focus change type: ";
	public static String zzjName = "zzj";
	public static String textKey = "text";
	public static String blockKey = "block";
	public static String entryKey = "entry";
	public static String noNameParameter = "$noName_2";
	public static String readFullyExpression = "readFully()";
	public static String localAutofillTreeName = "LocalAutofillTree";
	public static String mediaCodecRendererPrefix = "com.google.android.exoplr2avp.mediacodec.MediaCodecRenderer_";
	public static String sourceKey = "source";
	public static String thisMarkerE = "<this>";
	public static String dummySeekMapFlag = "android.media.mediaparser.exposeDummySeekMap";
	public static String snapshotReadErrorMessage = "Reading a state that was created after the snapshot was taken or in a snapshot that has not yet been applied";
	public static String apiUnavailableName = "API_UNAVAILABLE";
	/**
	 * Holds one double-quote character, escaped with a backslash in the Java literal.
	 */
	public static String quoteMark = "\"";
	public static String cea608Name = "cea608";
	public static String sfixed64ListPackedName = "SFIXED64_LIST_PACKED";
	public static String encoderEosMessage = "NatCorder: MP4Recorder video encoder encountered EOS";
	public static String codecMaxResolutionMessage = "Codec max resolution adjusted to: ";
	public static String contentKey = "content";
	public static String missingDelimiterMessage = "missingDelimiterValue";
	public static String moduleVersionKey = "MODULE_VERSION";
	public static String regexKey = "regex";
	/**
	 * The limit of 5000 exists only inside this message text, and nothing in this class enforces
	 * it.
	 */
	public static String queueLimitMessage = "Queue size limit of 5000 reached.";
}
