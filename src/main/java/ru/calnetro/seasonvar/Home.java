/*
 * Fetches the home answer from the site in a background Task, stores it in the Session and then
 * makes the pager rebuild its four tab fragments. onCreate starts one fetch with the spinner
 * already on, and each pull of the SwipeRefreshLayout starts another. Each tab fragment is given
 * only its position as an argument. The spinner goes off after every fetch, whether it succeeded
 * or not.
 */
package ru.calnetro.seasonvar;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

/**
 * The home screen: the signed-in user's lists, one ViewPagerFragment a tab.
 */
public class Home extends MenuActivity {

    class Task extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // A new SeasonVar is made for each fetch, and it sends the stored login's cookies.
                // getHome blocks on the network, so it must run here and not on the main thread.
                return new SeasonVar(getApplicationContext()).getHome();
            } catch (IOException e) {
                e.printStackTrace();
                // Null, not an empty string, so that onPostExecute can tell a failure apart from
                // any answer body.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // On a failed load the pages keep showing the last stored answer.
            if (response != null) {
                // The answer is stored before notifyDataSetChanged so that it is already in the
                // Session when the pages are rebuilt.
                new Session(getApplicationContext()).setHomeResponse(response);
                pagesAdapter.notifyDataSetChanged();
            }
            // Runs on both branches and turns off the spinner set by onCreate or by the pull
            // gesture.
            refresh.setRefreshing(false);
        }
    }

    static class PagesAdapter extends FragmentStatePagerAdapter {
        /**
         * The tabs follow the order of this array: position 0 is the list without new episodes, 1
         * new episodes, 2 want to watch, 3 watched. The pager's page count is its length.
         */
        static final String[] TITLES = {"Без новых серий", "Новые серии", "Хочу посмотреть", "Просмотренные"};

        PagesAdapter(FragmentManager fm) {
            // Only the visible fragment reaches the resumed state; the pages beside it stay merely
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            ViewPagerFragment fragment = new ViewPagerFragment();
            Bundle args = new Bundle();
            // The position is all the fragment receives, so it must choose its list by this
            // number.
            args.putInt(ViewPagerFragment.ARG_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() { return TITLES.length; }

        @Override
        public CharSequence getPageTitle(int position) { return TITLES[position]; }

        // Every page is made anew on notifyDataSetChanged, so it reads the new stored answer.
        @Override
        public int getItemPosition(@NonNull Object object) { return PagerAdapter.POSITION_NONE; }
    }

    SwipeRefreshLayout refresh;
    PagesAdapter pagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        refresh = findViewById(R.id.refresh);
        pagesAdapter = new PagesAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.pager)).setAdapter(pagesAdapter);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An AsyncTask can execute only once, so every pull creates a new Task.
                new Task().execute();
            }
        });
        // A call to setRefreshing(true) does not fire the refresh listener, so the first fetch is
        // started directly on the next line.
        refresh.setRefreshing(true);
        new Task().execute();
    }
}
