package app.vpn.control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Android creates this service when a client binds to it, and hands the client its Binder.
 */
public class AppVpnService extends Service {

    private VpnControlServiceImpl service;

    @Override
    public void onCreate() {
        super.onCreate();
        // One Binder per service instance, so every bound client shares one controller and one
        // executor.
        service = new VpnControlServiceImpl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return service;
    }

    @Override
    public void onDestroy() {
        service.destroy();
        super.onDestroy();
    }
}
