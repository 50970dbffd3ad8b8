/*
 * A singleton of reassignable strings: keys, tags, error and format messages, an SQL query and
 * fragments for building messages. Every field is a static, writable @JvmField, read independently
 * of the others. Some are format templates or parameterized SQL, so callers must supply exactly as
 * many arguments as the text has placeholders.
 */
package com.google.firebase.remoteconfiginterop.hlzN

object BEjcnyroTSsh {
    /**
     * Two characters, a double quote and a closing parenthesis, used to close a quoted value
     * within a message.
     */
    @JvmField var closeParenQuote = "\")"
    @JvmField var thisParamName7 = "<this>"
    @JvmField var lifecycleRegisterError = "Failed to register lifecycle callbacks, unexpected context "
    @JvmField var appWidgetKey = "appwidget"
    /**
     * Leading space, so it appends to prior text without extra spacing.
     */
    @JvmField var highAccuracyLabel = " HIGH_ACCURACY"
    @JvmField var triggersSizeSeparator = ", triggers.size = "
    @JvmField var wasSpecifiedSuffix = " was specified"
    @JvmField var apkEntryPrefix = "apk!/"
    @JvmField var internalPlatformName = "internal.platform"
    @JvmField var qrCodeFormat = "QR_CODE"
    @JvmField var operationKey = "operation"
    /**
     * Each escaped dollar keeps a literal "$" rather than opening a string template.
     */
    @JvmField var runningReduceParamName = "\$this\$runningReduceIndexed"
    @JvmField var tooBigForMemorySuffix = " is too big to fit in memory."
    @JvmField var thisParamName8 = "<this>"
    @JvmField var misalignedAnchorPrefix = "Misaligned anchor "
    @JvmField var javaLibraryPathVar = "JAVA_LIBRARY_PATH"
    @JvmField var immutableSetCastError = "null cannot be cast to non-null type androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableSet.TrieNode<E of androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableSet.PersistentHashSetBuilder>"
    @JvmField var actionLabel = "action"
    @JvmField var samplePeriodError = "Sample period should be positive"
    @JvmField var thisParamName9 = "<this>"
    @JvmField var ngmpTitleKey = "NGMP_TITLE"
    @JvmField var importanceKey = "importance"
    @JvmField var selectorField = "selector"
    /**
     * A single line-feed character.
     */
    @JvmField var newlineChar = "\n"
    @JvmField var randomKey = "random"
    @JvmField var tsoaTag = "TSOA"
    @JvmField var motionPhotoXmpParserTag = "MotionPhotoXmpParser"
    @JvmField var uninitializedState = "uninitialized"
    @JvmField var downloadServiceName = "DownloadService"
    @JvmField var experimentStartTimeKey = "experimentStartTime"
    @JvmField var completionHandlerErrorPrefix = "Exception in completion handler "
    @JvmField var tableKey = "table"
    @JvmField var closeParenPeriod = ")."
    /**
     * Holds two %s placeholders; String.format needs two arguments or throws
     * MissingFormatArgumentException. For example, passing 0 and "SECONDS" yields "duration (0
     * SECONDS) must be > 0".
     */
    @JvmField var durationMustBePositiveFormat = "duration (%s %s) must be > 0"
    /**
     * Has one "?" bound to the app id. COUNT(1) always returns one row with one column, which is 0
     * when no row matches.
     */
    @JvmField var conditionalPropertiesCountQuery = "SELECT COUNT(1) FROM conditional_properties WHERE app_id=?"
    @JvmField var heightKey = "height"
    @JvmField var altKey = "alt"
    @JvmField var selectorName = "selector"
    @JvmField var charsetKey = "charset"
    /**
     * One %s placeholder, filled with the name of the checked value.
     */
    @JvmField var nonNegativeFormat = "Not true that %s is non-negative."
    @JvmField var thisParamName10 = "<this>"
    @JvmField var ouSuffix = "_ou"
    @JvmField var measurableKey = "measurable"
    @JvmField var signInServiceAction = "com.google.android.gms.signin.internal.ISignInService"
    @JvmField var thisParamName11 = "<this>"
    @JvmField var textKey = "Text"
    @JvmField var productIdKey = "productId"
    @JvmField var eglInitializeError = "Error in eglInitialize."
    /**
     * One %s placeholder; formatting with -1 gives "warmupPeriod must not be negative: -1".
     */
    @JvmField var warmupPeriodFormat = "warmupPeriod must not be negative: %s"
    @JvmField var openBrace = "{"
    @JvmField var streamUrlKey = "streamurl"
    @JvmField var urlKey = "url"
    @JvmField var classInitError = "Class initialization cannot fail."
    @JvmField var reasonKey = "reason"
}
