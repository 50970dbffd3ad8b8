/*
 * A singleton holding reassignable string fields: map and bundle keys, log tags, error texts,
 * class names and fragments that get joined into messages. Each field is a @JvmField var, so Java
 * reads and writes it as a plain static field with no getter. Any code can overwrite a field at
 * runtime, and every later reader sees the new text. No field reads another, so there is no setup
 * order or call sequence to keep.
 */
package com.google.android.datatransport.runtime.logging.lq

object FJFAkptkaj {
    @JvmField var mainVersionKey = "mainVersion"
    @JvmField var creditCardExpirationMonthKey = "creditCardExpirationMonth"
    @JvmField var priceAmountMicrosKey = "price_amount_micros"
    @JvmField var emptyString = ""
    @JvmField var mapKey = "map"
    @JvmField var emptyArrayError = "Empty array with no initial value error"
    @JvmField var fileSystemSeparatorKey = "rn.fileSystem.separator"
    /**
     * The leading comma-space and trailing equals sign let a value be appended straight after a
     * preceding field, for example ", rootCause=" plus "IOException".
     */
    @JvmField var rootCauseSeparator = ", rootCause="
    @JvmField var actionKey = "action"
    @JvmField var circleType = "circle"
    @JvmField var dataCollectionEnabledError = "Data Collection is enabled for at least one Subscriber"
    @JvmField var engagementTimeSuffix = "_et"
    @JvmField var resumeBeforeInvokeError = "call to 'resume' before 'invoke' with coroutine"
    @JvmField var elementsKey = "elements"
    /**
     * The leading space is part of the value, so it can follow other text directly without a
     * separator.
     */
    @JvmField var maxStorageSizeLabel = " maxStorageSizeInBytes"
    @JvmField var defaultDrmSessionTag = "DefaultDrmSession"
    /**
     * Shares its text with thisParamName2 and thisParamName3, but each is a separate var, so
     * reassigning one leaves the other two unchanged.
     */
    @JvmField var thisParamName1 = "<this>"
    @JvmField var purchaseRefundEvent = "purchase_refund"
    @JvmField var blockKey = "block"
    @JvmField var hlsMediaPlaylistTag = "DefaultHlsPlaylistTracker:MediaPlaylist"
    @JvmField var emptyString4 = ""
    @JvmField var textPaintKey = "textPaint"
    @JvmField var chronometerCountDownClass = "android.chronometerCountDown"
    @JvmField var hexPrefix = "&H"
    /**
     * The backslash-escaped quotes become literal double quotes inside the message.
     */
    @JvmField var restoredStateError = "Bundle with restored state for the component \"androidx.savedstate.Restarter\" must contain list of strings by the key \"classes_to_restore\""
    @JvmField var wakeLockTag = "WakeLock"
    @JvmField var downloadServiceInitAction = "com.google.android.exoplayer.downloadService.action.INIT"
    /**
     * The escaped dollar sign keeps a literal "$" in the class name instead of starting a Kotlin
     * string template.
     */
    @JvmField var messagingStyleClassName = "androidx.core.app.NotificationCompat\$MessagingStyle"
    @JvmField var transformKey = "transform"
    @JvmField var transformOperation = "transform"
    @JvmField var nodesInterpolationError = "The nodes to be interpolated and resulting nodes cannot be null"
    @JvmField var artistKey = "artist"
    @JvmField var tcfConsentSource = "Consent generated from Tcf"
    @JvmField var loadBatchSizeLabel = " loadBatchSize"
    @JvmField var thisParamName2 = "<this>"
    @JvmField var schedulerNotInitializedWarning = "Scheduler not initialized. Not logging error/warn"
    @JvmField var nullsLastSuffix = ".nullsLast()"
    @JvmField var nonPersonalizedAdsParam = "non_personalized_ads(_npa)"
    @JvmField var elementKey = "element"
    @JvmField var predicateKey = "predicate"
    /**
     * Matches the table name created by createEventFiltersTableSql in Dvis, but the two are
     * independent fields, so changing one does not update the other.
     */
    @JvmField var eventFiltersTable = "event_filters"
    @JvmField var tagKey = "tag"
    @JvmField var softMode = "SOFT"
    @JvmField var metadataBlockPictureKey = "METADATA_BLOCK_PICTURE"
    @JvmField var emptyString2 = ""
    @JvmField var singleLetter = "a"
    @JvmField var sizeAndRateRotatedPrefix = "sizeAndRate.rotated, "
    @JvmField var thisParamName3 = "<this>"
}
