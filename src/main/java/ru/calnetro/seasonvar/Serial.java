/*
 * Shows one season page of a serial. A background Task fetches the page with the stored session
 * cookies and scrapes the title, cover, description, season list, lock notices and values from
 * inline scripts into activity fields. On the UI thread it then fills the views and hands the
 * playlist JSON from SeasonVar.getPlaylist to setPlaylist. Tapping an episode plays its file in an
 * external video app, after an interstitial ad when one is loaded, and tapping an entry with a
 * nested playlist swaps the grid to it until Back. The want-to-watch button and long presses store
 * marks keyed by season_id, and picking a season in dialog 1 reruns Task with that season's link.
 */
package ru.calnetro.seasonvar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Serial extends MenuActivity {

    /**
     * Scraping in doInBackground writes straight into the activity's fields, and onPostExecute
     * reads those same fields, so each run replaces what the previous load left. The result is
     * null on success or a message to show as a toast on failure.
     */
    class Task extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // strings[0] is a site-relative path, either the intent's link extra or an entry of
            // season_links, where '/serial' has already been cut to 'serial'.
            String url_full = SeasonVar.siteUrl() + strings[0];
            // A fresh Session per run, so getCookies reads the cookies currently stored in
            // preferences; with none stored it gives an empty map and the request is sent without
            // cookies.
            session = new Session(getApplicationContext());
            // Cleared before each fetch so that a rewind mark or a lock from the previously loaded
            // season does not carry over when the page has none.
            rewind = "";
            locked = false;
            other_player = false;
            try {
                doc = Jsoup.connect(url_full).cookies(session.getCookies())
                        .get();

                // Both ids come from data attributes of the same info block; if the block is
                // missing, Jsoup's attr yields an empty string rather than null.
                serial_id = doc.select("div.pgs-sinfo").attr("data-id-serial");
                season_id = doc.select("div.pgs-sinfo").attr("data-id-season");
                // Strips the fixed leading and trailing words from the heading and pads slashes,
                // e.g. 'Сериал A/B онлайн' becomes 'A / B'.
                title = doc.select("h1.pgs-sinfo-title").text().replace("Сериал ", "").replace(" онлайн", "").replace("/", " / ");
                image = doc.select("div.pgs-sinfo-imgwrap").select("img").attr("src");
                description = doc.select("div.pgs-sinfo-info p[itemprop='description']").text();
                String pgs_player_block = doc.select("div.pgs-player-block").text().trim();
                String pgs_msg = doc.select("div.pgs-msg").text().trim();
                // Both checks compare the whole trimmed text with a fixed notice, so any change in
                // the page's wording leaves the flag false.
                if(pgs_player_block.equals("По просьбе правообладателя, сезон заблокирован для вашей страны.")) locked = true;
                if(pgs_msg.equals("Уважаемые зрители, демонстрация данного сериала осуществляется через плеер правообладателя. Администрация сайта сожалеет, что не может предоставить вам возможность выбора плеера.")) other_player = true;

                Elements js = doc.select("script");

                Pattern secureMark = Pattern.compile("(?is)'secureMark': '(.+?)'");
                Pattern time_pattern = Pattern.compile("(?is)'time': (.+?) ");
                // onPostExecute treats a captured '-1' as marked want-to-watch, any other
                // non-empty value as a reason to hide the button, and empty as no mark.
                Pattern rewind_pattern = Pattern.compile("(?is)#rewind=(.+?)_seriya");

                // Every pattern runs over every script and each find overwrites its field, so the
                // last match in document order wins. A field with no match keeps its earlier
                // value, which for secure and time is whatever the previous load found.
                for (Element j : js) {

                    Matcher m = secureMark.matcher(j.html());
                    while (m.find()) {
                        secure = m.group(1);
                    }
                    Matcher time_matcher = time_pattern.matcher(j.html());
                    while (time_matcher.find()) {
                        time = time_matcher.group(1).trim();
                    }
                    Matcher rewind_matcher = rewind_pattern.matcher(j.html());
                    while (rewind_matcher.find()) {
                        rewind = rewind_matcher.group(1);
                    }
                }


            } catch (IOException e) {
                // A failed fetch is reported by onPostExecute, which then leaves the screen as it
                // was.
                e.printStackTrace();
                return "Не удалось загрузить страницу";
            }
            // null tells onPostExecute that the page loaded and the fields are filled.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                return;
            }

            // Three cases: '-1' shows the button in the success tint, another non-empty value
            // hides it, and empty shows it with its current tint.
            if (rewind.equals("-1")) {
                want_to_watch_btn.setSupportBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorSuccess));
                want_to_watch_btn.setVisibility(View.VISIBLE);
            } else if (!rewind.equals("")) {
                want_to_watch_btn.setVisibility(View.GONE);
            } else {
                want_to_watch_btn.setVisibility(View.VISIBLE);
            }


            // Each tap flips rewind between '-1' and '0' along with the tint, so the next tap
            // takes the other branch and the stored mark follows.
            want_to_watch_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rewind.equals("-1")) {
                        want_to_watch_btn.setSupportBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorPrimaryLite));
                        rewind = "0";
                        SeasonVar sv = new SeasonVar(getApplicationContext());
                        sv.delBookmark(season_id);
                    } else {
                        want_to_watch_btn.setSupportBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorSuccess));
                        // Only the children currently laid out are recolored to opaque light grey,
                        // which clears any bookmark highlight visible on screen.
                        int visChildCount = seriesGrid.getChildCount();
                        for (int i = 0; i < visChildCount; i++) {
                            Button episode_title = seriesGrid.getChildAt(i).findViewById(R.id.episode_title_grid_item);
                            episode_title.setTextColor(0xFFBCBCBC);
                        }

                        rewind = "-1";
                        SeasonVar sv = new SeasonVar(getApplicationContext());
                        sv.addWantWatch(season_id);
                    }
                }
            });


            // The lock notice wins over the other-player notice, and the playlist is requested
            // only when neither applies; otherwise the grid keeps what it showed before.
            if (locked) {
                error_text.setText(R.string.season_locked);
                error_layout.setVisibility(View.VISIBLE);
            } else if (other_player) {
                error_text.setText(R.string.season_other_player);
                error_layout.setVisibility(View.VISIBLE);
            } else {
                error_layout.setVisibility(View.GONE);
                SeasonVar sv = new SeasonVar(getApplicationContext());
                // The raw playlist JSON is kept so onBackPressed can restore it after a nested
                // playlist was opened.
                primary_playlist = sv.getPlaylist(secure, trans, season_id, time);
                setPlaylist(primary_playlist);
            }


            // Runs even when the season is locked, so the title and cover still show.
            setSerialView(title, image);
            if (doc != null) {
                getSeasons(doc);
                // Dropped so that the next showDialog builds them with this load's seasons and
                // description.
                removeDialog(1);
                removeDialog(2);
            }
        }

        void getSeasons(Document doc) {
            // Titles and links are appended in the same order, so index i in one array matches
            // index i in the other. Each page lists all seasons, so the lists start anew.
            season_titles = new String[]{};
            season_links = new String[]{};
            // One title and one link are taken from each anchor in the season list block.
            Elements seasons = doc.select("div.pgs-seaslist").select("a");
            for (Element s : seasons) {
                // '>>> ' is dropped from the visible title; the href loses the slash before
                // 'serial' so it matches the relative form Task prepends the site URL to.
                season_titles = append(season_titles, s.text().replace(">>> ", ""));
                season_links = append(season_links, s.attr("href").replace("/serial", "serial"));
            }
        }

        /**
         * Reports a screen view named after the title, then loads the cover twice: a rounded
         * 200x200 center-cropped thumbnail and a blurred full-size backdrop.
         */
        void setSerialView(String t, String i) {
            ImageView serial_cover = findViewById(R.id.serial_cover);
            ImageView serial_cover_full = findViewById(R.id.serial_cover_full);
            TextView serial_title = findViewById(R.id.full_serial_title);

            mTracker.setScreenName("Сериал - " + t);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            try {
                // 3 dp border in the primary color with a 50 dp corner radius, drawn as a rounded
                // rectangle, not an oval.
                Transformation transformation_cover = new RoundedTransformationBuilder()
                        .borderColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .borderWidthDp(3)
                        .cornerRadiusDp(50)
                        .oval(false)
                        .build();

                // Try the cached image first, fall back to the network on failure
                Picasso.with(getApplicationContext()).load(i).transform(transformation_cover).resize(200,200).networkPolicy(NetworkPolicy.OFFLINE).centerCrop().into(serial_cover, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // The retry drops the offline policy, so Picasso may fetch from the
                        // network; the same transformation keeps the result identical to a cache
                        // hit.
                        Picasso.with(getApplicationContext()).load(i).transform(transformation_cover).resize(200,200).centerCrop().into(serial_cover);
                    }
                });
                // Same cache-first, network-on-error pattern for the backdrop, blurred with radius
                // 7 and sampling 1.
                Picasso.with(getApplicationContext()).load(i).transform(new BlurTransformation(getApplicationContext(), 7, 1)).networkPolicy(NetworkPolicy.OFFLINE).into(serial_cover_full, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Picasso.with(getApplicationContext()).load(i).transform(new BlurTransformation(getApplicationContext(), 7, 1)).into(serial_cover_full);
                    }
                });
                // Set last, so an exception from the image requests above leaves the previous
                // title in place.
                serial_title.setText(t);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Backing list for the grid adapter; every setPlaylist call clears and refills it.
     */
    ArrayList<playlist_item> items = new ArrayList<>();
    GridView seriesGrid;
    Session session;
    /**
     * Values scraped from the current page; all start empty so the string comparisons made before
     * the first load never meet null.
     */
    String secure = "", serial_id = "", season_id = "", trans = "", title = "", image = "", rewind = "", time = "", description = "";

    Document doc;
    /**
     * Parallel arrays: season_titles[i] is the label in dialog 1 and season_links[i] is the path
     * loaded when it is picked.
     */
    String[] season_titles = {}, season_links = {};

    AlertDialog.Builder builder;
    InterstitialAd mInterstitialAd;
    boolean locked = false, other_player = false;
    /**
     * JSON of the page's own playlist, restored by Back after a nested playlist was shown.
     */
    String primary_playlist;
    RelativeLayout info_container, error_layout;
    /**
     * True while the grid shows a nested playlist instead of primary_playlist.
     */
    Boolean primary_playlist_set = false;
    TextView error_text;

    FloatingActionButton want_to_watch_btn;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // One interstitial is kept preloaded: one is requested now and another each time one
        // closes.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Without extras no views are bound and no load starts, so the screen stays empty.
        if (getIntent().getExtras() != null) {

            want_to_watch_btn = findViewById(R.id.want_to_watch);
            info_container = findViewById(R.id.info_container);
            seriesGrid = findViewById(R.id.playlist_grid);
            error_layout = findViewById(R.id.serial_error_layout);
            error_text = findViewById(R.id.serial_error);

            String url = getIntent().getExtras().getString("link");

            new Task().execute(url);
            findViewById(R.id.seassons_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showDialog reuses the built dialog until the next load drops it.
                    showDialog(1);
                }
            });
            findViewById(R.id.serial_description).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(2);
                }
            });

        }


    }

    /**
     * addTestDevice makes requests from the device with that id receive test ads.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * showDialog calls this only the first time an id is shown and reuses the dialog afterwards,
     * so season_titles and description are read at that moment. Task drops both dialogs after each
     * load to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1: {
                builder.setTitle("Сезоны");
                builder.setItems(season_titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The picked index selects the matching entry of the parallel link array;
                        // the new Task reloads every field and drops both dialogs when done.
                        new Task().execute(season_links[item]);


                    }
                });
                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                return builder.create();
            }
            case 2: {
                builder.setTitle("Описание сериала");
                builder.setMessage(description);

                builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                return builder.create();
            }
            default:
                return null;
        }

    }

    /**
     * Parses an object whose 'playlist' field, read as text and parsed again, holds the entries,
     * refills items and rebinds the grid with fresh click handlers. On a JSON error the entries
     * added so far stay, and the grid is still rebound with them.
     */
    void setPlaylist(String playlist) {
        try {
            items.clear();
            JSONObject jsonObject = new JSONObject(playlist);
            JSONArray jsonArray = new JSONArray(jsonObject.getString("playlist"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // '<br>' in the label becomes a newline so the grid cell shows the lines
                // separately.
                String comment = item.getString("comment").replace("<br>", "\n");
                String file = item.optString("file", "");
                String sub_playlist = item.optString("playlist", "");
                // A nested playlist is wrapped as {"playlist": ...} so it has the same shape this
                // method parses when the entry is opened.
                if (!sub_playlist.equals(""))
                    sub_playlist = "{\"playlist\":" + sub_playlist + "}";

                // The file URL gets secure minus its last character replaced by the full secure
                // value, e.g. with secure 'abcd' a path 'x/abc/' becomes 'x/abcd/'. The number is
                // the label text before 'серия' with spaces removed, e.g. '5 серия' gives '5'.
                items.add(new playlist_item(i, comment, file.replace(secure.substring(0, secure.length() - 1), secure), comment.split("серия")[0].replace(" ", ""), sub_playlist));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Serial", "Ошибка получения данных");
        }

        seriesGrid.setAdapter(new AdapterSerialPlaylist(getApplicationContext(), rewind, items));
        seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final playlist_item item = (playlist_item) parent.getItemAtPosition(position);
                // Entries without a nested playlist play; the others replace the grid's contents
                // and set the flag Back checks.
                if (item.subplaylist.isEmpty()) {
                    if (mInterstitialAd.isLoaded()) {
                        // The listener is replaced so that closing this ad both requests the next
                        // one and starts playback; playback waits until the ad is closed.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdClosed() {
                                requestNewInterstitial();
                                playVideo(item.file);
                            }
                        });
                        mInterstitialAd.show();
                    } else {
                        playVideo(item.file);
                    }
                } else {
                    primary_playlist_set = true;
                    setPlaylist(item.subplaylist);
                }
            }
        });
        seriesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                playlist_item item = (playlist_item) parent.getItemAtPosition(position);
                // Bookmarks need a login, judged only by whether any cookie is stored.
                if (session.getCookies().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Что бы добавлять закладки войдите в свой аккаунт",
                            Toast.LENGTH_LONG).show();
                } else {
                    want_to_watch_btn.setBackgroundColor(Color.BLACK);
                    int visChildCount = seriesGrid.getChildCount();
                    // Clears the highlight on every laid-out cell and then highlights only the
                    // pressed one, so at most one visible cell shows as bookmarked.
                    for (int i = 0; i < visChildCount; i++) {
                        Button episode_title = seriesGrid.getChildAt(i).findViewById(R.id.episode_title_grid_item);
                        episode_title.setTextColor(0xFFBCBCBC);
                    }

                    Button episode_title = view.findViewById(R.id.episode_title_grid_item);
                    episode_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    SeasonVar sv = new SeasonVar(getApplicationContext());
                    sv.addBookmark(season_id, item.number);
                }
                // Returning true consumes the long press so the normal item click does not fire as
                // well.
                return true;
            }
        });


    }

    /**
     * Hands the URL to an app that handles mp4 video; setDataAndType replaces the data set by the
     * constructor and adds the type.
     */
    void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        startActivity(intent);

    }

    // Returns a copy of the array with the element added at the end
    static <T> T[] append(T[] arr, T element) {
        final int N = arr.length;
        // The copy is one slot longer, with null in the new slot until the next line fills it;
        // each append copies the whole array.
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    @Override
    public void onBackPressed() {
        // Only one level is remembered: from a nested playlist Back returns straight to
        // primary_playlist, and only from there does it close the activity.
        if (primary_playlist_set) {
            primary_playlist_set = false;
            setPlaylist(primary_playlist);
        } else
            super.onBackPressed();
    }
}
