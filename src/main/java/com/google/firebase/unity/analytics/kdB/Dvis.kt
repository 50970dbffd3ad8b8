/*
 * A singleton of writable static strings holding keys, tags, message prefixes, a JVM method
 * descriptor and an SQL table definition. Each @JvmField var is read or replaced on its own, with
 * no shared state beyond the object itself. Some texts repeat across fields here and in the other
 * holders; they stay separate values.
 */
package com.google.firebase.unity.analytics.kdB

object Dvis {
    /**
     * The escaped dollar signs keep a literal "$" in the text.
     */
    @JvmField var zipParamName = "\$this\$zip"
    @JvmField var selectorKey4 = "selector"
    @JvmField var firstFrameRenderedKey = "_ffr"
    @JvmField var lastModifiedKey = "last_modified"
    @JvmField var invalidCellResolutionPrefix = "Invalid cell resolution "
    @JvmField var endParenPrefix = "end ("
    @JvmField var thisParamName12 = "<this>"
    @JvmField var internalKeysName = "internal-keys"
    /**
     * Fifteen characters, each meant to be taken on its own; the escapes yield one backslash and
     * one double quote.
     */
    @JvmField var tokenSeparators = "()<>@,;:\\\"/[]?="
    @JvmField var exoPlayerInternalTag = "ExoPlayerImplInternal"
    @JvmField var brushKey = "brush"
    @JvmField var myUserIdKey = "myUserId"
    @JvmField var valueKey2 = "value"
    @JvmField var slashChar = "/"
    @JvmField var invisibleActionsKey = "invisible_actions"
    @JvmField var channelCountKey = "channel-count"
    @JvmField var configKey = "config"
    /**
     * Comma-space before and "=" after, so the build version follows directly.
     */
    @JvmField var buildVersionSeparator = ", buildVersion="
    @JvmField var unnamedParamName = "\$noName_0"
    @JvmField var component5ParamName = "\$this\$component5"
    @JvmField var thisParamName13 = "<this>"
    @JvmField var compositionLocalSourceTag = "C:CompositionLocal.kt#9igjgp"
    @JvmField var measurablesKey = "measurables"
    @JvmField var asyncTaskTimeoutWarning = "Async task is taking too long, cancel it!"
    @JvmField var comparatorKey = "comparator"
    @JvmField var thisFutureLabel = "this future"
    @JvmField var cisSuffix = "_cis"
    @JvmField var otherLabel = "Other"
    /**
     * A JVM method descriptor: two Object parameters in the parentheses and an Object return type
     * after them.
     */
    @JvmField var selectReceiveSignature = "processResultSelectReceiveCatching(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
    @JvmField var trialSuffix = "-trial"
    @JvmField var valuesKey = "values"
    @JvmField var arrayCastError = "null cannot be cast to non-null type kotlin.Array<kotlin.Any?>"
    @JvmField var thisParamName14 = "<this>"
    @JvmField var pfTag = "Pf"
    @JvmField var thisParamName15 = "<this>"
    @JvmField var presentationTimeSeparator = ", presentationTimeUs="
    @JvmField var thisParamName16 = "<this>"
    @JvmField var constructorExceptionPrefix = "An exception happened in constructor of "
    @JvmField var thisParamName17 = "<this>"
    @JvmField var actionField = "action"
    @JvmField var reduceParamName = "\$this\$reduce"
    /**
     * Same text as comparatorKey, kept as a separate var.
     */
    @JvmField var comparatorKey2 = "comparator"
    @JvmField var fallbackKey = "zzf"
    @JvmField var aesHlsParseLogPrefix = "AesHlsPlaylistParser : parse : newURI = "
    @JvmField var resetFailedMessage = "Reset failed."
    @JvmField var comma = ","
    /**
     * IF NOT EXISTS makes a repeat run a no-op. The four-column primary key rejects a second row
     * with the same app_id, event_name, audience_id and filter_id, and NOT NULL on every column
     * rejects missing values.
     */
    @JvmField var createEventFiltersTableSql = "CREATE TABLE IF NOT EXISTS event_filters ( app_id TEXT NOT NULL, audience_id INTEGER NOT NULL, filter_id INTEGER NOT NULL, event_name TEXT NOT NULL, data BLOB NOT NULL, PRIMARY KEY (app_id, event_name, audience_id, filter_id));"
    @JvmField var predicateKey2 = "predicate"
    /**
     * A dotted flag name, kept whole as one key.
     */
    @JvmField var maxBundlesFlag = "measurement.upload.max_bundles"
    @JvmField var sequenceKey = "sequence"
    @JvmField var multiParagraphKey = "multiParagraph"
}
