package cz.evdalio.eunicapp.customclasses;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ScheduledService extends IntentService {

    /**
     * The name labels the worker thread; each intent is only logged.
     */
    public ScheduledService() {
        super("Event notification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("debug", "Ring Rind !");
    }
}
