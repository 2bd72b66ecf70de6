// Stand-in for Google Play services (com.google.android.gms.common.api.Api): the type of LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
