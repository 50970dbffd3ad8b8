/*
 * Declares an empty final class with no fields or methods.
 */
package com.talvonia.hdr;

public final class HdrMarkerT {}
