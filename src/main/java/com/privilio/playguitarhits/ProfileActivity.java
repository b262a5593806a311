/*
 * Displays the account and subscription state held by the PlayGuitarAPI singleton and
 * StoreManager, and opens the login, sign-up and redeem screens. onCreate binds every view and
 * listener, then calls refreshFromProfile, which recomputes all labels and button visibilities
 * from scratch. onResume calls it again, so changes made in another screen appear on return, and
 * logout calls it directly because the activity never pauses in that case. The view fields must be
 * bound before the first refresh.
 */
package com.privilio.playguitarhits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows login state: title, email and which of login, sign-up and logout buttons appear, and the
 * end or renewal date of a valid subscription.
 */
public class ProfileActivity extends AppCompatActivity {

    private TextView mProfileTitleLabel;
    private TextView mProfileEmailLabel;
    private TextView mSubscriptionTitleLabel;
    private TextView mSubscriptionDateLabel;
    private Button mLoginButton;
    private Button mSignUpButton;
    private Button mLogoutButton;
    /**
     * Unlike the other buttons, the redeem button is never toggled by refreshFromProfile, so it
     * shows whether or not the user is logged in.
     */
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
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
            }
        });
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, SignupActivity.class));
            }
        });
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayGuitarAPI.getInstance(ProfileActivity.this).logout();
                // Logout does not leave this screen, so onResume will not fire; the refresh here
                // is what hides the email and swaps the buttons.
                refreshFromProfile();
            }
        });
        mRedeemButton = (Button) findViewById(R.id.button_redeem);
        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, RedeemActivity.class);
                startActivity(intent);
            }
        });

        // On first launch onResume also runs right after onCreate, so the screen is refreshed
        // twice; both calls read the same state.
        refreshFromProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFromProfile();
    }

    void refreshFromProfile() {
        // Each branch sets every visibility it touches, so the same instance can switch between
        // logged-in and logged-out states in either direction.
        if (PlayGuitarAPI.getInstance(this).isLoggedIn()) {
            mProfileTitleLabel.setText(R.string.profile_title_logged);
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

        StoreManager store = StoreManager.instance(this);
        // A valid coupon takes precedence over a store subscription; for example a user with both
        // sees the coupon date, a store-only subscriber sees the "monthly_sub" renewal date, and
        // anyone else gets null.
        Date subscriptionDate = store.isValidCouponSubscriber() ? store.getSubscriptionCouponDate()
                : store.isValidSubscriber() ? store.getSubscriptionRenewingDate("monthly_sub") : null;
        int subscriptionVisibility = subscriptionDate != null ? View.VISIBLE : View.GONE;
        // With no date the label keeps its old text, but it is hidden by the GONE visibility set
        // just below.
        if (subscriptionDate != null) {
            mSubscriptionDateLabel.setText(DateFormat.getDateInstance().format(subscriptionDate));
        }
        // The title and date labels always share one visibility, so the title never shows without
        // a date.
        mSubscriptionTitleLabel.setVisibility(subscriptionVisibility);
        mSubscriptionDateLabel.setVisibility(subscriptionVisibility);
    }
}
