package com.privilio.playguitarhits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows login state: title, email and which of login, sign-up and logout buttons appear. The
 * login, sign-up and logout buttons get no click handlers here.
 */
public class ProfileActivity extends AppCompatActivity {

    private TextView mProfileTitleLabel;
    private TextView mProfileEmailLabel;
    private TextView mSubscriptionTitleLabel;
    private TextView mSubscriptionDateLabel;
    private Button mLoginButton;
    private Button mSignUpButton;
    private Button mLogoutButton;
    private Button mRedeemButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mProfileTitleLabel = (TextView) findViewById(R.id.label_profile_title);
        mProfileEmailLabel = (TextView) findViewById(R.id.label_profile_email);
        mSubscriptionTitleLabel = (TextView) findViewById(R.id.label_subscription_title);
        mSubscriptionDateLabel = (TextView) findViewById(R.id.label_subscription_date);
        mLoginButton = (Button) findViewById(R.id.button_login);
        mSignUpButton = (Button) findViewById(R.id.button_signup);
        mLogoutButton = (Button) findViewById(R.id.button_logout);
        mRedeemButton = (Button) findViewById(R.id.button_redeem);
        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, RedeemActivity.class);
                startActivity(intent);
            }
        });

        // Runs once here and again in onResume, so returning from login or logout screens updates
        // the labels.
        refreshFromProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFromProfile();
    }

    /**
     * Reads login state fresh each call; both branches set every toggled view, so the result never
     * depends on the previous state.
     */
    void refreshFromProfile() {
        if (PlayGuitarAPI.getInstance(this).isLoggedIn()) {
            mProfileTitleLabel.setText(R.string.profile_title_logged);
            // Email label is only filled and shown while logged in; the else branch hides it
            // without clearing the old text.
            mProfileEmailLabel.setText(PlayGuitarAPI.getInstance(this).loggedUserEmail());
            mProfileEmailLabel.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
            mSignUpButton.setVisibility(View.GONE);
            mLogoutButton.setVisibility(View.VISIBLE);
        } else {
            mProfileTitleLabel.setText(R.string.profile_title_not_logged);
            mProfileEmailLabel.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mSignUpButton.setVisibility(View.VISIBLE);
            mLogoutButton.setVisibility(View.GONE);
        }
    }
}
