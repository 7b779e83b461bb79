// Part of the stand-in for the Estimote Android SDK (see README): the answer to a cloud request.
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.common.exception.EstimoteCloudException;

public interface CloudCallback<T> {
    void success(T result);

    void failure(EstimoteCloudException e);
}
