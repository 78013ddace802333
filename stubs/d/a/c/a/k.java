/*
 * Stand-in for d.a.c.a.k, the receiver of PlayerService's playback events on the app's UI side,
 * which this project does not hold. It writes each call to Android's log, so that a run sees
 * what the UI would be told.
 */
package d.a.c.a;

import android.util.Log;

public class k {
    public void a(String method, Object arguments) {
        Log.d("PlaybackListener", method + " " + arguments);
    }
}
