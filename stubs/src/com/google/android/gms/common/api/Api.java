// Stand-in for Google Play services' Api (com.google.android.gms.common.api), written for this
// project from its callers: stands for an API a GoogleApiClient is built with; the client stand-in
// reads nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
