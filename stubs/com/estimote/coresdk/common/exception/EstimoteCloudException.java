// Part of the stand-in for the Estimote Android SDK (see README): a failed cloud request.
package com.estimote.coresdk.common.exception;

public class EstimoteCloudException extends Exception {
    public EstimoteCloudException(String message) {
        super(message);
    }
}
