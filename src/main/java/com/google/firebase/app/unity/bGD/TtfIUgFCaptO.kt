/*
 * A singleton of reassignable string fields holding keys, log tags, error messages and prefixes or
 * separators for composed messages. Through @JvmField each is exposed as a static field that any
 * Kotlin or Java code can read or overwrite at runtime. The fields are independent and need no
 * initialization order.
 */
package com.google.firebase.app.unity.bGD

object TtfIUgFCaptO {
    /**
     * Same text as thisParamName5 and thisParamName6, yet each field is reassigned on its own.
     */
    @JvmField var thisParamName4 = "<this>"
    @JvmField var checkFailedMessage = "Check failed."
    @JvmField var commaSeparator = ", "
    @JvmField var thisParamName5 = "<this>"
    @JvmField var assertiveLiveness = "Assertive"
    @JvmField var consentSendFailure = "Failed to send consent settings to the service"
    @JvmField var rootKey = "root"
    @JvmField var displayTerminateError = "Error terminating display"
    @JvmField var dynamiteModuleName = "DynamiteModule"
    @JvmField var destinationKey = "destination"
    /**
     * Starts with comma-space and ends with "=", so the id value is concatenated right after it.
     */
    @JvmField var installationIdSeparator = ", firebaseInstallationId="
    @JvmField var keyName = "key"
    @JvmField var positiveArcSeparator = ", isPositiveArc="
    @JvmField var thisParamName6 = "<this>"
    @JvmField var setterParamName = "<set-?>"
    @JvmField var callbackNullError = "Callback must not be null"
    @JvmField var initAction = "init"
    @JvmField var applicationContextName = "firebaseApp.applicationContext"
    @JvmField var placeholderSurfaceError = "Failed to initialize placeholder surface"
    @JvmField var collectionClassName = "kotlin.collections.MutableCollection"
    @JvmField var templateVersionKey = "templateVersion"
    @JvmField var valueKey = "value"
    @JvmField var omxPrefix = "omx."
    @JvmField var sessionLifecycleServiceName = "SessionLifecycleService"
    @JvmField var playServicesUtilName = "GooglePlayServicesUtil"
    /**
     * The trailing space separates the comparison from the number appended after it, e.g. ",
     * version >= 12".
     */
    @JvmField var versionAtLeastSeparator = ", version >= "
    /**
     * Ends with a space, so a path appended to it reads "Could not delete: " followed by the path.
     */
    @JvmField var deleteFailedMessage = "Could not delete: "
    @JvmField var runnableExceptionMessage = "Exception while executing runnable "
    @JvmField var levelKey = "level"
    @JvmField var gmscoreFeatureTrackingFlag = "measurement.gmscore_feature_tracking"
    @JvmField var deliveryMechanismSeparator = ", deliveryMechanism="
    @JvmField var selectorKey = "selector"
    @JvmField var analyticsUpdateAdvisory = "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version."
    /**
     * The trailing "= " leaves room for the map's text to follow directly.
     */
    @JvmField var getStringAsMapLogPrefix = "GetStringAsMap : pairsMap = "
    @JvmField var destructorAccessError = "C++ destructor does not have public access"
    @JvmField var crashlyticsAsyncInitError = "Crashlytics encountered a problem during asynchronous initialization."
    @JvmField var emptyString3 = ""
    @JvmField var appIdKey = "app_id"
    @JvmField var actionName = "action"
    @JvmField var serializingPrefix = "Serializing "
    /**
     * Same text as resumeBeforeInvokeError in FJFAkptkaj; the two are separate fields.
     */
    @JvmField var resumeBeforeInvokeMessage = "call to 'resume' before 'invoke' with coroutine"
    @JvmField var versionNumber = "19.0.2"
    @JvmField var unknownLabel = "Unknown"
    @JvmField var sourceKey = "source"
}
