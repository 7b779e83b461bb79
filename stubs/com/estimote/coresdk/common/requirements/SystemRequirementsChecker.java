// Part of the stand-in for the Estimote Android SDK (see README): only its nested type is used.
package com.estimote.coresdk.common.requirements;

public class SystemRequirementsChecker {
    public interface Callback {
    }
}
