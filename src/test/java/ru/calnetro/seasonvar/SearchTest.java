/*
 * Runs three queries in a row on one Search screen and checks how the grid updates for each. The
 * first gives a single locked card whose view is kept, the second gives two cards and reuses that
 * view, and the third gives none.
 */
package ru.calnetro.seasonvar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends SiteTest {

    @Test
    public void findsSeasonsByQueryAndOpensOne() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        GridView results = search.findViewById(R.id.serials_result_grid);
        EditText query = search.findViewById(R.id.search_query);

        // This query yields exactly one result, a locked season.
        query.setText("THE CODE");
        search.findViewById(R.id.search_button).performClick();
        idleUntil(() -> results.getAdapter().getCount() == 1);
        // This view is kept so it can be passed back as convertView for the second query's first
        // card.
        View locked = results.getAdapter().getView(0, null, results);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.serials_locked).getVisibility());
        // Tapping the card must start Serial with the link built from seasonId and seasonUrl.
        results.performItemClick(null, 0, 0);
        assertEquals("serial-201-shifr.html", shadowOf(search).getNextStartedActivity().getStringExtra("link"));

        // This query yields two seasons, and the second card's label is "сезон 2".
        query.setText("хаус");
        search.findViewById(R.id.search_button).performClick();
        idleUntil(() -> results.getAdapter().getCount() == 2);
        assertEquals("сезон 2", ((main_item_my) results.getAdapter().getItem(1)).season);
        // A card view reused for an unlocked season hides the lock.
        assertEquals(View.GONE, results.getAdapter().getView(0, locked, results).findViewById(R.id.serials_locked).getVisibility());

        // A query with no results must empty the grid, which shows the old cards are cleared.
        query.setText("нет такого");
        search.findViewById(R.id.search_button).performClick();
        idleUntil(() -> results.getAdapter().getCount() == 0);
    }
}
