package de.galvirix.subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.galvirix.subscription.fragments.SubscriptionHomeFragment;
import de.galvirix.subscription.fragments.SubscriptionPurchaseFragment;

/**
 * Hosts the subscription screens in content_frame. LaunchFrom 99999, which the "go Gold" banners
 * pass, opens the purchase list; any other start opens the subscription home. A voucher deep link
 * passes its code as RedeemCode, and the voucher page opens with that code.
 */
public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // On recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("LaunchFrom", 0) == 99999) {
                SubscriptionManager.getInstance().switchFragContent(this, new SubscriptionPurchaseFragment(), false);
            } else {
                SubscriptionManager.getInstance().switchFragContent(this, new SubscriptionHomeFragment(), false);
            }

            String redeemCode = getIntent().getStringExtra("RedeemCode");
            if (redeemCode != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getResources().getString(R.string.voucher_link) + Uri.encode(redeemCode)));
                startActivity(browserIntent);
            }
        }
    }
}
