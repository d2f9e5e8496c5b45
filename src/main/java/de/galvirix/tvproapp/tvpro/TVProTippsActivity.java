/*
 * Shows the Pro-Tipps fragment full screen, passing on the card's show id, and closes itself when
 * the up arrow is tapped.
 */
package de.galvirix.tvproapp.tvpro;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.ProTippsFragment;

/**
 * Pro-Tipps pager opened from a home card; PAGE_ENABLED is the server id of the card's show.
 */
public class TVProTippsActivity extends TVProBaseActivity implements OnFragmentAttachedListenerInt {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvpro_main_activity_content_frame);
        // The main layout is reused for its content frame; this screen has no side navigation.
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            ProTippsFragment fragment = new ProTippsFragment();
            Bundle args = new Bundle();
            // Without the extra, the fragment gets 0.
            args.putInt("PAGE_ENABLED", getIntent().getIntExtra("PAGE_ENABLED", 0));
            fragment.setArguments(args);
            setMainContentFrag(fragment);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public void onfragmentAttachedListener(String tag, Fragment frag) {
        // Keeps the main content fragment in step with the attached one, which also covers a
        // restored fragment that onCreate did not create.
        setMainContentFrag(frag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this screen, returning to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
