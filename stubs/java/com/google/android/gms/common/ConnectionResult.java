// Stand-in for Google Play services: the result code that availability checks answer.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS here, while the library also defines failure codes.
     */
    public static final int SUCCESS = 0;
}
