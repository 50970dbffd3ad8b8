/*
 * Holds a pool of string literals as public static fields of one class with no methods, so other
 * code reads a value by class and field name instead of writing the literal inline. The values mix
 * SQL text, map keys, error messages, names and punctuation fragments, and nothing here ties a
 * field to where it is used. None of the fields is final, so any class can reassign one at run
 * time, and every later reader then sees the new value.
 */
package android.support.v4.os.uaP;

public class Wivv {
	public static String openParen = "(";
	/**
	 * thisMarkerA and thisMarkerB hold the same "<this>" text but are separate fields, so
	 * reassigning one leaves the other unchanged.
	 */
	public static String thisMarkerA = "<this>";
	public static String playReadyScheme = "playready";
	public static String unmappedTrackMessage = "Unmapped track with id ";
	public static String defaultName = "default";
	/**
	 * The single "?" is a positional bind parameter in SQL, so whoever runs this query must supply
	 * exactly one argument, the app id.
	 */
	public static String audienceFilterCountQuery = "select count(1) from audience_filter_values where app_id=?";
	public static String typeEnumName = "TYPE_ENUM";
	public static String eventPayloadsKey = "event_payloads";
	public static String unexpectedWriterCloseMessage = "Unexpected writer close()";
	/**
	 * Ends with an open parenthesis and no closing one, so it works as a prefix that the caller
	 * completes by appending more text.
	 */
	public static String seekOutsideGroupMessage = "Cannot seek outside the current group (";
	public static String fastEnumerationName = "FAST_ENUMERATION";
	public static String thisMapLabel = "(this Map)";
	public static String valueKey = "value";
	public static String emptyString = "";
	public static String uuidGeneratorName = "uuidGenerator";
	public static String nullAppMessage = "Null app";
	public static String contentEncodingHeader = "Content-Encoding";
	/**
	 * Begins with a comma and ends with a closing parenthesis, so it fits as a tail appended after
	 * other text rather than as a standalone message.
	 */
	public static String nanosSuffix = ", NANOS)";
	public static String invalidLabel = "Invalid";
	public static String composableRememberTag = "C(remember):Composables.kt#9igjgp";
	public static String arrayDequeEmptyMessage = "ArrayDeque is empty.";
	public static String xtSuffix = "_xt";
	public static String sampleRateCapsKey = "sampleRate.aCaps";
	public static String addOtherExpression = "this.add(other)";
	public static String refreshRateErrorMessage = "Unable to query display refresh rate";
	public static String activityTransitionUnsetMessage = "Activity transition type not set.";
	public static String percentDownloadedKey = "percent_downloaded";
	public static String paragraphIntrinsicsKey = "paragraphIntrinsics";
	public static String actionKey = "action";
	public static String elementsKey = "elements";
	public static String titleKey = "title";
	public static String remoteModuleLoadError = "Failed to load remote module: ";
	public static String predicateKey = "predicate";
	public static String negativeLimitMessage = "limit is negative";
	public static String composedReceiverName = "$this$composed";
	public static String deferredFirstOpenFlag = "measurement.service.deferred_first_open";
	public static String questionMark = "?";
	public static String thisMarkerB = "<this>";
	public static String osKey = "os";
	public static String unknownTypeMessage = "Unknown type ";
	public static String dashSeparator = "-";
	public static String titleName = "title";
	public static String hashSeparator = "#";
	public static String filesKey = "files";
	/**
	 * "java.vm.name" is a standard Java system property name, readable through System.getProperty.
	 */
	public static String vmNameKey = "java.vm.name";
	public static String readOnlyCollectionMessage = "Operation is not supported for read-only collection";
	public static String noneLabel = "None";
}
