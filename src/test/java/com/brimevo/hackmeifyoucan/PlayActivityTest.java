/*
 * Plays PlayActivity's two-letter password game end to end. openPlay logs one Player in, searches
 * for another in the first tab and opens PlayActivity from the result row. The tests then type
 * letters checked against playPassword and traps and move Robolectric's clock to drive the
 * countdown. They check the result texts, the message form and what the server recorded. Refused
 * messages for a deleted target and for a message beyond forty in a day are checked through the
 * toast text.
 */
package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class PlayActivityTest extends AppTest {

    /** Finds the target in the search tab and opens PlayActivity from its row, as a player does. */
    static PlayActivity openPlay(Player me, Player target) throws Exception {
        StartActivity start = startAs(me);
        StartActivityTabPageOneFragment search = fragment(start, StartActivityTabPageOneFragment.class);
        type(start, R.id.saNameEditText, target.name);
        // Waiting for exactly one matching user guarantees that row 0 is the target.
        waitUntil(() -> search.users.size() == 1 && search.users.get(0).getUsername().equals(target.name));
        row(search, R.id.tab1RecyclerView, search.users, 0).performClick();
        Intent play = nextStarted();
        // The activity is built from the intent the row click started, so it carries whatever the
        // row put in it.
        return (PlayActivity) Robolectric.buildActivity(activityClass(play), play).setup().get();
    }

    /** Types one letter into the password field; the countdown may be running, so tasks run one at a time. */
    static void typeLetter(PlayActivity activity, char letter) {
        ((EditText) activity.findViewById(R.id.paEditTextPass)).append(String.valueOf(letter));
    }

    static void runTasksUntil(Callable<Boolean> condition) throws Exception {
        // Each round runs a single main-looper task and checks again; after 1000 tasks without the
        // condition holding, the assertion below fails.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.call());
    }

    static void hack(PlayActivity activity) {
        // The second letter is typed in upper case, so this relies on the game accepting either
        // case, as the first test does.
        typeLetter(activity, activity.playPassword.charAt(0));
        typeLetter(activity, Character.toUpperCase(activity.playPassword.charAt(1)));
    }

    static String sendMessage(PlayActivity activity, String message) throws Exception {
        ((EditText) activity.findViewById(R.id.sendMessageEditText)).setText(message);
        activity.findViewById(R.id.sendMessageButton).performClick();
        // The toast is the only visible answer; whatever it says, the send form must be hidden
        // afterwards.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(shown(activity.findViewById(R.id.paLinearLayoutSendMessage)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void hackingWithTheRightPasswordLetsTheHackerLeaveAMessage() throws Exception {
        Player me = new Player(), target = new Player();
        // The target sets its own text with fid=13 and opt=2, which the title view must then show.
        target.post("https://www.app-backend.example/start.php", "fid=13&opt=2&texts=try+me");
        PlayActivity activity = openPlay(me, target);
        assertEquals(target.name, text(activity, R.id.paNameTextView));
        assertEquals("try me", text(activity, R.id.paTitleTextView));
        assertNotNull(((ImageView) activity.findViewById(R.id.paImageView)).getDrawable());
        assertFalse(shown(activity.findViewById(R.id.paLinearLayoutSendMessage)));

        // A single letter is enough to start the game, which isPlaying reflects.
        typeLetter(activity, activity.playPassword.charAt(0));
        assertTrue(activity.isPlaying);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // After the 5 s advance, the minutes must read "01:" and the seconds must start with 5.
        runTasksUntil(() -> text(activity, R.id.paTextViewTimerMin).equals("01:") && text(activity, R.id.paTextViewTimerSec).startsWith("5"));
        typeLetter(activity, Character.toUpperCase(activity.playPassword.charAt(1)));
        assertEquals("H A C K E D", text(activity, R.id.paTextViewHacked));
        assertEquals(activity.getResources().getColor(R.color.colorGreen), activity.messageText.getCurrentTextColor());
        assertTrue(shown(activity.findViewById(R.id.paLinearLayoutSendMessage)));

        assertEquals("Message sent", sendMessage(activity, "was easy"));
        assertNoCleartext();
        String youHacked = me.post("https://www.gameserver.example/start.php", "fid=3&opt=2");
        // The saved text is the message directly followed by the timer reading, e.g. "was
        // easy01:5…". The target's opt=1 list must name the hacker.
        assertTrue(youHacked, youHacked.contains("\"text\":\"was easy01:5"));
        assertTrue(target.post("https://www.gameserver.example/start.php", "fid=3&opt=1").contains(me.name));
    }

    @Test
    public void aTrapEndsTheGameAndOtherPairsAreCleared() throws Exception {
        PlayActivity activity = openPlay(new Player(), new Player());
        String other = "aa";
        // This tries "aa", "ab", "ac" and so on until the pair is neither a trap nor the password,
        // so it is a plain wrong guess.
        for (char c = 'a'; activity.traps.contains(other) || other.equals(activity.playPassword); c++) {
            other = "a" + c;
        }
        typeLetter(activity, other.charAt(0));
        typeLetter(activity, other.charAt(1));
        // The wrong pair must be cleared from the field shortly afterwards, with no result message
        // shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        runTasksUntil(() -> text(activity, R.id.paEditTextPass).isEmpty());
        assertFalse(shown(activity.messageText));

        // The first trap is used unless it equals the password, in which case the second is used.
        String trap = activity.traps.get(0).equals(activity.playPassword) ? activity.traps.get(1) : activity.traps.get(0);
        typeLetter(activity, Character.toUpperCase(trap.charAt(0)));
        typeLetter(activity, trap.charAt(1));
        assertEquals("TRAP - Game Over", text(activity, R.id.paTextViewHacked));
        assertFalse(shown(activity.findViewById(R.id.paLinearLayoutSendMessage)));
        // Runs the main-looper tasks still queued before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCountdownRunningOutShowsThePassword() throws Exception {
        PlayActivity activity = openPlay(new Player(), new Player());
        // The typed letter differs from the password's first letter: 'y' when it starts with 'z',
        // otherwise 'z'.
        typeLetter(activity, activity.playPassword.charAt(0) == 'z' ? 'y' : 'z');
        // Two minutes forward runs the countdown out; the result then shows the password, and the
        // field is hidden.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        runTasksUntil(() -> shown(activity.messageText));
        assertEquals("GAME OVER - " + activity.playPassword, text(activity, R.id.paTextViewHacked));
        assertEquals("00:", text(activity, R.id.paTextViewTimerMin));
        assertFalse(shown(activity.findViewById(R.id.paEditTextPass)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesToAGoneTargetOrOverFortyADayAreRefused() throws Exception {
        Player me = new Player(), target = new Player();
        PlayActivity activity = openPlay(me, target);
        // fid=99 with the password deletes the target after the game was opened, so the later send
        // is answered "Error".
        target.post("https://www.app-backend.example/start.php", "fid=99&pwfordelete=" + target.password);
        hack(activity);
        assertEquals("Error", sendMessage(activity, "anyone?"));

        Player other = new Player();
        // Forty messages are sent directly to other, each answered "1", so the app's next one on
        // the same day must be refused.
        for (int i = 0; i < 40; i++) {
            assertEquals("1", me.hack(other, "again " + i));
        }
        // The reset makes sendMessage wait for a new toast rather than return the earlier "Error".
        ShadowToast.reset();
        activity = openPlay(me, other);
        hack(activity);
        assertEquals("Max 40 in a day", sendMessage(activity, "one more"));
    }
}
