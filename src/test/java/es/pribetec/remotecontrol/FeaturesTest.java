/*
 * Before each test, one PlayerServer per account kind is started on the port of its setting, both
 * reading the same players file. Each test then drives the app's activities through AppTest's
 * helpers. It checks both the screen and the server's player state: channel, history, play state
 * and volume. player() reads the players map under the server's own lock because answer() runs
 * synchronized on the HTTP threads. Many checks use waitFor because every request answers on its
 * own thread.
 */
package es.pribetec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.PlayerServer;

/**
 * One test a feature, against the two stand-in player servers.
 */
public class FeaturesTest extends AppTest {
    /**
     * The PlayerServer objects are kept to inspect their players, and the HttpServer handles to
     * stop them.
     */
    private PlayerServer coviran, pribetec;
    private HttpServer coviranServer, pribetecServer;

    @Before
    public void startServers() throws Exception {
        coviran = new PlayerServer("coviran", Path.of("stubs/players.txt"));
        // The port comes from the app's own setting, so the app's requests reach this server.
        coviranServer = coviran.start(PlayerServer.port("coviran"));
        pribetec = new PlayerServer("pribetec", Path.of("stubs/players.txt"));
        pribetecServer = pribetec.start(PlayerServer.port("pribetec"));
    }

    /**
     * JUnit runs this before AppTest's pauseActivities, and stop(0) frees both ports at once so
     * the next test can bind them again.
     */
    @After
    public void stopServers() {
        coviranServer.stop(0);
        pribetecServer.stop(0);
    }

    private PlayerServer.Player player(PlayerServer server, String user) {
        // answer() is synchronized on the server, so holding the same lock keeps this read apart
        // from computeIfAbsent on a handler thread.
        synchronized (server) {
            return server.players.get(user);
        }
    }

    @Test
    public void startGoesToConfigUntilAUserIsSaved() {
        // With no saved user, MainActivity starts ConfigActivity and finishes itself.
        MainActivity main = launch(MainActivity.class).get();
        assertEquals(ConfigActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());

        logIn("covi.centro", "1234", "Covirán Centro");
        main = launch(MainActivity.class).get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loginChecksFieldsAndCredentialsThenSaves() {
        ConfigActivity config = launch(ConfigActivity.class).get();
        View login = config.findViewById(R.id.btnLogin);
        // With empty fields the error shows at once without any request, so no waitFor is needed.
        login.performClick();
        assertEquals(config.getString(R.string.login_error), text(config, R.id.txtResponse));

        ((EditText) config.findViewById(R.id.txtUser)).setText("covi.centro");
        ((EditText) config.findViewById(R.id.txtPassword)).setText("wrong");
        login.performClick();
        // The server answers "error" to the wrong password, and the wrong_user message appears
        // only after that answer.
        waitFor(() -> text(config, R.id.txtResponse).equals(config.getString(R.string.wrong_user)));

        // An old channel list is saved first, to show that a successful login removes it.
        preferences.save("CHANNELS", "1\nOld");
        ((EditText) config.findViewById(R.id.txtPassword)).setText("1234");
        login.performClick();
        // The saved display name is what the server's getUsername returned for this user.
        waitFor(config::isFinishing);
        assertEquals("covi.centro", preferences.load("USER"));
        assertEquals("1234", preferences.load("PASSWORD"));
        assertEquals("Covirán Centro", preferences.load("USERNAME"));
        assertNull(preferences.load("CHANNELS"));
        assertEquals(MainActivity.class.getName(), nextStarted(config));

        // Reopening the config fills in the saved user and colours the bar green for this Coviran
        // account.
        ConfigActivity again = launch(ConfigActivity.class).get();
        assertEquals("covi.centro", text(again, R.id.txtUser));
        assertEquals(ContextCompat.getColor(again, R.color.green), ((ColorDrawable) again.findViewById(R.id.mainBar).getBackground()).getColor());
        again.findViewById(R.id.btnBack).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void headerGreetsAndShowsTheAccountKind() {
        logIn("covi.centro", "1234", "Covirán Centro");
        MainActivity main = launch(MainActivity.class).get();
        assertEquals(main.getString(R.string.hi) + " Covirán Centro", text(main, R.id.txtName));
        assertEquals(R.drawable.logo_coviran, image(main.findViewById(R.id.imgLogo)));
        assertEquals(ContextCompat.getColor(main, R.color.green), ((ColorDrawable) main.findViewById(R.id.mainBar).getBackground()).getColor());
        main.findViewById(R.id.btnConfig).performClick();
        assertEquals(ConfigActivity.class.getName(), nextStarted(main));

        // A user without the Coviran marks gets the Pribetec logo and the table_border_bottom
        // colour instead of green.
        logIn("tienda.sol", "1234", "Tienda Sol");
        MainActivity pribetecMain = launch(MainActivity.class).get();
        assertEquals(R.drawable.logo_pribetec, image(pribetecMain.findViewById(R.id.imgLogo)));
        assertEquals(ContextCompat.getColor(main, R.color.table_border_bottom), ((ColorDrawable) pribetecMain.findViewById(R.id.mainBar).getBackground()).getColor());
    }

    @Test
    public void channelGridSetsTheChannelAndShowsDownloadingUntilTheSongChanges() {
        logIn("covi.centro", "1234", "Covirán Centro");
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity main = controller.get();
        // The three channels are laid out two per row, giving two rows.
        waitFor(() -> main.findViewById(R.id.channels) != null && ((ViewGroup) main.findViewById(R.id.channels)).getChildCount() == 2);
        // CHANNELS keeps the server's id and name lines in the server's order, unsorted.
        assertEquals("11\nPop Latino\n12\nJazz Blues Soul\n13\nVillancicos Populares", preferences.load("CHANNELS"));
        LinearLayout firstRow = (LinearLayout) ((ViewGroup) main.findViewById(R.id.channels)).getChildAt(0);
        assertEquals(2, firstRow.getChildCount());
        waitFor(() -> text(main, R.id.txtTitle).equals("La Bicicleta"));

        ViewGroup block = (ViewGroup) firstRow.getChildAt(0);
        // The grid is sorted by name, so Jazz Blues Soul (J) comes before Pop Latino (P). In a
        // block, child 0 is the image, child 2 the downloading mark and child 3 the name.
        assertEquals("Jazz Blues Soul", ((TextView) block.getChildAt(3)).getText().toString());
        assertEquals(R.drawable.jazz_blues_soul, image((ImageView) block.getChildAt(0)));
        // The downloading mark shows at once on the tap, before the server has switched channel.
        block.performClick();
        View downloading = block.getChildAt(2);
        assertEquals(View.VISIBLE, downloading.getVisibility());
        waitFor(() -> "Jazz Blues Soul".equals(player(coviran, "covi.centro").channel));

        // Pausing and resuming makes MainActivity ask for the current song again. Once the title
        // changes to the new channel's song, the downloading mark is hidden.
        controller.pause().resume();
        waitFor(() -> text(main, R.id.txtTitle).equals("Feeling Good"));
        assertEquals(View.GONE, downloading.getVisibility());
    }

    @Test
    public void nowPlayingFollowsTheServer() {
        logIn("covi.centro", "1234", "Covirán Centro");
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity main = controller.get();
        // A new player starts on the first channel with its first song.
        waitFor(() -> text(main, R.id.txtTitle).equals("La Bicicleta"));
        assertEquals("Carlos Vives", text(main, R.id.txtArtist));
        assertEquals("Pop Latino", text(main, R.id.txtChannel));
        assertEquals(R.drawable.pop_latino, image(main.findViewById(R.id.imgCurrentChannel)));

        main.findViewById(R.id.btnNext).performClick();
        // The server records the skip at once, but the screen shows it only after pause and
        // resume.
        waitFor(() -> player(coviran, "covi.centro").history.size() == 2);
        controller.pause().resume();
        waitFor(() -> text(main, R.id.txtTitle).equals("La Camisa Negra"));
    }

    @Test
    public void controlsChangeThePlayer() {
        logIn("tienda.sol", "1234", "Tienda Sol");
        MainActivity main = launch(MainActivity.class).get();
        // The player is created on the first request the app makes with valid credentials.
        waitFor(() -> player(pribetec, "tienda.sol") != null);
        PlayerServer.Player player = player(pribetec, "tienda.sol");

        main.findViewById(R.id.btnPlayPause).performClick();
        // A new player starts playing, so one playPause pauses it.
        waitFor(() -> !player.playing);
        main.findViewById(R.id.btnVolumeUp).performClick();
        // Volume moves in steps of 10 from 50: up gives 60, down gives 50 again.
        waitFor(() -> player.volume == 60);
        main.findViewById(R.id.btnVolumeDown).performClick();
        waitFor(() -> player.volume == 50);
        main.findViewById(R.id.btnNext).performClick();
        // next sets playing back to true and adds an entry, giving two entries, with the newest
        // first.
        waitFor(() -> player.playing && player.history.size() == 2);
        assertEquals("Zero 7", player.history.getFirst()[0]);
    }

    @Test
    public void historyMarksTheCurrentSongAndHidesAdverts() {
        logIn("covi.centro", "1234", "Covirán Centro");
        MainActivity main = launch(MainActivity.class).get();
        waitFor(() -> main.findViewById(R.id.channels) != null && ((ViewGroup) main.findViewById(R.id.channels)).getChildCount() == 2);
        // Three skips after the first song give song, song, advert, song, because an advert
        // follows two songs. The history then holds four entries, newest first: song, advert,
        // song, song.
        for (int i = 0; i < 3; i++) main.findViewById(R.id.btnNext).performClick();
        waitFor(() -> player(coviran, "covi.centro").history.size() == 4);

        main.findViewById(R.id.btnHistoric).performClick();
        assertEquals(R.drawable.channels, image(main.findViewById(R.id.btnHistoric)));
        TableLayout table = main.findViewById(R.id.historicTable);
        // Each entry takes two children of the table, so four entries give 8. Child 0 is the
        // current song and child 2 is the advert.
        waitFor(() -> table.getChildCount() == 8);
        TableRow current = (TableRow) table.getChildAt(0);
        assertEquals(ContextCompat.getColor(main, R.color.current_song), ((TextView) current.getChildAt(1)).getCurrentTextColor());
        TableRow advert = (TableRow) table.getChildAt(2);
        assertEquals("Ofertas de la semana", ((TextView) advert.getChildAt(1)).getText().toString());
        // The advert row leaves the channel cell empty, although the server sends its channel
        // line.
        assertEquals("", ((TextView) advert.getChildAt(2)).getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.ads_row), ((ColorDrawable) advert.getBackground()).getColor());

        ((CheckBox) main.findViewById(R.id.chkAds)).setChecked(false);
        // Unchecking hides the advert at once, without a new request: 3 entries times 2 children
        // is 6.
        assertEquals(6, table.getChildCount());

        main.findViewById(R.id.btnHistoric).performClick();
        // Going back to channels removes the checkbox, rebuilds the two-row grid and restores the
        // channels_on icon.
        assertNull(main.findViewById(R.id.chkAds));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.channels)).getChildCount());
        assertEquals(R.drawable.channels_on, image(main.findViewById(R.id.btnHistoric)));
    }
}
