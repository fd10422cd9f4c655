package com.evsabex.ismartandroid2.model;

/**
 * A smart lock of the wider app; CameraFullScreenFragment only names the type.
 */
public class SmartLockModel {
}
