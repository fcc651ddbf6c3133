/*
 * Base screen that creates the API client and preference helper, then runs a fixed sequence in
 * onCreate: the subclass init hook, screen-width measurement, loading the stored name and login,
 * and the subclass buildScreen hook.
 */
package es.pribetec.remotecontrol;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;

import es.pribetec.remotecontrol.api.API;
import es.pribetec.remotecontrol.util.SharedPreferencesUtil;

public class BaseActivity extends AppCompatActivity {
    protected API api;
    protected SharedPreferencesUtil sharedPreferencesUtil;
    protected int screenWidth;
    protected String name, user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = new API(BaseActivity.this);

        sharedPreferencesUtil = new SharedPreferencesUtil(BaseActivity.this);

        // init runs first so a subclass can set its layout before buildScreen looks up views, and
        // loadName runs before buildScreen so name and user are ready there.
        init();
        calculateScreenSize();
        loadName();
        buildScreen();
    }

    protected void init() {}

    private void calculateScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    private void loadName() {
        name = sharedPreferencesUtil.load("USERNAME");
        // An absent name becomes an empty string so isCoviranUser can call contains without a null
        // check, while user may stay null.
        if(name == null) name = "";
        user = sharedPreferencesUtil.load("USER");
    }

    protected boolean isCoviranUser() {
        // A login such as "cov12" matches through startsWith even though it lacks "covi"; a null
        // user matches only if name does.
        return name.contains("covi") || ((user != null && (user.contains("covi") || user.startsWith("cov")))) ;
    }

    protected void buildScreen() {}
}
