/*
 * Drives the leaderboard and its award history as the signed-in learner, always entering through
 * the home screen's leaderboard tile. Tests that need a fully loaded board share openLeaderboard.
 * The expected figures must agree with each other: 120 points, one medal and no trophies on the
 * board match the one-row medal history and the empty trophy history. The remaining tests change
 * the stored LRS agent, or go offline before tapping the tile, to check that the screen still
 * fills or is refused with a dialog.
 */
package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Locale;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.AwardTypeHistoryActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.LeaderboardActivity;
import uk.co.zenretia.mentor.core.entities.home.LeaderboardEntry;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.LrsConfigResponse;

/** The leaderboard and award history, through the home tile after signing in as the learner. */
public class LeaderboardJobsTest extends TasksTestBase
{
    /**
     * Opens the board from the learner's home and returns it only once both its list and the
     * user's own counts are shown.
     */
    private LeaderboardActivity openLeaderboard()
    {
        HomeActivity home = home("learner");
        tapTile(home, LeaderboardEntry.class);
        LeaderboardActivity board = openNext(home, LeaderboardActivity.class);
        ListView list = (ListView) board.findViewById(R.id.leaderboard_listview);
        // Both conditions are waited on, so a test cannot read the counts or the rows before they
        // are filled; a badge count of "1" matches the one medal asserted later.
        waitFor(() -> list.getAdapter() != null && text(board.getWindow().getDecorView(), R.id.badge_count_textview).equals("1"));
        return board;
    }

    @Test
    public void leaderboard()
    {
        LeaderboardActivity board = openLeaderboard();
        View screen = board.getWindow().getDecorView();
        assertEquals("120", text(screen, R.id.user_points_textview));
        assertEquals("0", text(screen, R.id.trophy_count_textview));
        assertEquals("1", text(screen, R.id.medal_count_textview));

        ListView list = (ListView) board.findViewById(R.id.leaderboard_listview);
        // The list has three rows. The learner's row is at position 1, below the 180-point row at
        // position 0.
        assertEquals(3, list.getAdapter().getCount());
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals("Lee Learner", text(mine, R.id.name_textview));
        assertEquals("120", text(mine, R.id.points_textview));
        // The learner's own row is told apart by a bold name.
        assertEquals(Typeface.BOLD, ((TextView) mine.findViewById(R.id.name_textview)).getTypeface().getStyle());
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("180", text(top, R.id.points_textview));
        Typeface normal = ((TextView) top.findViewById(R.id.name_textview)).getTypeface();
        // A TextView with no typeface set returns null, so null counts as not bold here.
        assertTrue(normal == null || !normal.isBold());
    }

    @Test
    public void leaderboardShowsWhenTheStoredAgentHasNoAccount()
    {
        HomeActivity home = home("learner");
        LrsConfigResponse config = MyPreferences.getLrsConfig(home);
        // The stored agent is replaced by one identified only by an mbox, with no account field;
        // the list must still fill with all three rows.
        config.AgentJSON = "{\"mbox\":\"mailto:learner@example.com\"}";
        MyPreferences.setLrsConfig(home, config);
        tapTile(home, LeaderboardEntry.class);
        LeaderboardActivity board = openNext(home, LeaderboardActivity.class);
        ListView list = (ListView) board.findViewById(R.id.leaderboard_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void awardHistory()
    {
        LeaderboardActivity board = openLeaderboard();
        // Tapping the medal image opens the history filtered to medals, so the title reads
        // "Medals" and the list holds the single medal.
        board.findViewById(R.id.medal_image).performClick();
        AwardTypeHistoryActivity history = openNext(board, AwardTypeHistoryActivity.class);
        assertEquals("Medals", history.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) history.findViewById(R.id.user_awards_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Safety Star", text(row, R.id.award_title_textview));
        assertEquals("Full marks in a safety quiz.", text(row, R.id.award_description_textview));
        assertEquals("Feb 3, 2025", text(row, R.id.award_date_textview));
        // the server's US date is read the same on a phone in another locale
        Locale locale = Locale.getDefault();
        // The row is built again with a null convertView after the default locale changes, so the
        // date is formatted afresh under the UK locale.
        Locale.setDefault(Locale.UK);
        try {
            assertEquals("3 Feb 2025", text(list.getAdapter().getView(0, null, list), R.id.award_date_textview));
        } finally {
            // The previous default is restored in finally so that later tests do not inherit the
            // UK locale, even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void emptyAwardHistory()
    {
        LeaderboardActivity board = openLeaderboard();
        // The trophy count is 0, so the trophy history has no rows and shows its no-data message
        // instead.
        board.findViewById(R.id.trophy_image).performClick();
        AwardTypeHistoryActivity history = openNext(board, AwardTypeHistoryActivity.class);
        TextView noData = (TextView) history.findViewById(R.id.no_data_textview);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("You have no trophies yet.", noData.getText().toString());
    }

    @Test
    public void offlineTileShowsMessage()
    {
        HomeActivity home = home("learner");
        // Going offline before the tap should show a dialog in place of the screen.
        setOnline(false);
        tapTile(home, LeaderboardEntry.class);
        assertEquals("Can't display the leaderboard", dialog().getTitleView().getText().toString());
        // A null next activity proves the tap started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
