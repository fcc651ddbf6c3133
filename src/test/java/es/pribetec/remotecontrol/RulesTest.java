/*
 * Each test gets a bare HttpServer on the Coviran port in place of PlayerServer. It answers every
 * path with status 200 and the body a test put in answers for that action, empty if none, and
 * counts each action it served. Tests can feed the app short, odd or failing bodies and check how
 * the activities react. @Before saves a Coviran user, so MainActivity stays open and sends its
 * requests to this server. answered() waits for an action's count and then gives its callback time
 * to reach the main looper.
 */
package es.pribetec.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.PlayerServer;

/**
 * The rules the features rest on, with the Coviran server answering each action as a test sets it.
 */
public class RulesTest extends AppTest {
    /**
     * Each action maps to its body; an action with no entry gets an empty body.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * The count is bumped only after the exchange is closed, which is why answered() still waits
     * before idling.
     */
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", PlayerServer.port("coviran")), 0);
        server.createContext("/", exchange -> {
            // The action is the path without its leading slash, and the query is ignored, so any
            // user and password get the same answer.
            String action = exchange.getRequestURI().getPath().substring(1);
            byte[] body = answers.getOrDefault(action, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.merge(action, 1, Integer::sum);
        });
        server.start();
        // This user makes MainActivity choose the Coviran address, where this server listens.
        logIn("covi.centro", "1234", "Covirán Centro");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits until the action was answered, then lets its callback reach the main looper. */
    private void answered(String action) throws InterruptedException {
        waitFor(() -> served.containsKey(action));
        // The 300 ms covers the request thread reading the body and posting its callback after the
        // count was bumped; idle then runs the callback.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coviranIsTheNameOrTheUserCaseSensitively() {
        MainActivity main = launch(MainActivity.class).get();
        // The name and user fields are set directly. "covi" in the name counts, and so does
        // "cov.norte" as the user. "Covi.norte" does not count, so the check is case-sensitive.
        main.name = "Tienda covi";
        main.user = "tienda.sol";
        assertTrue(main.isCoviranUser());
        main.name = "Tienda";
        main.user = "cov.norte";
        assertTrue(main.isCoviranUser());
        main.user = "Covi.norte";
        assertFalse(main.isCoviranUser());
        // A null user with a plain name gives false rather than an exception.
        main.user = null;
        assertFalse(main.isCoviranUser());

        ConfigActivity config = launch(ConfigActivity.class).get();
        // The config check looks at the user alone.
        assertTrue(config.isCoviranConfigUser("tienda.covi"));
        assertFalse(config.isCoviranConfigUser("Covi.norte"));
        assertFalse(config.isCoviranConfigUser(null));
    }

    @Test
    public void channelsPairUpSortCaseSensitivelyAndPickTheirImage() {
        // Names sort case-sensitively: 'C' (67) and 'V' (86) come before 'a' (97), so "abc" comes
        // last. Its name matches no image, so it gets the online image.
        answers.put("getChannels", "1\nabc\n2\nVillancicos Populares\n3\nComercial Dance Mix");
        MainActivity main = launch(MainActivity.class).get();
        waitFor(() -> preferences.load("CHANNELS") != null);
        ViewGroup channels = main.findViewById(R.id.channels);
        assertEquals(2, channels.getChildCount());
        String[] names = {"Comercial Dance Mix", "Villancicos Populares", "abc"};
        int[] images = {R.drawable.comercial, R.drawable.villancicos, R.drawable.online};
        for (int i = 0; i < names.length; i++) {
            // i/2 is the row and i%2 the column, so i=2 is the first block of the second row.
            ViewGroup block = (ViewGroup) ((LinearLayout) channels.getChildAt(i / 2)).getChildAt(i % 2);
            assertEquals(names[i], ((TextView) block.getChildAt(3)).getText().toString());
            assertEquals(images[i], image((ImageView) block.getChildAt(0)));
        }

        // An odd count of lines leaves an id with no name. Rebuilding the grid by toggling history
        // twice then shows no channels at all, not just one fewer.
        preferences.save("CHANNELS", "1\nabc\n2");
        main.findViewById(R.id.btnHistoric).performClick();
        main.findViewById(R.id.btnHistoric).performClick();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.channels)).getChildCount());
    }

    @Test
    public void currentSongNeedsThreeLines() throws Exception {
        // Two lines are not enough for a current song, so the title stays empty.
        answers.put("getCurrentSong", "Carlos Vives\nLa Bicicleta");
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity main = controller.get();
        answered("getCurrentSong");
        assertEquals("", text(main, R.id.txtTitle));

        answers.put("getCurrentSong", "Carlos Vives\nLa Bicicleta\nPop Latino");
        // The resume makes a new getCurrentSong request, which gets the three-line answer.
        controller.pause().resume();
        waitFor(() -> text(main, R.id.txtTitle).equals("La Bicicleta"));
    }

    @Test
    public void historyComesInGroupsOfThree() throws Exception {
        // Four lines are not a multiple of three, so the table gets no rows at all, not even the
        // first complete group.
        answers.put("getHistoric", "Carlos Vives\nLa Bicicleta\nPop Latino\nOfertas");
        MainActivity main = launch(MainActivity.class).get();
        main.findViewById(R.id.btnHistoric).performClick();
        answered("getHistoric");
        assertEquals(0, ((TableLayout) main.findViewById(R.id.historicTable)).getChildCount());
    }

    @Test
    public void loginWithoutADisplayNameSavesNothing() {
        // The password passes but the display name fails, which gives the generic error message.
        answers.put("checkPassword", "ok");
        answers.put("getUsername", "error");
        // USER set by @Before is removed, so the null check below shows that nothing was saved.
        preferences.remove("USER");
        ConfigActivity config = launch(ConfigActivity.class).get();
        ((EditText) config.findViewById(R.id.txtUser)).setText("covi.norte");
        ((EditText) config.findViewById(R.id.txtPassword)).setText("5678");
        config.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> text(config, R.id.txtResponse).equals(config.getString(R.string.error)));
        assertNull(preferences.load("USER"));
        assertFalse(config.isFinishing());
    }
}
