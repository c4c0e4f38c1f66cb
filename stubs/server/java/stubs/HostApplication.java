package stubs;

import android.app.Application;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host set-up, not app code: the application that Robolectric runs the app in, for the start and
 * the tests (robolectric.properties names it). It starts the stand-in server, with its seed data,
 * declares the advertising-id service unbindable: the Facebook SDK binds it when it starts,
 * and Robolectric would report the bind as done without a service, and grants the manifest's
 * INTERNET permission, as a device's installer does.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET);
        StandInServer.start();
    }
}
