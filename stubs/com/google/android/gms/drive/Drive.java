package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for the Drive Android API's entry point (the API ran inside the Play services app, a
 * host these machines lack). Its DriveApi reads the Drive v2 server named by the system property
 * "drive.root.url" (the local Drive stand-in server, stubs/localdrive, in tests), as the app's
 * Drive client does.
 */
public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
