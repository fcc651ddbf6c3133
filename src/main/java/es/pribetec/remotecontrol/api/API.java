/*
 * Builds each server call as a GET of the base address from the string setting that the coviran
 * flag picks, then the action name as the path and the params as the query. Account actions get
 * the saved user and password from credentials(). Each call's thread reads the whole body as UTF-8
 * and hands it to the callback's success, or calls failure on a non-200 status or any exception.
 * The commands pass no callback, so their answer and any failure are dropped. Separate calls are
 * not ordered: two requests started one after the other can finish in either order.
 */
package es.pribetec.remotecontrol.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import es.pribetec.remotecontrol.R;
import es.pribetec.remotecontrol.util.SharedPreferencesUtil;

/**
 * Client of the music-player server. coviran picks the Coviran server or the Pribetec one, whose
 * base addresses are settings (values/settings.xml). Each request runs on its own thread.
 */
public class API {
    private Context context;
    private SharedPreferencesUtil sharedPreferencesUtil;

    public API(Context context) {
        this.context = context;
        this.sharedPreferencesUtil = new SharedPreferencesUtil(context);
    }

    /**
     * The login calls send the user given to them rather than the saved credentials; getUsername
     * sends no password at all.
     */
    public void checkPassword(boolean coviran, String user, String password, APICallbackInterface callback) {
        request(coviran, "checkPassword", "user=" + encode(user) + "&password=" + encode(password), callback);
    }

    public void getUsername(boolean coviran, String user, APICallbackInterface callback) {
        request(coviran, "getUsername", "user=" + encode(user), callback);
    }

    public void getChannels(boolean coviran, APICallbackInterface callback) {
        request(coviran, "getChannels", credentials(), callback);
    }

    public void getCurrentSong(boolean coviran, APICallbackInterface callback) {
        request(coviran, "getCurrentSong", credentials(), callback);
    }

    public void getHistoric(boolean coviran, APICallbackInterface callback) {
        request(coviran, "getHistoric", credentials(), callback);
    }

    /**
     * With a null callback the response is read and then discarded, and a failed request goes
     * unnoticed.
     */
    public void playPause(boolean coviran) {
        request(coviran, "playPause", credentials(), null);
    }

    public void next(boolean coviran) {
        request(coviran, "next", credentials(), null);
    }

    public void volumeUp(boolean coviran) {
        request(coviran, "volumeUp", credentials(), null);
    }

    public void volumeDown(boolean coviran) {
        request(coviran, "volumeDown", credentials(), null);
    }

    public void setChannel(boolean coviran, String channelName) {
        // The channel name is URL-encoded like the other values, so "Jazz Blues Soul" goes out as
        // "Jazz+Blues+Soul".
        request(coviran, "setChannel", credentials() + "&channel=" + encode(channelName), null);
    }

    /**
     * The saved user and password, so the server knows whose player it is.
     */
    private String credentials() {
        // load gives null when nothing is saved, and encode turns null into an empty string, so
        // before a login the query is "user=&password=".
        return "user=" + encode(sharedPreferencesUtil.load("USER")) + "&password=" + encode(sharedPreferencesUtil.load("PASSWORD"));
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch below only wraps the checked
            // exception and is not reached in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void request(boolean coviran, final String action, final String params, final APICallbackInterface callback) {
        // The base is read on the calling thread and joined to the action with no separator, so
        // the setting has to end in a slash for the action to become the path.
        final String base = context.getString(coviran ? R.string.api_coviran : R.string.api_pribetec);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + action + "?" + params).openConnection();
                    try {
                        // Any status other than 200 is thrown here so that it reaches failure
                        // below, even when the server sent a body.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IllegalStateException("HTTP " + connection.getResponseCode());
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        // The bytes are decoded only once they are all read, so a multibyte
                        // character split across two 4096-byte reads still decodes correctly.
                        response = out.toString("UTF-8");
                    } finally {
                        // The disconnect is in finally, so it runs after a good read and after a
                        // thrown status alike.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    if (callback != null) callback.failure();
                    return;
                }
                // success is called outside the try, so an exception thrown inside the callback
                // does not turn into a call to failure.
                if (callback != null) callback.success(response);
            }
        }).start();
    }
}
