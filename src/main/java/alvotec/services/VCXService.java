/*
 * Background service that, if logging was enabled when it was created, calls VCXLogsUtil.writeLogs
 * once a second on a Timer thread until destroyed.
 */
package alvotec.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import alvotec.Utilities.VCXLogsUtil;

public class VCXService extends Service {
    public static final long NOTIFY_INTERVAL = 1000;
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    private VCXLogsUtil vcxLogsUtil;

    public VCXService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; it runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        vcxLogsUtil = VCXLogsUtil.getInstance(getApplicationContext());
        // The flag is read once here; enabling logs later has no effect until the service is
        // created again.
        if (vcxLogsUtil.getLogsEnable()) {
            // No initial delay; Timer runs tasks one at a time on its single thread, so writes
            // never overlap.
            mTimer.scheduleAtFixedRate(new WriteLogsTimerTask(), 0, NOTIFY_INTERVAL);
        }
    }

    class WriteLogsTimerTask extends TimerTask {
        @Override
        public void run() {

            vcxLogsUtil.writeLogs();
        }
    }


    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            mTimer.cancel();
            Toast.makeText(getApplicationContext(), "Service Stopped", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
