/*
 * Collects an email, password, code and news opt-in and registers them through
 * PlayGuitarAPI.signup. The sign-up button is hidden behind an indeterminate progress bar until
 * the callback arrives. The callback restores the button, then either shows a success dialog whose
 * Ok button closes the screen or shows a fixed failure toast and keeps the entered values.
 */
package com.privilio.playguitarhits;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SignupActivity extends AppCompatActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mCodeEditText;
    private Switch mAcceptNewsSwitch;
    private Button mSignupButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mSignupButton = (Button) findViewById(R.id.button_signup);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupButtonClicked();
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Hidden at start; it is only shown while a sign-up request is pending.
        mProgressBar.setVisibility(View.INVISIBLE);
        mCodeEditText = (EditText) findViewById(R.id.text_code);
        mEmailEditText = (EditText) findViewById(R.id.text_email);
        mPasswordEditText = (EditText) findViewById(R.id.text_password);
        mAcceptNewsSwitch = (Switch) findViewById(R.id.switch_accept_news);
    }

    public void signupButtonClicked() {

        // All four inputs are captured at click time; the code is passed along even when left
        // empty.
        final String code = mCodeEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();
        final boolean acceptsNews = mAcceptNewsSwitch.isChecked();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        // With the button hidden, a second sign-up cannot start until this one reports back.
        mSignupButton.setVisibility(View.INVISIBLE);

        PlayGuitarAPI.getInstance(this).signup(email, password, acceptsNews, code, new PlayGuitarAPI.SignupCallback() {
            @Override
            public void onResult(boolean success, String reason) {
                SignupActivity.this.mProgressBar.setVisibility(View.INVISIBLE);
                SignupActivity.this.mSignupButton.setVisibility(View.VISIBLE);
                if (success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                    builder.setMessage("Thanks for registering. Have fun!");
                    builder.setTitle("Registration successful");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the Ok button closes the screen; dismissing the cancelable
                            // dialog keeps it open.
                            SignupActivity.this.finish();
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    Toast.makeText(SignupActivity.this, "Registration Failed, Please check your information", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
