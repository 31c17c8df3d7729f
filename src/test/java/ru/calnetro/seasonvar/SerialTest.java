/*
 * Tests Serial against the local site: the season page and its playlist, locked seasons, the
 * seasons and description dialogs, playback, nested playlists, bookmarks and the want-to-watch
 * button. open starts Serial with a link and waits until the title has been filled, that is, until
 * the page has loaded. episode reads an entry's title, and episodeView builds a fresh view for an
 * entry.
 */
package ru.calnetro.seasonvar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SerialTest extends SiteTest {

    Serial open(String link) throws InterruptedException {
        // Serial is opened the same way Search and Home open it, with the page under the "link"
        // extra.
        Serial serial = Robolectric.buildActivity(Serial.class, new Intent(app, Serial.class).putExtra("link", link)).setup().get();
        TextView title = serial.findViewById(R.id.full_serial_title);
        // A title with any text marks the end of the page load.
        idleUntil(() -> title.getText().length() > 0);
        return serial;
    }

    String episode(Serial serial, int position) {
        return ((playlist_item) serial.seriesGrid.getAdapter().getItem(position)).title;
    }

    View episodeView(Serial serial, int position) {
        return serial.seriesGrid.getAdapter().getView(position, null, serial.seriesGrid);
    }

    @Test
    public void showsSeasonPageWithSeasonsAndPlaylist() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        assertEquals("Доктор Хаус / House M.D.", ((TextView) serial.findViewById(R.id.full_serial_title)).getText().toString());
        // The season titles are taken from the page in the order the site lists them.
        assertArrayEquals(new String[]{"Доктор Хаус 1 сезон", "Доктор Хаус 2 сезон"}, serial.season_titles);
        assertEquals(3, serial.seriesGrid.getAdapter().getCount());
        assertEquals("1 серия", episode(serial, 0));
        // A season that plays normally keeps the error layout hidden.
        assertEquals(View.GONE, serial.error_layout.getVisibility());
    }

    @Test
    public void optionsMenuStartsScreensAndInfoShowsToast() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        // The three menu items are paired by index with the screens they must start.
        int[] items = {R.id.menu_profile, R.id.menu_home, R.id.menu_search};
        Class<?>[] screens = {Login.class, Home.class, Search.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(serial).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(serial).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(serial).clickMenuItem(R.id.menu_info);
        assertEquals("Что бы добавить закладку зажмите кнопку выбора серии", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedAndOtherPlayerSeasonsShowTheirMessageInsteadOfPlaylist() throws Exception {
        // The two links are paired by index with the message each season must show.
        String[] links = {"serial-201-shifr.html", "serial-301-lesnoy-dom.html"};
        int[] messages = {R.string.season_locked, R.string.season_other_player};
        for (int i = 0; i < links.length; i++) {
            Serial serial = open(links[i]);
            assertEquals(View.VISIBLE, serial.error_layout.getVisibility());
            assertEquals(app.getString(messages[i]), serial.error_text.getText().toString());
            // For these seasons no playlist adapter is ever set.
            assertNull(serial.seriesGrid.getAdapter());
        }
        // The other player's message goes when another season of that serial is chosen.
        Serial serial = open("serial-301-lesnoy-dom.html");
        // Choosing season 1 of the other player's serial loads a playlist.
        chooseSeason(serial, 1);
        idleUntil(() -> serial.seriesGrid.getAdapter() != null);
        assertEquals(View.GONE, serial.error_layout.getVisibility());
    }

    /**
     * Clicking the seasons button opens the dialog; the item is then clicked in the latest
     * AlertDialog's list, with the position also used as the id.
     */
    void chooseSeason(Serial serial, int position) {
        serial.findViewById(R.id.seassons_list).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    @Test
    public void seasonsDialogLoadsTheChosenSeason() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        chooseSeason(serial, 1);
        // The second season's playlist has two entries, an original and a dubbed one.
        idleUntil(() -> serial.seriesGrid.getAdapter().getCount() == 2);
        assertEquals("Оригинал", episode(serial, 0));
        assertEquals("Озвучка", episode(serial, 1));
    }

    @Test
    public void seasonsDialogOpenedBeforeTheLoadListsTheSeasonsOnceAfterIt() throws Exception {
        // Each AsyncTask's runnable is stored in this list instead of run, so the page load is
        // held while the seasons dialog is opened.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Serial serial = Robolectric.buildActivity(Serial.class, new Intent(app, Serial.class).putExtra("link", "serial-101-doktor-haus.html")).setup().get();
        serial.findViewById(R.id.seassons_list).performClick();
        // The normal executor is restored before the held load runs, so tasks started afterwards
        // run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Only the first held task is run; this is the page load started by onCreate.
        held.get(0).run();
        idleUntil(() -> serial.seriesGrid.getAdapter() != null);
        chooseSeason(serial, 1);
        idleUntil(() -> serial.seriesGrid.getAdapter().getCount() == 2);
        serial.findViewById(R.id.seassons_list).performClick();
        // After the load the dialog must list the page's two seasons, once each.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void descriptionDialogShowsDescription() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        serial.findViewById(R.id.serial_description).performClick();
        // The description dialog shows its text in the standard android.R.id.message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Гениальный врач-диагност"));
    }

    @Test
    public void tapOnEpisodePlaysItsMendedAddress() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        // Tapping entry 1 must start a viewer for video/mp4 at the exact address on the local
        // site's port.
        serial.seriesGrid.performItemClick(episodeView(serial, 1), 1, 1);
        Intent play = shadowOf(serial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals("http://127.0.0.1:" + site.port() + "/video/a7f3c91e/101/0/2.mp4", play.getDataString());
    }

    @Test
    public void nestedPlaylistOpensAndBackReturnsThenLeaves() throws Exception {
        Serial serial = open("serial-102-doktor-haus.html");
        // In this serial entry 1 is itself a playlist, so tapping it replaces the grid with its
        // four entries.
        serial.seriesGrid.performItemClick(episodeView(serial, 1), 1, 1);
        assertEquals(4, serial.seriesGrid.getAdapter().getCount());
        assertTrue(((playlist_item) serial.seriesGrid.getAdapter().getItem(0)).file.endsWith("/video/b2d8e405/102/1/1.mp4"));
        // The first back press returns to the top list, and the second finishes the screen.
        serial.onBackPressed();
        assertEquals("Озвучка", episode(serial, 1));
        serial.onBackPressed();
        assertTrue(serial.isFinishing());
    }

    @Test
    public void longPressBookmarksOnlyWhenSignedIn() throws Exception {
        Serial serial = open("serial-101-doktor-haus.html");
        // Without a login, a long press only shows a toast asking the user to sign in.
        serial.seriesGrid.getOnItemLongClickListener().onItemLongClick(serial.seriesGrid, episodeView(serial, 1), 1, 1);
        assertEquals("Что бы добавлять закладки войдите в свой аккаунт", ShadowToast.getTextOfLatestToast());

        signIn();
        serial = open("serial-101-doktor-haus.html");
        View view = episodeView(serial, 1);
        serial.seriesGrid.getOnItemLongClickListener().onItemLongClick(serial.seriesGrid, view, 1, 1);
        // The pressed button is recoloured at once, before the site has recorded the bookmark.
        assertEquals(0xFFFF7600, ((Button) view).getCurrentTextColor());
        idleUntil(() -> "2".equals(mark("101")));

        // After reopening, the bookmarked entry keeps that colour and the others get 0xFFBCBCBC,
        // the plain colour AdapterSerialPlaylist uses.
        serial = open("serial-101-doktor-haus.html");
        assertEquals(0xFFFF7600, ((Button) episodeView(serial, 1)).getCurrentTextColor());
        assertEquals(0xFFBCBCBC, ((Button) episodeView(serial, 0)).getCurrentTextColor());
    }

    @Test
    public void wantToWatchButtonTogglesTheMarkOnTheSite() throws Exception {
        signIn();
        Serial serial = open("serial-101-doktor-haus.html");
        // One press tints the button green with colorSuccess and leaves a want-to-watch mark,
        // "-1", on the site.
        serial.want_to_watch_btn.performClick();
        assertEquals(color(R.color.colorSuccess), serial.want_to_watch_btn.getSupportBackgroundTintList().getDefaultColor());
        idleUntil(() -> "-1".equals(mark("101")));

        // A reopened screen must read the mark back as the green tint; a second press returns the
        // button to colorPrimaryLite and removes the mark.
        Serial again = open("serial-101-doktor-haus.html");
        assertEquals(color(R.color.colorSuccess), again.want_to_watch_btn.getSupportBackgroundTintList().getDefaultColor());
        again.want_to_watch_btn.performClick();
        assertEquals(color(R.color.colorPrimaryLite), again.want_to_watch_btn.getSupportBackgroundTintList().getDefaultColor());
        idleUntil(() -> mark("101") == null);
    }

    /**
     * Resolves a colour resource through the test application so it can be compared with the tint
     * lists.
     */
    int color(int id) {
        return ContextCompat.getColor(app, id);
    }
}
