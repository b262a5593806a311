/*
 * Reads the two fields, sends them to the login API, and toggles the progress bar and the login
 * button around the callback.
 */
package com.privilio.playguitarhits;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Logs in with email and password; finishes on success so the screen below (splash or profile)
 * shows the logged-in state.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailEditText = (EditText) findViewById(R.id.text_email);
        mPasswordEditText = (EditText) findViewById(R.id.text_password);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The progress bar stays hidden until a login is in flight.
        mProgressBar.setVisibility(View.INVISIBLE);
        mLoginButton = (Button) findViewById(R.id.button_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonClicked();
            }
        });
    }

    private void loginButtonClicked() {
        final String email = mEmailEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        // Hidden until the callback returns, so a second tap cannot send another login.
        mLoginButton.setVisibility(View.INVISIBLE);

        // The fields are read once, before the call, so edits made while waiting do not change the
        // request.
        PlayGuitarAPI.getInstance(this).login(email, password, new PlayGuitarAPI.LoginCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // Both outcomes hide the progress bar and bring back the button, so a failed
                // attempt can be retried.
                LoginActivity.this.mProgressBar.setVisibility(View.INVISIBLE);
                LoginActivity.this.mLoginButton.setVisibility(View.VISIBLE);
                if (success) {
                    LoginActivity.this.finish();
                } else {
                    // On failure the screen stays open and keeps the typed values.
                    Toast.makeText(LoginActivity.this, R.string.login_failed_desc, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
