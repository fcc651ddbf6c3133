/*
 * Login settings screen that fills in the stored login and colours the top bar from the stored
 * account. When the button is pressed, it checks that neither field is empty, calls checkPassword,
 * and only on an accepted reply calls getUsername. Only after both replies are non-empty and not
 * "error" does it save the login, password and display name, remove the stored CHANNELS entry and
 * return to MainActivity. Every view change made inside a callback is posted through
 * runOnUiThread.
 */
package es.pribetec.remotecontrol;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.pribetec.remotecontrol.api.APICallbackInterface;

public class ConfigActivity extends BaseActivity {

    @Override
    protected void init() {
        // The layout is set here because BaseActivity.onCreate calls init before buildScreen,
        // which needs these views to exist.
        setContentView(R.layout.activity_config);
    }

    @Override
    protected void buildScreen() {

        //BUTTON BACK
        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainActivity();
            }
        });

        final EditText txtUser = findViewById(R.id.txtUser);
        // user is the login BaseActivity loaded from preferences; it is null until one has been
        // saved, and the field then stays empty.
        if(user != null) txtUser.setText(user);

        //MAIN BAR
        LinearLayout mainBar = findViewById(R.id.mainBar);
        // The colour follows the stored name and login, not what is typed, so it changes only
        // after a new login is saved and the screen is rebuilt.
        if(isCoviranUser()) {
            mainBar.setBackgroundColor(ContextCompat.getColor(this, R.color.green));
        } else {
            mainBar.setBackgroundColor(ContextCompat.getColor(this, R.color.table_border_bottom));
        }

        final EditText txtPassword = findViewById(R.id.txtPassword);
        final TextView txtResponse = findViewById(R.id.txtResponse);

        //CHECK LOGIN
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each attempt starts with the failure colour, and only the saved branch switches
                // it to the success colour.
                txtResponse.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_failure, null));

                // No request is sent when either field is empty.
                if(txtUser.getText().toString().equals("") ||
                        txtPassword.getText().toString().equals("")) {

                    txtResponse.setText(getString(R.string.login_error));
                } else {
                    // The user name and password are read once, so the values that were checked
                    // are the ones saved; the password field is read again only to see whether it
                    // was cleared.
                    final String configUser = txtUser.getText().toString();
                    final String configPassword = txtPassword.getText().toString();
                    // The account flag comes from the typed login, not the stored one; for
                    // example, "cov9" passes true even if a different account was saved.
                    api.checkPassword(isCoviranConfigUser(configUser), configUser, configPassword, new APICallbackInterface() {
                        @Override
                        public void success(String response) {

                            // Because the reply is trimmed, a blank or whitespace-only body counts
                            // as a rejection, as does the literal "error" or a password field
                            // cleared while the request ran.
                            String responseLogin = response.trim();

                            if(responseLogin.equals("") || responseLogin.equals("error") ||
                                    txtPassword.getText().toString().equals("")) {

                                ConfigActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtResponse.setText(getString(R.string.wrong_user));
                                    }
                                });
                            } else {
                                // The display name is fetched only after the password check
                                // accepted the login, using the same account flag.
                                api.getUsername(isCoviranConfigUser(configUser), configUser, new APICallbackInterface() {
                                    @Override
                                    public void success(final String response) {
                                        ConfigActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String username = response.trim();


                                                if(username.equals("") || username.equals("error") ||
                                                        txtPassword.getText().toString().equals("")) {

                                                    txtResponse.setText(getString(R.string.error));
                                                } else {
                                                    // Saving happens only here, so a rejected or failed
                                                    // attempt leaves the previously stored login
                                                    // untouched.
                                                    sharedPreferencesUtil.save("USER", configUser);
                                                    sharedPreferencesUtil.save("PASSWORD", configPassword);
                                                    sharedPreferencesUtil.save("USERNAME", username);
                                                    // Removing CHANNELS discards the stored channel data
                                                    // together with the change of login.
                                                    sharedPreferencesUtil.remove("CHANNELS");

                                                    txtResponse.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_success, null));
                                                    txtResponse.setText(getString(R.string.config_saved));

                                                    // Navigation follows straight after the success text
                                                    // is set, so that text is shown only briefly.
                                                    goToMainActivity();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure() {
                                        ConfigActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtResponse.setText(getString(R.string.error));
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() {
                            ConfigActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtResponse.setText(getString(R.string.wrong_user));
                                }
                            });
                        }
                    });
                }
            }

        });
    }

    /**
     * finish removes this screen from the back stack after MainActivity starts, and the slide
     * animation is then applied to the transition.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    protected boolean isCoviranConfigUser(String user) {
        // This is the same login test as in BaseActivity.isCoviranUser, applied to any given
        // string; null gives false.
        return user != null && (user.contains("covi") || user.startsWith("cov"));
    }
}
