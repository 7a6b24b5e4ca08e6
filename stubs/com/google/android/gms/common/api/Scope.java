// Stand-in for Google Play services' Scope (com.google.android.gms.common.api): an OAuth scope a
// GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
