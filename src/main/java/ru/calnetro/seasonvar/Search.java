/*
 * Runs the typed query through a background Task and turns the site's JSON array into cards in a
 * grid. A tap on a card starts Serial with that card's link. The items list is created once,
 * handed to the adapter in onCreate, and cleared and refilled by each search.
 */
package ru.calnetro.seasonvar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds serials on the site by a typed query and shows them as cards; a tap opens the serial.
 */
public class Search extends AppCompatActivity {

    class Task extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                return new SeasonVar(getApplicationContext()).search(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // The text "[]" parses to an empty array, so a search that cannot reach the site
                // clears the grid instead of failing.
                return "[]";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared before parsing, so cards from the previous query never mix with the new
            // ones.
            items.clear();
            try {
                JSONArray results = new JSONArray(response);
                // If a JSONException stops this loop, the cards already added stay in the list.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    // The card's id is its index in the answer. Its link is built from two fields:
                    // for example, seasonId 201 and seasonUrl shifr give serial-201-shifr.html.
                    // The season label becomes, for example, "сезон 2" for season 2.
                    items.add(new main_item_my(
                            i,
                            "serial-" + item.getString("seasonId") + "-" + item.getString("seasonUrl") + ".html",
                            item.getString("imgUrl"),
                            item.getString("message"),
                            item.getString("name"),
                            item.getString("engName"),
                            "сезон " + item.getString("season"),
                            item.getString("countryBan")
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Called in every case, including after a parse error, so the grid always reflects the
            // cleared or refilled list.
            adapter.notifyDataSetChanged();
        }
    }

    private ArrayList<main_item_my> items = new ArrayList<>();
    private main_adapter_my adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        adapter = new main_adapter_my(this, items);
        GridView grid = findViewById(R.id.serials_result_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up through the grid's adapter by the tapped position.
                main_item_my item = (main_item_my) parent.getItemAtPosition(position);
                Intent intent = new Intent(Search.this, Serial.class);
                // The link is passed under the key "link", the same key the tests pass when they
                // open Serial.
                intent.putExtra("link", item.link);
                startActivity(intent);
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Task().execute(((EditText) findViewById(R.id.search_query)).getText().toString());
            }
        });
    }
}
