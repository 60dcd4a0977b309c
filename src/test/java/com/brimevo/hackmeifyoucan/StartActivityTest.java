/*
 * Checks the main screen's four tabs under Robolectric against backend data that each test builds
 * first. Tests create players, change their state through direct requests (action texts, hacks,
 * account deletion), log one of them in and then check what each tab's fragment lists. The shared
 * end check is that tapping a row starts PlayActivity with that row's player in its extras. Lists
 * fill after network replies, so tests wait on the fragments' users lists before reading rows.
 */
package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

    /**
     * Clicks the row and checks the PlayActivity intent it starts. The imagePath extra must be
     * pimagedefault.png, so callers can only pass players who have not uploaded a picture.
     */
    static void assertOpensPlay(View row, Player target, String actext) throws Exception {
        row.performClick();
        Intent play = nextStarted();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(target.uid, play.getIntExtra("userid", 0));
        assertEquals(target.name, play.getStringExtra("username"));
        assertEquals("pimagedefault.png", play.getStringExtra("imagePath"));
        assertEquals(actext, play.getStringExtra("actext"));
    }

    @Test
    public void mainScreenShowsFourTabsAndItsMenuOpensTheProfile() throws Exception {
        StartActivity activity = startAs(new Player());
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.saViewPager);
        String[] titles = {"Search", "You hacked", "Hackers", "Best hackers"};
        // Checks four pages, with titles in this order, as the pager's adapter reports them.
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // clickMenuItem gives false when the menu does not handle that id, so this first checks
        // the profile entry exists and then that it opened ProfileActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_profile));
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchListsRandomPlayersThenByNameAndARowOpensPlay() throws Exception {
        Player target = new Player();
        // This extra player is never used by name; it only adds one more player to the backend.
        new Player();
        target.post("https://www.app-backend.example/start.php", "fid=13&opt=2&texts=catch+me");
        StartActivity activity = startAs(new Player());
        StartActivityTabPageOneFragment search = fragment(activity, StartActivityTabPageOneFragment.class);
        // Fetching row 0 first requires the random list to hold at least one player before the
        // name search begins.
        row(search, R.id.tab1RecyclerView, search.users, 0);

        // Seven upper-case letters from the start of the name must still find the target, with no
        // button pressed, so the search runs on typing and ignores case. Exactly one match is
        // awaited.
        type(activity, R.id.saNameEditText, target.name.substring(0, 7).toUpperCase());
        waitUntil(() -> search.users.size() == 1 && search.users.get(0).getUsername().equals(target.name));
        View row = row(search, R.id.tab1RecyclerView, search.users, 0);
        assertEquals(target.name, rowText(row, R.id.ousrNameTextView));
        assertEquals("catch me", rowText(row, R.id.ousrTitleTextView));
        assertOpensPlay(row, target, "catch me");

        // The list is emptied by hand so the later wait cannot pass on old rows.
        search.users.clear();
        type(activity, R.id.saNameEditText, "");
        activity.findViewById(R.id.saSearchButton).performClick();
        // A search with an empty box must leave the small loading panel hidden.
        assertFalse(shown(activity.findViewById(R.id.loadingPanelTabOneSmall)));
        type(activity, R.id.saNameEditText, target.name);
        // Cancels the search that typing the full name scheduled, so the single result awaited
        // below must come from the search button.
        search.handler.removeCallbacks(search.runnable);
        activity.findViewById(R.id.saSearchButton).performClick();
        waitUntil(() -> search.users.size() == 1);

        // Shuffle must replace the single search result with a list of more than one player.
        activity.findViewById(R.id.saShuffleButton).performClick();
        waitUntil(() -> search.users.size() > 1);
        assertNoCleartext();
    }

    @Test
    public void hacksShowInYouHackedHackersAndBestHackers() throws Exception {
        // best hacks target three times; second hacks target and best once each. So best has three
        // outgoing hacks, second two, and best one incoming, from second. Every hack call must
        // answer 1.
        Player best = new Player(), second = new Player(), target = new Player();
        best.post("https://www.app-backend.example/start.php", "fid=13&opt=2&texts=the+best");
        for (int i = 0; i < 3; i++) {
            assertEquals("1", best.hack(target, "got you " + i));
        }
        assertEquals("1", second.hack(target, "me too"));
        assertEquals("1", second.hack(best, "and you"));

        StartActivity activity = startAs(best);
        StartActivityTabPageThreeFragment youHacked = fragment(activity, StartActivityTabPageThreeFragment.class);
        // Row 2 holds got you 0, the first message sent, so You hacked lists the newest hack
        // first.
        View row = row(youHacked, R.id.safrlRecyclerView, youHacked.users, 2);
        assertEquals(3, youHacked.users.size());
        assertEquals(target.name, rowText(row, R.id.ofilNameTextView));
        assertEquals("got you 0", rowText(row, R.id.ofilTitleTextView));
        // The hack time is only checked to hold a colon, not a particular value.
        assertTrue(rowText(row, R.id.ofilTextViewHTime).contains(":"));
        assertOpensPlay(row(youHacked, R.id.safrlRecyclerView, youHacked.users, 0), target, "");

        ((ViewPager) activity.findViewById(R.id.saViewPager)).setCurrentItem(2);
        StartActivityTabPageTwoFragment hackers = fragment(activity, StartActivityTabPageTwoFragment.class);
        row = row(hackers, R.id.tab2RecyclerView, hackers.users, 0);
        assertEquals(1, hackers.users.size());
        assertEquals(second.name, rowText(row, R.id.ofilNameTextView));
        assertEquals("and you", rowText(row, R.id.ofilTitleTextView));
        assertOpensPlay(row, second, "");

        ((ViewPager) activity.findViewById(R.id.saViewPager)).setCurrentItem(3);
        StartActivityTabPageFourFragment bestHackers = fragment(activity, StartActivityTabPageFourFragment.class);
        row(bestHackers, R.id.tab2RecyclerView, bestHackers.users, 0);
        // Best hackers may also list players left by other tests, so positions are looked up
        // rather than assumed. best, with three hacks, must appear ahead of second, with two.
        int bestAt = -1, secondAt = -1;
        for (int i = 0; i < bestHackers.users.size(); i++) {
            if (bestHackers.users.get(i).getUsername().equals(best.name)) bestAt = i;
            if (bestHackers.users.get(i).getUsername().equals(second.name)) secondAt = i;
        }
        // secondAt > bestAt >= 0 also proves that both players were found.
        assertTrue(bestAt >= 0 && secondAt > bestAt);
        row = row(bestHackers, R.id.tab2RecyclerView, bestHackers.users, bestAt);
        // This tab shows the player's action text in the row and must pass it on to PlayActivity.
        assertEquals("the best", rowText(row, R.id.ousrTitleTextView));
        assertOpensPlay(row, best, "the best");
        assertNoCleartext();
    }

    @Test
    public void everyTabOpensTheLoginWhenTheSessionIsGone() throws Exception {
        Player player = new Player();
        // logIn gives the intent that would open the main screen. The account is deleted before
        // that screen is built, so every tab's first request comes from a deleted account.
        Intent next = logIn(launch(), player.email, player.password);
        // fid=99 with the right password must report the account deleted.
        assertEquals("{\"adeleted\":\"true\"}", new org.json.JSONObject(player.post("https://www.app-backend.example/start.php",
                "fid=99&pwfordelete=" + player.password)).getJSONObject("response").getString("class"));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        ((ViewPager) activity.findViewById(R.id.saViewPager)).setCurrentItem(3);
        // Each of the four tabs must send the user to LoginActivity once. The check after the loop
        // makes sure no further activity was started.
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        assertNull(shadowApplication().getNextStartedActivity());
    }
}
