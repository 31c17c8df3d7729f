/*
 * Shows one tab of a home screen as a grid of serial cards built from a JSON response cached in
 * Session. onCreateView wires the grid, its click handler and a scroll listener, then, if the
 * cached response is not empty, picks a JSON key from the ARG_POSITION argument and fills items_my
 * through SetSerialsList and items_my_add. The list instance is shared with main_adapter_my, so
 * every change to it is followed by notifyDataSetChanged. Tapping a card opens Serial with that
 * item's link.
 */
package ru.calnetro.seasonvar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerFragment extends Fragment {
    /**
     * Bundle key for the tab index; SetSerialsListByPosition maps 0 to 3 onto JSON keys, and any
     * other value leaves the grid empty.
     */
    static final String ARG_POSITION = "item_position";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GridView gridview;
    /**
     * The same instance is handed to the adapter, so it must be cleared and refilled in place,
     * never replaced.
     */
    private ArrayList<main_item_my> items_my = new ArrayList<>();
    private main_adapter_my adapter_my;
    private Session session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_home_serials, container, false);

        session = new Session(getContext());
        // Looked up in the hosting activity, not in this fragment's view, so the activity layout
        // must contain R.id.refresh.
        mSwipeRefreshLayout = getActivity().findViewById(R.id.refresh);

        gridview = view.findViewById(R.id.serials_result_grid);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns main_item_my objects from getItem, so this cast holds while
                // main_adapter_my is attached.
                main_item_my item_my = (main_item_my) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), Serial.class);
                intent.putExtra("link", item_my.link);
                startActivity(intent);
            }
        });
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty grid counts as top offset 0; pull-to-refresh is enabled only when the
                // first item is visible and its row is not shifted above the top edge.
                int topRowVerticalPosition = (gridview == null || gridview.getChildCount() == 0) ?
                        0 : gridview.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        // The adapter starts on the empty list; cards appear later through notifyDataSetChanged.
        adapter_my = new main_adapter_my(getActivity(), items_my);
        gridview.setAdapter(adapter_my);

        // With no cached home response nothing is parsed and the grid stays empty.
        if (!session.getHomeResponse().equals("")) {SetSerialsListByPosition();}
        return view;
    }

    private void SetSerialsListByPosition() {
        int position = getArguments().getInt(ARG_POSITION);
        switch (position) {
            case 0 : SetSerialsList("noSeries"); break;
            case 1 : SetSerialsList("today"); break;
            case 2 : SetSerialsList("wantToSee"); break;
            case 3 : SetSerialsList("watched"); break;
        }
    }

    /**
     * Parses the cached response afresh on each call; items are read only when auth is the string
     * "true" and msg is "success", and data is read as a string and parsed a second time.
     */
    private void SetSerialsList(String key) {
        items_my.clear();
        // Clearing and notifying first removes the old cards even if parsing below fails.
        adapter_my.notifyDataSetChanged();
        session = new Session(getContext());
        try {
            JSONObject root = new JSONObject(session.getHomeResponse());
            String msg = root.getString("msg");
            boolean auth = root.getString("auth").equals("true");

            if (auth) {
                if (msg.equals("success")) {
                    String dataJSON = root.getString("data");
                    JSONObject data = new JSONObject(dataJSON);
                    items_my_add(key, data);
                    // The today tab appends the yesterday and old groups after today's, in that
                    // order; each group's ids restart at 0 because they come from the loop index.
                    if (key.equals("today")) {
                        items_my_add("yesterday", data);
                        items_my_add("old", data);
                    }
                }
            }
        } catch (JSONException e) {
            // Errors are only logged; items added before the failure stay in the grid.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one item per element of data[key]; a missing or empty value skips the key. The link
     * becomes serial-<seasonId>-<seasonUrl>.html, e.g. seasonId 123 and seasonUrl abc give
     * serial-123-abc.html, and every "small/" is removed from the image URL.
     */
    private void items_my_add(String key, JSONObject data) {
        try {
            String check = data.optString(key,"");
            if (!check.equals("")) {
                JSONArray Jsitems = data.getJSONArray(key);
                for(int i=0; i<Jsitems.length(); i++){
                    String series;
                    JSONObject item = Jsitems.getJSONObject(i);
                    // A series value starting with "-" shows only the message.
                    if (!item.getString("series").startsWith("-")) {
                        // For example series "5" with message "10" gives "5 из 10".
                        series = item.getString("series") + " из " + item.getString("message");
                    } else {
                        series = item.getString("message");
                    }
                    items_my.add(new main_item_my(
                            i,
                            "serial-" + item.getString("seasonId") + "-" + item.getString("seasonUrl") + ".html",
                            item.getString("imgUrl").replace("small/", ""),
                            series,
                            item.getString("name"),
                            item.getString("engName"),
                            "сезон " + item.getString("season"),
                            item.getString("countryBan")
                    ));
                }
                // Notifies once per key, after the whole array has been added.
                adapter_my.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // A malformed element stops the loop; elements before it remain in items_my.
            e.printStackTrace();
        }
    }
}
