/*
 * Tests Home against the local site started by SiteTest. start builds the activity and waits until
 * its first fetch turns the spinner off. tab moves the pager to a page and finds that page's grid
 * among the fragment manager's fragments. login drives the real Login screen. Marks are placed
 * with SeasonVar and awaited on the site before Home is started, so the first fetch already sees
 * them.
 */
package ru.calnetro.seasonvar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends SiteTest {

    /**
     * Finishes only after the first fetch ends, whether it succeeded or not, since the spinner
     * goes off on both paths.
     */
    ActivityController<Home> start() throws InterruptedException {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        SwipeRefreshLayout refresh = controller.get().findViewById(R.id.refresh);
        idleUntil(() -> !refresh.isRefreshing());
        return controller;
    }

    /** The grid of the tab at this position, once the pager shows it. */
    GridView tab(Home home, int position) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling the main looper lets the pager create and attach the fragment for the new
        // position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pager may keep neighbouring pages as well, so the right fragment is found by the
        // position stored in its arguments.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(ViewPagerFragment.ARG_POSITION) == position) {
                return fragment.getView().findViewById(R.id.serials_result_grid);
            }
        }
        throw new AssertionError("no tab " + position);
    }

    String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * The name is always anna. The toast is reset first so that the wait below ends on this
     * login's toast and not an earlier one.
     */
    Login login(String password) throws InterruptedException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ShadowToast.reset();
        login.findViewById(R.id.login_button).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void notSignedInShowsEmptyTabs() throws Exception {
        // Without a login the site's answer fills none of the four tabs.
        Home home = start().get();
        for (int position = 0; position < 4; position++) {
            assertEquals(0, tab(home, position).getAdapter().getCount());
        }
    }

    @Test
    public void signInThroughLoginThenTabsShowTheUsersCards() throws Exception {
        // A wrong password must leave no cookies behind, and the right one must close the screen
        // and store the name.
        login("wrong");
        assertEquals("Не удалось войти", ShadowToast.getTextOfLatestToast());
        assertTrue(new Session(app).getCookies().isEmpty());
        assertTrue(login("secret").isFinishing());
        assertEquals("anna", new Session(app).getUserName());
        // The bookmark is placed through the client and awaited on the site, so Home's first fetch
        // already reflects it.
        new SeasonVar(app).addBookmark("101", "2");
        idleUntil(() -> "2".equals(mark("101")));

        Home home = start().get();
        GridView today = tab(home, 1);
        View card = today.getAdapter().getView(0, null, today);
        assertEquals("House M.D. / Доктор Хаус", text(card, R.id.serials_title));
        assertEquals("2 из 3", text(card, R.id.serials_episode));
        assertEquals("сезон 1", text(card, R.id.serials_season));
        // The lock shows only on some cards: it is hidden on the card in tab 1 and visible on the
        // card in tab 3.
        assertEquals(View.GONE, card.findViewById(R.id.serials_locked).getVisibility());
        GridView watched = tab(home, 3);
        assertEquals(View.VISIBLE, watched.getAdapter().getView(0, null, watched).findViewById(R.id.serials_locked).getVisibility());
    }

    @Test
    public void pullToRefreshShowsAMarkMadeSince() throws Exception {
        // The want-to-watch tab starts empty, so a single card after the refresh can only come
        // from the mark made afterwards.
        signIn();
        Home home = start().get();
        assertEquals(0, tab(home, 2).getAdapter().getCount());
        new SeasonVar(app).addWantWatch("102");
        // The site records a want-to-watch mark as "-1".
        idleUntil(() -> "-1".equals(mark("102")));

        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh);
        // The listener is read from SwipeRefreshLayout's private field, because
        // setRefreshing(true) would not call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idleUntil(() -> tab(home, 2).getAdapter().getCount() == 1);
        // After the refreshed fetch the spinner must be off again.
        assertFalse(refresh.isRefreshing());
        GridView wanted = tab(home, 2);
        assertEquals("Хочу посмотреть", text(wanted.getAdapter().getView(0, null, wanted), R.id.serials_episode));
    }

    @Test
    public void cardWithAnEmptySeriesStillFillsItsTab() throws Exception {
        signIn();
        // A bookmark with an empty episode number must still yield one card in tab 1.
        new SeasonVar(app).addBookmark("101", "");
        idleUntil(() -> "".equals(mark("101")));
        assertEquals(1, tab(start().get(), 1).getAdapter().getCount());
    }

    @Test
    public void tapOnCardOpensItsSerial() throws Exception {
        signIn();
        new SeasonVar(app).addBookmark("101", "3");
        idleUntil(() -> "3".equals(mark("101")));
        Home home = start().get();
        GridView noSeries = tab(home, 0);
        // With the bookmark at "3" the serial shows in tab 0, and tapping its card starts Serial
        // with the card's link.
        noSeries.performItemClick(null, 0, 0);
        assertEquals("serial-101-doktor-haus.html", shadowOf(home).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void sessionOutlivesTheActivity() throws Exception {
        signIn();
        new Session(app).setUserName("anna");
        ActivityController<Home> controller = start();
        // The activity is taken all the way to destroyed, and a fresh Session then shows that the
        // cookies, the name and the stored answer remain.
        controller.pause().stop().destroy();
        Session session = new Session(app);
        assertFalse(session.getCookies().isEmpty());
        assertEquals("anna", session.getUserName());
        assertTrue(session.getHomeResponse().contains("\"auth\":\"true\""));
    }
}
