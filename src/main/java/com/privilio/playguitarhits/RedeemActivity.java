/*
 * Collects a coupon code, an email and a news opt-in, sends them through
 * PlayGuitarAPI.enterCoupon, and reports the outcome. While the request is pending the redeem
 * button is hidden and an indeterminate progress bar takes its place. The callback restores both,
 * then either shows a dialog whose Ok button closes the screen or shows a short toast and leaves
 * the form filled for another try.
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
import androidx.appcompat.widget.Toolbar;

import java.util.Date;

public class RedeemActivity extends AppCompatActivity {

    private Button mRedeemButton;
    private EditText mCodeEditText;
    private EditText mEmailEditText;
    private Switch mAcceptNewsSwitch;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle(R.string.redeem_title);

        mRedeemButton = (Button) findViewById(R.id.button_redeem);
        mCodeEditText = (EditText) findViewById(R.id.text_code);
        mEmailEditText = (EditText) findViewById(R.id.text_email);
        mAcceptNewsSwitch = (Switch) findViewById(R.id.switch_accept_news);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemPressed();
            }
        });

        // The progress bar starts hidden and only appears while a request is pending.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void redeemPressed() {
        // The field values are read once, when the button is pressed, so edits made while the
        // request runs do not change what is sent.
        final String code = mCodeEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();
        final boolean acceptsNews = mAcceptNewsSwitch.isChecked();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        // Hiding the button keeps a second request from starting until the callback restores it.
        mRedeemButton.setVisibility(View.INVISIBLE);

        PlayGuitarAPI.getInstance(this).enterCoupon(code, email, acceptsNews, new PlayGuitarAPI.EnterCouponCallback() {
            @Override
            public void onResult(boolean success, Date expirationDate) {
                RedeemActivity.this.mProgressBar.setVisibility(View.INVISIBLE);
                RedeemActivity.this.mRedeemButton.setVisibility(View.VISIBLE);
                if (success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RedeemActivity.this);
                    builder.setMessage(R.string.redeem_ok_desc);
                    builder.setTitle(R.string.redeem_ok_title);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Finishing returns to the previous screen; when that is
                            // ProfileActivity, its onResume re-reads the subscription state.
                            RedeemActivity.this.finish();
                        }
                    });
                    // A cancelable dialog can be dismissed without Ok, which leaves this screen
                    // open instead of finishing it.
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    Toast.makeText(RedeemActivity.this, R.string.redeem_failed_desc, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
