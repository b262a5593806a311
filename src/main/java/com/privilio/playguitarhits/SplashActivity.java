/*
 * Runs an eight-step onboarding carousel, where steps 1 to 7 show tips and step 8 shows the
 * subscription offer. mCurrentStep is the shared position: Next, Skip and Back move it, and each
 * move goes through updateSplashForStep, which redraws the background and controls. Pressing Next
 * on step 8 starts the purchase through StoreManager. A purchase broadcast, the Later button or an
 * earlier completed splash leads to HomeActivity. The receiver is registered only while the
 * activity is resumed.
 */
package com.privilio.playguitarhits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Registered in onResume and unregistered in onPause, so a purchase broadcast sent while this
     * screen is paused does not reach it.
     */
    private PurchaseNotificationReceiver mPurchaseReceiver;

    private ImageView mAppLogoImageView;
    private ImageView mBackgroundImageView;
    private Button mNextButton;
    private Button mRedeemButton;
    private Button mSkipButton;
    private Button mLoginButton;
    private Button mSignupButton;
    private TextView mTipCountLabel;
    private TextView mSplashSubDescLabel;
    private Button mTermsButton;
    /**
     * The four subscription feature rows are visible only on the last step.
     */
    private LinearLayout[] mSubFeatureLayouts;
    private TextView mPriceLabel;
    private Button mLaterButton;
    /**
     * Current step, 1-based, kept within 1 to NUM_STEPS; updateSplashForStep is the only method
     * that writes it.
     */
    private int mCurrentStep;

    /**
     * Must match the eight entries of the backgroundImages array in updateSplashForStep, which is
     * indexed by step - 1.
     */
    public static final int NUM_STEPS = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mCurrentStep = 1;

        mAppLogoImageView = (ImageView) findViewById(R.id.app_logo);
        mBackgroundImageView = (ImageView) findViewById(R.id.background_image);
        mNextButton = (Button) findViewById(R.id.button_next);
        mRedeemButton = (Button) findViewById(R.id.button_redeem);
        mTipCountLabel = (TextView) findViewById(R.id.splash_tip_count);
        mSplashSubDescLabel = (TextView) findViewById(R.id.sub_desc);
        mTermsButton = (Button) findViewById(R.id.button_terms);
        mPriceLabel = (TextView) findViewById(R.id.label_sub_price);
        mLaterButton = (Button) findViewById(R.id.button_later);

        mSubFeatureLayouts = new LinearLayout[]{
                (LinearLayout) findViewById(R.id.sub_1),
                (LinearLayout) findViewById(R.id.sub_2),
                (LinearLayout) findViewById(R.id.sub_3),
                (LinearLayout) findViewById(R.id.sub_4)
        };

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextTipPressed();
            }
        });
        mTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipButtonPressed();
            }
        });
        mLoginButton = (Button) findViewById(R.id.button_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterLoginActivity();
            }
        });
        mSignupButton = (Button) findViewById(R.id.button_signup);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterSignupActivity();
            }
        });
        mLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                laterButtonPressed();
            }
        });
        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemButtonPressed();
            }
        });

        // Initialize the store
        StoreManager.instance(this);
        // One receiver instance is created here and reused for each register and unregister pair.
        mPurchaseReceiver = new PurchaseNotificationReceiver();

        // finish() inside enterMainActivity does not end onCreate, so the step-1 setup below still
        // runs before the activity goes away.
        if (Preferences.isSplashAlreadyDisplayed(this)) {
            enterMainActivity();
        }
        updateSplashForStep(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only broadcasts with exactly this action and the DEFAULT category reach the receiver.
        IntentFilter filter = new IntentFilter("com.privilio.playguitarhits.purchase.notification");
        filter.addCategory("android.intent.category.DEFAULT");
        this.registerReceiver(mPurchaseReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here keeps each onResume registration paired, so the next resume never
        // registers the same receiver twice.
        this.unregisterReceiver(mPurchaseReceiver);
    }

    private void redeemButtonPressed() {
        Intent intent = new Intent(this, RedeemActivity.class);
        startActivity(intent);
    }

    private void skipButtonPressed() {
        // Skip jumps straight to the offer step; 8 equals NUM_STEPS.
        updateSplashForStep(8);
    }

    /**
     * Later skips the purchase but still goes through enterMainActivity, which marks the splash as
     * seen.
     */
    private void laterButtonPressed() {
        this.enterMainActivity();
    }

    private void nextTipPressed() {
        int currentStepIndex = mCurrentStep;
        // For example, Next on step 3 shows step 4, and Next on step 8 launches the purchase flow
        // instead of advancing.
        if (currentStepIndex < NUM_STEPS) {
            updateSplashForStep(currentStepIndex + 1);
        } else if (currentStepIndex == NUM_STEPS){
            StoreManager.instance(this).purchaseSubscription(this);
        }
    }

    private void updateSplashForStep(int step) {

        mCurrentStep = step;

        int[] backgroundImages = {
                R.drawable.splash_p1,
                R.drawable.splash_p2,
                R.drawable.splash_p3,
                R.drawable.splash_p4,
                R.drawable.splash_p5,
                R.drawable.splash_p6,
                R.drawable.splash_p7,
                R.drawable.splash_p8
        };
        // Step 1 maps to splash_p1 and step 8 to splash_p8; a step outside 1 to 8 would throw
        // ArrayIndexOutOfBoundsException.
        mBackgroundImageView.setImageResource(backgroundImages[step - 1]);
        // The logo, sub-description and terms button are hidden on every step; no branch below
        // shows them again.
        mAppLogoImageView.setVisibility(View.GONE);
        mSplashSubDescLabel.setVisibility(View.GONE);
        mTermsButton.setVisibility(View.GONE);

        if (step == 1) {
            mSkipButton.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the button's space in the layout, while GONE (used for the price and
            // Later) removes it.
            mRedeemButton.setVisibility(View.INVISIBLE);
            mNextButton.setText(R.string.splash_start);
            mTipCountLabel.setVisibility(View.INVISIBLE);
            mPriceLabel.setVisibility(View.GONE);
            mLaterButton.setVisibility(View.GONE);
            for (LinearLayout subLayout : mSubFeatureLayouts) {
                subLayout.setVisibility(View.GONE);
            }
        } else if (step == NUM_STEPS) {
            mSkipButton.setVisibility(View.INVISIBLE);
            mRedeemButton.setVisibility(View.VISIBLE);
            mNextButton.setText(R.string.splash_trial);
            mTipCountLabel.setVisibility(View.GONE);
            mPriceLabel.setVisibility(View.VISIBLE);
            // The price text is passed as the format argument of the sub_price string resource.
            mPriceLabel.setText(getResources().getString(R.string.sub_price, "$7.99"));
            mLaterButton.setVisibility(View.VISIBLE);
            for (LinearLayout subLayout : mSubFeatureLayouts) {
                subLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mSkipButton.setVisibility(View.VISIBLE);
            mRedeemButton.setVisibility(View.INVISIBLE);
            mNextButton.setText(R.string.splash_next);
            // The six middle steps are counted from 1: step 2 shows "1/6" and step 7 shows "6/6".
            mTipCountLabel.setText(String.format("%d/%d", step - 1, 6));
            mTipCountLabel.setVisibility(View.VISIBLE);
            mPriceLabel.setVisibility(View.GONE);
            mLaterButton.setVisibility(View.GONE);
            for (LinearLayout subLayout : mSubFeatureLayouts) {
                subLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one step toward the start; from step 1 the default behaviour runs and closes
        // the screen.
        if (mCurrentStep > 1) {
            updateSplashForStep(mCurrentStep - 1);
        } else {
            super.onBackPressed();
        }
    }

    public void enterMainActivity() {
        // The flag is set before leaving, so the check in onCreate sends later launches straight
        // to HomeActivity.
        Preferences.setSplashAlreadyDisplayed(this);

        final Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from HomeActivity does not
        // return here.
        finish();
    }

    public void enterLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void enterSignupActivity() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    public class PurchaseNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are not inspected; any matching broadcast moves the user on
            // to HomeActivity.
            SplashActivity.this.enterMainActivity();
        }
    }
}
