/*
 * Shows one settings screen, picked by an int extra, in a content frame next to a side drawer
 * built from shared navigation labels. onCreate reads the screen id and sender, fills the drawer,
 * marks the current item and, on a fresh start, installs the matching fragment through
 * switchFragContent, which records it in mainContentFrag. That field then gates later behaviour:
 * an image picked under request 1111 (launched once read-storage permission is granted) is saved
 * and handed over only when a BackgroundConfigureFragment is showing, and rotation to landscape
 * finishes or pads depending on it. Drawer clicks leave this activity for the preference,
 * subscription or main screen and finish it.
 */
package de.galvirix.tvproapp.tvpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.adapters.SideNavAdapter;
import de.galvirix.tvproapp.tvpro.fragments.settings.AddChannelsFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.BackgroundConfigureFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.SelectTVFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.fragments.webview.ImpressumFragment;
import de.galvirix.tvproapp.tvpro.fragments.webview.PrivacyPolicyFragment;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TVProPrefFragActivity extends TVProBaseActivity 
	{	

	/**
	 * Screen code from PREF_FRAG_SCREEN_ID: 111 add channels, 112 background, 116 select TV, 113
	 * impressum, 114 privacy; it stays 0 on a new instance when the extra is absent.
	 */
	private int screenId;
	/**
	 * Value of the "Sender" extra, null when absent; onConfigurationChanged compares it with
	 * "TVProPreferenceActivity".
	 */
	private String senderActivity;
	/**
	 * Fragment last placed in content_frame, or found there again after recreation; its type
	 * decides image delivery and rotation handling.
	 */
	private Fragment mainContentFrag;	
	private ListView mDrawerList;
	private SideNavAdapter mSideNavAdapter;
	/**
	 * Action bar title, reapplied on every resume; it only changes from the activity title when
	 * onCreate builds a fresh screen.
	 */
	private CharSequence mTitle;

    /**
     * Returns the bitmap decoded from uri, or the given fallback when decoding yields null; the
     * caller passes null, so the result can still be null.
     */
    private Bitmap getImage(Uri uri, Bitmap img)
	{		
		Bitmap decoded = MultiMediaUtil.getImage(uri, TVProPrefFragActivity.this);
		return decoded != null ? decoded : img;
	}

    /**
     * Fallback chain for a picked image: the data uri first, then a "data" extra, and when there
     * is no intent at all, MultiMediaUtil.fileUri. An intent with neither data nor extras leaves
     * img null, so nothing changes.
     */
    private void getImageBackground(Intent intent)
	{
		Bitmap img = null;
		if(intent != null && intent.getData() != null)
		{
			img = getImage(intent.getData(), img);
		}
		else if((intent != null) && (intent.getExtras() != null))
		{
			// An absent "data" key gives null here, which skips the update below.
			img = (Bitmap) intent.getExtras().get("data");
		}
		else if(intent == null)
		{
			img = MultiMediaUtil.getImage(MultiMediaUtil.fileUri, TVProPrefFragActivity.this);
		}
		// The image is stored locally before the fragment is refreshed, and only when the
		// background screen is the one showing.
		if(null != img && mainContentFrag instanceof BackgroundConfigureFragment)
		{
			MultiMediaUtil.saveImageLocal(img, TVProPrefFragActivity.this);
			((BackgroundConfigureFragment)mainContentFrag).refreshState(img);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Bitmap img = null;
		if (resultCode == Activity.RESULT_OK && requestCode == 1111)
		{
			try
			{
				if(intent != null && intent.getData() != null)
				{
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(intent.getData(), "r");
					if (null != parcelFileDescriptor)
					{
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						img = MultiMediaUtil.readeImageFromDescriptor(fileDescriptor, TVProPrefFragActivity.this);
						// The descriptor is closed only after decoding, because the decoder reads
						// from it.
						parcelFileDescriptor.close();
						if(null != img && mainContentFrag instanceof BackgroundConfigureFragment)
						{
							MultiMediaUtil.saveImageLocal(img, TVProPrefFragActivity.this);
							((BackgroundConfigureFragment)mainContentFrag).refreshState(img);
						}
					}
					else
					{
						getImageBackground(intent);
					}
				}
				else 
				{
					getImageBackground(intent);
				}
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}
		// Runs for every result, including handled ones, so base-class handling still sees them.
		super.onActivityResult(requestCode, resultCode, intent);
	}	

	@Override
	protected void onResume()
	{
		super.onResume();		
		// Reapplied on each resume so the up button and mTitle hold after returning from another
		// activity.
		registerActionBarItems();
	}	
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	switch (requestCode) 
        { 
            case TVProPreferenceActivity.READ_EXTERNAL_STORAGE: 
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    Intent intent = MultiMediaUtil.getImageIntent(getPackageManager());
                    startActivityForResult(intent, 1111, null);
                } 
            } 
        }
    }
    
	@SuppressWarnings("unchecked")
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		mTitle = getTitle();
		// Uses the main activity's static drawer fields, so they must already be set; the main
		// drawer is closed so it is not left open behind this screen.
		if(TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList))
		{
			TVProMainActivity.mDrawerLayout.closeDrawer(TVProMainActivity.mDrawerList);
		}
		final Intent intent = getIntent();

		// A missing or zero extra leaves screenId at its current value, and no switch case matches, so
		// no content fragment is added.
		final int intentKey= intent.getIntExtra("PREF_FRAG_SCREEN_ID", 0);	
		if(intentKey != 0)
		{
			screenId = intentKey;	
		}
		senderActivity = intent.getStringExtra("Sender");

		setContentView(R.layout.tvpro_pref_activity_content_frame);		

		mDrawerList=(ListView)findViewById(R.id.left_drawer);
		mSideNavAdapter = new SideNavAdapter(TVProPrefFragActivity.this);
		// The adapter is rebuilt from the shared labels, which are loaded on first use; each label
		// becomes an unchecked item.
		mSideNavAdapter.getMContent().clear();
		if(null == TVProSharedDataHolder.mNavItems)
		{
			TVProSharedDataHolder.getInstance().getNavHeaderInit(TVProPrefFragActivity.this);
		}
		for(String text : TVProSharedDataHolder.mNavItems)
		{
			SideNavItems item = new SideNavItems();
			item.checked = false;
			item.text = text;
			mSideNavAdapter.getMContent().add(item);
		}
		mDrawerList.setAdapter(mSideNavAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// Pre-selects the drawer item from screenId; the switch below sets it again together with
		// mPositionText.
		if(screenId == 111)
		{
			setItemChecked(getResources().getString(R.string.side_nav_item_add_channels));
		}
		else
		{
			setItemChecked(getResources().getString(R.string.side_nav_item_pref));	
		}
		// After recreation the restored fragment is re-read from content_frame instead of being
		// created again.
		if(savedInstanceState != null)
		{
			mainContentFrag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}
		if(savedInstanceState == null)
		{
			// Each case also sets mPositionText, the drawer label for this screen, which the click
			// listener compares against. Every screen except 111 uses the preferences label.
			switch (screenId) 
			{
			case 111:
				{
					Fragment middleFragment= new AddChannelsFragment();
					switchFragContent(middleFragment);
					mTitle = getResources().getString(R.string.settings_add_channels_en);
					mPositionText = getResources().getString(R.string.side_nav_item_add_channels);
					setItemChecked(mPositionText);
					break;
				}
			case 112:
				{
					Fragment middleFragment= new BackgroundConfigureFragment();
					switchFragContent(middleFragment);
					mTitle = getResources().getString(R.string.settings_startup_bg_en);
					mPositionText = getResources().getString(R.string.side_nav_item_pref);
					setItemChecked(mPositionText);
					break;
				}
			case 116:
			{
				Fragment middleFragment= new SelectTVFragment();
				switchFragContent(middleFragment);
				mTitle = getResources().getString(R.string.settings_select_tv_en);
				mPositionText = getResources().getString(R.string.side_nav_item_pref);
				setItemChecked(mPositionText);
				break;
			}
			case 113:
				{
					Fragment middleFragment= new ImpressumFragment();
					switchFragContent(middleFragment);
					mTitle = getResources().getString(R.string.settings_info_en);
					mPositionText = getResources().getString(R.string.side_nav_item_pref);
					setItemChecked(mPositionText);	
					break;
				}
			case 114:
				{
					Fragment middleFragment= new PrivacyPolicyFragment();
					switchFragContent(middleFragment);
					mTitle = getResources().getString(R.string.settings_privacy_en);
					mPositionText = getResources().getString(R.string.side_nav_item_pref);
					setItemChecked(mPositionText);
					break;
				}

				default:
					break;
			}
		}
		// Add channels is padded 200 px on each side in landscape at creation;
		// onConfigurationChanged applies or clears the same padding later.
		if(screenId == 111)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				findViewById(R.id.content_frame).setPadding(200, 0, 200, 0);        		
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {	
        	if(mainContentFrag instanceof AddChannelsFragment)
	        {	
        		if(senderActivity != null)
        		{
    				if(senderActivity.equals("TVProPreferenceActivity"))
    				{
    					finish();
    				}
        		}
    			else
	        	{
	        		findViewById(R.id.content_frame).setPadding(200, 0, 200, 0);
	        	}
	        }
	        else if(mainContentFrag instanceof BackgroundConfigureFragment || 
        			mainContentFrag instanceof ImpressumFragment ||
        			mainContentFrag instanceof PrivacyPolicyFragment)
        	{
        		finish();
        	}
        } 
        else 
        {
        	findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
        }
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop()
	{
		// Restores the main activity's drawer indicator through its static toggle when this screen
		// stops.
		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Home pops a back stack entry first (only replaceContentFortransaction adds them) and
	    // otherwise finishes, so the first fragment is never popped.
	    switch (item.getItemId())
	    {
	    case android.R.id.home:
	    {
	    		FragmentManager fm = getSupportFragmentManager();
	    		if (fm.getBackStackEntryCount() > 0) 
	    		{
       	    		fm.popBackStack();
	    		}
	    		else
	    		{
	    			finish();
	    		}				
	      	  return true;
	    }
	    }
	 
	    return super.onOptionsItemSelected(item);
	}

	private void registerActionBarItems()
	{
		View homeView = findViewById(android.R.id.home);
		if (homeView != null)
		{
			homeView.setPadding(12, 0, 8, 0);
		}		
		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(mTitle);
		} catch (Throwable e)
		{
			Log.d("TVPRO", "Actionbar error : " + e.toString());
		}		
	}

	@Override
	public void replaceContentFortransaction(Fragment frag, int selectedIcon, int unSelectedIcon) 
	{
		FragmentTransaction transaction;
		transaction = getSupportFragmentManager().beginTransaction();
		mainContentFrag = frag;
		transaction.replace(R.id.content_frame, frag);
		transaction.addToBackStack(null);
        transaction.commit();	
	}
	
	@Override
	public void switchFragContent(Fragment fragment)
	{	
		FragmentTransaction transaction;
		transaction = getSupportFragmentManager().beginTransaction();
		mainContentFrag = fragment;
		transaction.replace(R.id.content_frame, fragment);
		transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();		
	}
	

	/**
	 * Clicks on the current item are ignored. From add channels, preferences opens
	 * TVProPreferenceActivity with PREF_SCREEN_ID 110, and buy opens SubscriptionActivity. Every
	 * other case opens the main activity at the clicked item's index. Each route clears the top of
	 * the stack and finishes this activity.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{	    
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{			
			// Header rows are not selectable
			for(int headerIndex : TVProSharedDataHolder.mNavHeaderIndex)
			{
				if(position == headerIndex)
				{
					return;
				}
			}
			Object itemObj = view.getTag();
			if(null != itemObj && itemObj instanceof SideNavItems)
			{
				SideNavItems item = (SideNavItems) itemObj;
				// On screens 112 to 116 mPositionText is the preferences label, so clicking
				// preferences there returns here, while buy falls through to the main activity
				// branch.
				if(item.text.equalsIgnoreCase(mPositionText))
				{
					return;
				}
				if(mPositionText.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_add_channels)) && 
						item.text.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_pref)))
				{
					Intent intent = new Intent(TVProPrefFragActivity.this, TVProPreferenceActivity.class);
					intent.putExtra("PREF_SCREEN_ID", 110);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else if(mPositionText.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_add_channels)) && 
						item.text.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_buy)))
				{
					Intent intent = new Intent(TVProPrefFragActivity.this, SubscriptionActivity.class);
					intent.putExtra("PREF_FRAG_SCREEN_ID", 115);
					// LaunchFrom 99999 is added only when gold is inactive and the device is not a
					// Kindle Fire.
					if(!SubscriptionManager.getInstance().isGoldActive()  && !TVProMiscUtil.isKindleFire())
					{
						int iLauncher = 99999;
						intent.putExtra("LaunchFrom", iLauncher);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
					Intent intent = new Intent(TVProPrefFragActivity.this, TVProMainActivity.class);
					// The target index is stored in the shared holder before starting, so the main
					// activity switches to the clicked section.
					TVProSharedDataHolder.getInstance().setSwitchToNavIndex(TVProSharedDataHolder.SideNavIndex.getNavIndex(item.text, getResources()));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}		
		}
	}

	@Override
	public void setItemChecked(String itemName)
	{
		if(mSideNavAdapter != null && !mSideNavAdapter.getMContent().isEmpty())
		{
			for(SideNavItems item : mSideNavAdapter.getMContent())
			{
				if(item.text.equalsIgnoreCase(itemName))
				{
					item.checked = true;
				}
				else
				{
					item.checked = false;
				}
			}
			mSideNavAdapter.notifyDataSetChanged();
		}
	}
}
