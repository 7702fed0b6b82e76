/*
 * Builds classic Google Analytics __utm.gif hit query strings from visitor and session values kept
 * in SharedPreferences. init must run first: it stores the preferences used later, creates or
 * loads the client ID and timestamps, and counts one session per call. generateGA starts a new
 * session through incrementSession after 30 idle minutes, counts hits within a session and puts
 * the values into the __utma and __utmz parts. All session times are Unix seconds.
 */
package adam.bhol;

import android.content.SharedPreferences;

import java.util.Date;

public class GA {

    private long clientID;
    private long firstSession;
    private long lastSession;
    private long currentSession;
    private long sessions;
    /**
     * Hits in the current session; it is not persisted, so it starts at 0 on each init.
     */
    private long count;
    private SharedPreferences prefs;

    public void init(SharedPreferences settings) {
        prefs = settings;
        SharedPreferences.Editor editor = prefs.edit();
        clientID = prefs.getLong("CLIENT_ID", -1);
        if (clientID == -1) {
            // The cast truncates, giving an ID in [1200000000, 1500000000); a random value of 0.5
            // gives 1350000000.
            clientID = (long) ((Math.random() * 300000000) + 1200000000L);
            editor.putLong("CLIENT_ID", clientID);
        }
        firstSession = prefs.getLong("FIRST_SESSION", -1);
        // On the first run, first, last and current sessions are all set to now.
        if (firstSession == -1) {
            currentSession = new Date().getTime() / 1000;
            lastSession = currentSession;
            firstSession = currentSession;
            editor.putLong("FIRST_SESSION", firstSession);
            editor.putLong("LAST_SESSION", firstSession);
            editor.putLong("CURRENT_SESSION", firstSession);
        } else {
            // On later runs, the previous CURRENT_SESSION becomes the last session; if it is
            // missing, firstSession is used instead.
            lastSession = prefs.getLong("CURRENT_SESSION", -1);
            if(lastSession == -1) {
                editor.putLong("LAST_SESSION", firstSession);
                lastSession = firstSession;
            }
            currentSession = new Date().getTime() / 1000;
            editor.putLong("CURRENT_SESSION", currentSession);
        }
        sessions = prefs.getLong("SESSIONS", 0);
        sessions += 1;
        editor.putLong("SESSIONS", sessions);
        editor.commit();
    }

    private void incrementSession() {
        // Resets the hit counter, shifts current to last, stamps a new current time and adds one
        // to the session count.
        count = 0;
        SharedPreferences.Editor editor = prefs.edit();
        lastSession = currentSession;
        editor.putLong("LAST_SESSION", lastSession);
        currentSession = new Date().getTime() / 1000;
        editor.putLong("CURRENT_SESSION", currentSession);
        sessions += 1;
        editor.putLong("SESSIONS", sessions);
        editor.commit();
    }

    public String generateGA(String trackingID, String page, String encoding) {

        // a new session starts after 30 minutes
        if (new Date().getTime() / 1000 - currentSession > 1800) incrementSession();
        // Example: with currentSession 1000 and now 2900, 1900 > 1800 starts a new session
        // (last=1000, current=2900), and count goes from 0 to 1.
        count += 1;
        StringBuilder data = new StringBuilder();
        data.append("__utm.gif");
        data.append("?utmwv=5.4.9dc");
        data.append("&utms=" + count);
        // The random number falls in [500000000, 1500000000).
        data.append("&utmn=" + ((int) (Math.random() * 1000000000) + 500000000));
        data.append("&utmhn=www.bhol.co.il");
        data.append("&utmcs=");
        data.append(encoding);
        data.append("&utmr=-&utmp=" + page);
        // utmht is in milliseconds, unlike the second-based session values.
        data.append("&utmht=" + new Date().getTime());
        data.append("&utmac=" + trackingID);
        data.append("&utmcc=");
        data.append("__utma%3D");
        data.append("130484060");
        data.append(".");
        data.append(clientID);
        data.append(".");
        data.append(firstSession);
        data.append(".");
        data.append(lastSession);
        data.append(".");
        data.append(currentSession);
        data.append(".");
        data.append(sessions);
        // The encoded separator decodes to ";+" between the two cookie values.
        data.append("%3B%2B");
        data.append("__utmz%3D");
        data.append("130484060");
        data.append(".");
        data.append(firstSession);
        data.append(".");
        data.append(sessions);
        data.append(".1.utmcsr%3D(direct)%7Cutmccn%3D(direct)%7Cutmcmd%3D(none)%3B");
        data.append("&utmu=q~");
        return data.toString();
    }

}
