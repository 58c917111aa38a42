// Stand-in for Google Play services: thrown when they are present but need repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
