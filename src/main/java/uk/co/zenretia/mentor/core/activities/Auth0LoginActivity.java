package uk.co.zenretia.mentor.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.auth0.android.Auth0;

import java.util.Collections;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.Auth0LoginDialogFragment;
import uk.co.zenretia.mentor.core.entities.auth.Auth0Config;
import uk.co.zenretia.mentor.core.entities.auth0.AuthenticationActivityResult;

/**
 * Stands in for Auth0's hosted sign-in page: the user signs in with a user name, the Auth0
 * stand-in issues an access token for it (the name held under the config's propertyName), and the
 * token is returned as an AuthenticationActivityResult under "AUTHENTICATION_RESULT". Back cancels.
 */
public class Auth0LoginActivity extends AppCompatActivity {
    private static final String AUTHENTICATION_RESULT = "AUTHENTICATION_RESULT";

    private EditText usernameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth0_login);

        final Auth0Config authConfig = (Auth0Config) getIntent().getSerializableExtra(Auth0LoginDialogFragment.LOGIN_DIALOG_SETUP);
        getSupportActionBar().setTitle(authConfig.domain);

        usernameField = (EditText) findViewById(R.id.auth0_username_field);
        Button loginButton = (Button) findViewById(R.id.auth0_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString().trim();
                if (username.isEmpty()) {
                    usernameField.setError(getString(R.string.invalid_email));
                    return;
                }

                AuthenticationActivityResult result = new AuthenticationActivityResult();
                result.accessToken = Auth0.issueToken(username,
                        Collections.<String, Object>singletonMap(authConfig.propertyName, username));

                Intent data = new Intent();
                data.putExtra(AUTHENTICATION_RESULT, result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
