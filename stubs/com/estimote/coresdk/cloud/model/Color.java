// Part of the stand-in for the Estimote Android SDK (see README): a beacon's colour in the cloud,
// only those that the code and the sample data name.
package com.estimote.coresdk.cloud.model;

public enum Color {
    UNKNOWN,
    BLUE
}
