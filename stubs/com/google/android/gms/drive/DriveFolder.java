package com.google.android.gms.drive;

/** Stand-in for a Drive folder. */
public interface DriveFolder extends DriveResource {
}
