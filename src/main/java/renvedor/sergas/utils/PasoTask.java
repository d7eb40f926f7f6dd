/*
 * Runs a MyThread on the AsyncTask background thread. When a Handler was given, it then sends it a
 * message whose bundle maps "message" to "OK". The volatile isRunning flag is true only while run
 * executes. If run throws, no message is sent and the flag stays true.
 */
package renvedor.sergas.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PasoTask extends AsyncTask<Void, Void, Void> {

    MyThread t;
    Handler handler = null;
    private volatile Boolean isRunning = false;

    public PasoTask(MyThread t) {
        this.t = t;
    }

    public PasoTask(MyThread t, Handler handler) {
        this.t = t;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (t != null) {
            isRunning = true;
            t.run();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("message", "OK");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            isRunning = false;
        }
        return null;
    }

    public Boolean isRunning() {
        return isRunning;
    }
}
