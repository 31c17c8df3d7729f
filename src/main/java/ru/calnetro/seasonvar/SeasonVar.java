package ru.calnetro.seasonvar;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * The app's client of the site. Every request carries the cookies of the stored login.
 */
public class SeasonVar {

    private Session session;

    SeasonVar(Context context) {
        session = new Session(context);
    }

    /**
     * The site's address, ending in "/". The system property site.url points the app at another
     * server; it is read each time, so a change applies to the next request.
     */
    static String siteUrl() {
        return System.getProperty("site.url", "https://seasonvar.ru/");
    }

    private Connection connect(String path) {
        return Jsoup.connect(siteUrl() + path).cookies(session.getCookies())
                .ignoreContentType(true).ignoreHttpErrors(true);
    }

    /**
     * Sends one request off the main thread; its result is the answer's body, or "" when the site
     * can't be reached.
     */
    static class Request extends AsyncTask<Connection, Void, String> {
        @Override
        protected String doInBackground(Connection... connections) {
            try {
                return connections[0].execute().body();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    private AsyncTask<Connection, Void, String> send(Connection connection) {
        return new Request().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connection);
    }

    /**
     * Returns the season's playlist as JSON text. It is called on the main thread, so the request
     * runs in the background and this waits for its answer.
     */
    String getPlaylist(String secure, String trans, String season_id, String time) {
        try {
            return send(connect("playlist").data("secure", secure, "trans", trans, "id", season_id, "time", time)).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return "";
        }
    }

    void addBookmark(String season_id, String number) {
        send(mark("bookmark", season_id).data("number", number));
    }

    void addWantWatch(String season_id) {
        send(mark("want", season_id));
    }

    void delBookmark(String season_id) {
        send(mark("del", season_id));
    }

    private Connection mark(String type, String season_id) {
        return connect("mark").method(Connection.Method.POST).data("type", type, "id", season_id);
    }

    /**
     * The signed-in user's lists for the home screen, as JSON text. The caller runs it in the
     * background, as it does search and login.
     */
    String getHome() throws IOException {
        return connect("home").execute().body();
    }

    String search(String query) throws IOException {
        return connect("search").data("q", query).execute().body();
    }

    /**
     * Signs in and returns the cookies of the site's answer, empty when the site refuses.
     */
    Map<String, String> login(String login, String password) throws IOException {
        return connect("login").method(Connection.Method.POST).data("login", login, "password", password).execute().cookies();
    }
}
