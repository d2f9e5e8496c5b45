/*
 * Builds and keeps current the home screen of the subscription area, which shows account rows, a
 * buy/status row, a restore/renew row and several link rows. onCreateView inflates the layout, and
 * initialzeViews binds every widget, sizes the header image and attaches the default click
 * listeners. refreshViews runs on each resume and after a successful login. It reads the user and
 * gold status, then posts a UI pass that first calls resetViews and then rewires rows for the
 * signed-in and/or gold-active state. For signed-in users it also starts a purchase fetch whose
 * ResponseListener may later replace the gold description text.
 */
package de.galvirix.subscription.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.billing.purchase.ServerPurchase;
import de.galvirix.subscription.billing.purchase.ServerPurchasesResponseListener;
import de.galvirix.subscription.communication.thread.FetchPurchasesThread;
import de.galvirix.subscription.model.GalvirixUser;
import de.galvirix.subscription.utils.DialogUtil;
import de.galvirix.subscription.utils.FirebaseUtil;
import de.galvirix.subscription.utils.LogUtil;
import de.galvirix.subscription.utils.MiscUtil;

import java.util.List;

public class SubscriptionHomeFragment extends Fragment {

	/**
	 * Widgets bound once in initialzeViews; refreshViews and resetViews later change their text,
	 * visibility and click listeners in place.
	 */
	private TextView galvirixLoginText, galvirixAccountText, galvirixAccountNameText, goldRestoreText, goldGetText, goldHeader, goldMessage, goldInfo;
	private View galvirixLogin, galvirixRegister, goldRestore, getGold, myAssets, redeemVocuher, manageSubscription;
	private ImageView topImage;

	// tap counter for sending logs after four taps on the header image within three seconds
	private int count = 0;
	/**
	 * Time of the first tap in the current window; 0 means no tap yet, which always starts a new
	 * window.
	 */
	private long startMillis = 0;

	/**
	 * Must run before any refresh, since resetViews and refreshViews dereference these fields
	 * without null checks.
	 */
	private void initialzeViews(final View theView) {

		theView.setBackgroundColor(Color.parseColor("#F4F4F4"));
		// findViewById for galvirix account
		this.galvirixLogin = (View) theView.findViewById(R.id.gold_haveAccount);
		this.galvirixRegister = (View) theView.findViewById(R.id.gold_createAccount);
		this.galvirixLoginText = (TextView) theView.findViewById(R.id.goldhaveAccountText);
		this.galvirixAccountText = (TextView) theView.findViewById(R.id.goldcreateAccountText);
		this.galvirixAccountNameText = (TextView) theView.findViewById(R.id.goldhaveAccountActiveText);
		this.goldRestoreText = (TextView) theView.findViewById(R.id.gold_restore_gold_text);
		this.goldGetText = (TextView) theView.findViewById(R.id.gold_get_gold_Text);
		this.topImage = (ImageView) theView.findViewById(R.id.current_bg_image);
		this.goldHeader = (TextView) theView.findViewById(R.id.goldbuyGoldHeader);
		this.goldMessage = (TextView) theView.findViewById(R.id.goldbuyGoldDesc);
		this.getGold = (View) theView.findViewById(R.id.gold_get_gold);
		this.myAssets = (View) theView.findViewById(R.id.gold_assets);
		this.manageSubscription = (View) theView.findViewById(R.id.manage_subs_container);
		this.redeemVocuher = (View) theView.findViewById(R.id.gold_redeem_voucher);
		this.goldRestore = (View) theView.findViewById(R.id.gold_restore_gold);
		this.goldInfo = (TextView) theView.findViewById(R.id.gold_more_info_text);
		// For this one package the header keeps its natural size; every other app gets a fixed
		// aspect ratio instead.
		if (getActivity().getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
			this.topImage.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
			this.topImage.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;

		} else {
			ConstraintLayout mLayout = (ConstraintLayout) theView.findViewById(R.id.home_container);
			ConstraintSet set = new ConstraintSet();
			// Cloning copies the layout's existing constraints, so applyTo below changes only the
			// image ratio and leaves the rest intact.
			set.clone(mLayout);
			if (getResources().getBoolean(R.bool.portrait_only)) {
				// Ratio is width to height, so a 360px-wide portrait layout gives an image about
				// 295px tall (360 / 1.22); the landscape ratio 3.72 keeps the banner flatter.
				set.setDimensionRatio(R.id.current_bg_image, "1.22");
			} else {
				set.setDimensionRatio(R.id.current_bg_image, "3.72");
			}
			set.applyTo(mLayout);
		}
		// override header image if one is configured
		if (SubscriptionManager.getInstance().getSubscriptionConfiguration().getDrawable() != null) {
			this.topImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getDrawable());
		}

		// titles
		this.goldHeader.setText(
				String.format(getResources().getString(R.string.gold_home_title_buy_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
		this.goldMessage.setText(
				String.format(getResources().getString(R.string.gold_home_desc_buy_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
		this.goldGetText.setText(String.format(getResources().getString(R.string.gold_home_get_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
		this.goldInfo.setText(String.format(getResources().getString(R.string.gold_home_more_info), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));

		// clicklisteners

		this.galvirixLogin.setOnClickListener(loginGalvirixClickListener());
		this.goldRestore.setOnClickListener(getGoldRestoreClickListener());
		galvirixRegister.setOnClickListener(registerClickListener());
		this.redeemVocuher.setOnClickListener(getRedeemGoldListener());
		this.getGold.setOnClickListener(buyGoldClickListener());
		this.topImage.setOnClickListener(imageClickListener());
		this.myAssets.setOnClickListener(getMyAssetsClickListener());
		this.manageSubscription.setOnClickListener(getManageSubscriptionClickListener());
		this.goldInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(SubscriptionManager.getInstance().getSubscriptionConfiguration().getMoreInfoLink()));
				startActivity(browserIntent);
			}
		});

		// On Kindle Fire devices the buy and restore rows are hidden here, before any refresh
		// changes them.
		if (MiscUtil.isKindleFire()) {
			if (this.getGold != null) {
				this.getGold.setVisibility(View.GONE);
			}
			if (this.goldRestore != null) {
				this.goldRestore.setVisibility(View.GONE);
			}
		}

	}

	private View.OnClickListener imageClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long endMillis = System.currentTimeMillis();
				// Starts a new window on the first tap or when over three seconds have passed
				// since the window began. Example: taps at 0, 1000, 2000 and 2900 ms reach count 4
				// and send once; a fifth tap at 2950 makes count 5 and sends nothing; a tap at
				// 3100 resets count to 1.
				if (startMillis == 0 || (endMillis - startMillis) > 3 * 1000) {
					startMillis = endMillis;
					count = 1;
				} else {
					count++;
				}
				if (count == 4) {
					// Sending runs on a new thread so the click handler returns at once.
					new Thread(new Runnable() {
						public void run() {
							LogUtil.sendLogToHockeyApp(getActivity());
						}
					}).start();
				}
			}
		};
	}

	private View.OnClickListener getRedeemGoldListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(getResources().getString(R.string.voucher_link)));
				startActivity(browserIntent);
			}
		};
	}

	/**
	 * Installed on the register row only while a user is signed in, replacing the register action.
	 */
	private View.OnClickListener getSignoutClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call dialog
				DialogUtil.showSignOutDialog(getActivity());
			}
		};
	}

	private View.OnClickListener getMyAssetsClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(getResources().getString(R.string.livetv_hq)));
					startActivity(browserIntent);
				}
			}
		};
	}

	private View.OnClickListener getManageSubscriptionClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(getResources().getString(R.string.play_store_subscription)));
					startActivity(browserIntent);
				}
			}
		};
	}

	private View.OnClickListener getEmailResendListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call dialog
				if (getActivity() != null) {
					DialogUtil.showResendDialog(getActivity());
				}
			}
		};
	}

	/**
	 * Shared by the buy row and, when gold is active, by the restore row, which then acts as a
	 * renew button.
	 */
	private View.OnClickListener buyGoldClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					SubscriptionManager.getInstance().switchFragContent(getActivity(), new SubscriptionPurchaseFragment(), true);
					// The same event name is both logged to Firebase and stored on the
					// configuration, and only when Firebase is enabled in the configuration.
					if (SubscriptionManager.getInstance().getSubscriptionConfiguration().isEnableFirebase()) {
						FirebaseAnalytics.getInstance(getActivity()).logEvent("gold_banner_goldview", new Bundle());
						SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_goldview");
					}
				}
			}
		};
	}

	private View.OnClickListener getGoldRestoreClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					// Passes true here, whereas refreshViews passes false; the toast gives
					// immediate feedback regardless of the result.
					SubscriptionManager.getInstance().loadGoldStatus(getActivity(), true);
					Toast.makeText(getActivity(), getResources().getString(R.string.restore_purchases), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private View.OnClickListener loginGalvirixClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call dialog
				if (getActivity() != null) {
					DialogUtil.showLoginDialog(getActivity());
				}
			}
		};
	}

	private View.OnClickListener registerClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call dialog
				if (getActivity() != null) {
					DialogUtil.showRegisterDialog(getActivity(), null);
				}
			}
		};
	}

	/**
	 * Does nothing when login failed or the fragment is detached; otherwise it redraws the
	 * signed-in state first and then uploads older purchases through the manager.
	 */
	public void loginSuccessful(boolean success) {
		if (success && getActivity() != null) {
			refreshViews();
			SubscriptionManager.getInstance().uploadOldPurchases(getActivity());
		}
	}

	public SubscriptionHomeFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_gold_home, container, false);
		initialzeViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hands this instance to the manager, so the manager holds the current home fragment.
		SubscriptionManager.getInstance().setMainFrag(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// Refreshing on every resume keeps the rows in step with changes made on other
			// screens, such as a purchase or sign-out.
			refreshViews();
		}
	}

	/**
	 * Gathers user and gold status on the calling thread, then applies all view changes through
	 * the main looper, so callers need not be on the UI thread. A null user means signed out, and
	 * gold counts only when the status string is non-null, non-empty and the manager reports gold
	 * active.
	 */
	public void refreshViews() {

		// load sub state
		GalvirixUser user = SubscriptionManager.getInstance().getGalvirixUser(getActivity());
		String goldStatus = SubscriptionManager.getInstance().loadGoldStatus(getActivity(), false);
		// Updates the gold analytics property before the UI pass is posted.
		FirebaseUtil.setGoldProperty(getActivity());

		// refresh views on UI-Thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// The lambda captures user and goldStatus as read above, so the views reflect the state at
		// call time, not at run time.
		Runnable myRunnable = () -> {
			// Each refresh starts from the signed-out, no-gold rows, so a state that has ended
			// leaves nothing behind.
			resetViews();
			// The voucher row is shown only for the same package that gets the natural-size
			// header.
			if (getActivity() != null && getActivity().getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
				redeemVocuher.setVisibility(View.VISIBLE);
			} else {
				redeemVocuher.setVisibility(View.GONE);
			}
			if (user != null) {
				// set up responselistener for update of subcription description
				SubscriptionHomeFragment.ResponseListener responseListener = new SubscriptionHomeFragment.ResponseListener();
				// The fetch starts inside the posted pass after resetViews, so its later message
				// update is not wiped by this same refresh; a later refresh resets the text and
				// starts a new fetch.
				FetchPurchasesThread fetchPurchasesThread = new FetchPurchasesThread(getContext(), responseListener);
				fetchPurchasesThread.start();

				// adjust views according to switches
				galvirixLoginText.setText(R.string.galvirix_account_active);
				// A signed-in, verified user's login row is informational, so it loses its click
				// action; the unverified case below gives it the resend dialog instead.
				galvirixLogin.setOnClickListener(null);
				galvirixAccountText.setText(R.string.galvirix_account_signout);
				galvirixRegister.setOnClickListener(getSignoutClickListener());
				myAssets.setVisibility(View.VISIBLE);

				if (user.isStatus()) {
					galvirixAccountNameText.setText(user.getUserEmail(true));
					galvirixAccountNameText.setVisibility(View.VISIBLE);
				} else if (!user.isStatus()) {
					// An unverified address is shown inside the pending-verification message
					// rather than on its own.
					galvirixAccountNameText.setText(String.format(getResources().getString(R.string.email_verification_pending), user.getUserEmail(true)));
					galvirixAccountNameText.setVisibility(View.VISIBLE);
					galvirixLogin.setOnClickListener(getEmailResendListener());
				}
				// logged in and goldstatus
				if (goldStatus != null && !goldStatus.isEmpty() && SubscriptionManager.getInstance().isGoldActive()) {
					// set up goldstatus
					goldGetText.setText(String.format(getResources().getString(R.string.status_msg), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName(), goldStatus));
					// While gold is active the buy row displays the status and does nothing when
					// tapped, and the restore row becomes a renew button that opens the purchase
					// screen.
					getGold.setOnClickListener(null);
					getGold.setVisibility(View.VISIBLE);
					goldRestoreText.setText(String.format(getResources().getString(R.string.gold_renew), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
					goldRestore.setOnClickListener(buyGoldClickListener());
					manageSubscription.setVisibility(View.VISIBLE);
				}
			}
			// only goldstatus, no account
			else if (goldStatus != null && !goldStatus.isEmpty() && SubscriptionManager.getInstance().isGoldActive()) {
				// Without an account the account rows keep their reset defaults; only the gold
				// rows switch to the status and renew state, and the assets row stays hidden.
				goldMessage.setText(String.format(getResources().getString(R.string.gold_home_desc_buy_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
				getGold.setOnClickListener(null);
				goldGetText.setText(String.format(getResources().getString(R.string.status_msg), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName(), goldStatus));
				goldRestoreText.setText(String.format(getResources().getString(R.string.gold_renew), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
				goldRestore.setOnClickListener(buyGoldClickListener());
				manageSubscription.setVisibility(View.VISIBLE);
			}
			// no account; no gold status or inactive
			else {
				// Leaves the default rows that resetViews already set at the start of this pass.
				resetViews();
			}
		};
		mainHandler.post(myRunnable);
	}

	// set up default elements
	public void resetViews() {

		// Reset the basic elements
		galvirixAccountNameText.setVisibility(View.GONE);
		galvirixLoginText.setText(R.string.gold_home_have_account);
		galvirixAccountText.setText(R.string.gold_home_create_account);
		galvirixAccountNameText.setText("");

		// clicklisteners
		galvirixLogin.setOnClickListener(loginGalvirixClickListener());
		galvirixRegister.setOnClickListener(registerClickListener());
		myAssets.setVisibility(View.GONE);
		manageSubscription.setVisibility(View.GONE);

		// gold

		this.topImage.setOnClickListener(imageClickListener());
		goldMessage.setText(String.format(getResources().getString(R.string.gold_home_desc_buy_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
		goldGetText.setText(String.format(getResources().getString(R.string.gold_home_get_gold), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
		goldRestoreText.setText(R.string.gold_home_restore);
		goldRestore.setOnClickListener(getGoldRestoreClickListener());
		// Only the listener is restored here; the voucher row's visibility is decided in
		// refreshViews.
		redeemVocuher.setOnClickListener(getRedeemGoldListener());
		getGold.setOnClickListener(buyGoldClickListener());
	}

	/**
	 * Inner class, so it updates this fragment's goldMessage when the purchase fetch reports back.
	 */
	public class ResponseListener implements ServerPurchasesResponseListener {
		@Override
		public void onServerPurchasesResponse(List<ServerPurchase> purchases) {
			// A null list leaves the description unchanged.
			if (purchases == null) {
				return;
			}
			boolean isIOS = false;
			boolean isTVOS = false;
			boolean isGlobal = false;
			// A flag is set when any purchase identifier contains any configured id of that group
			// as a substring, so one matching purchase is enough and flags never turn off once
			// set.
			for (ServerPurchase purchase : purchases) {
				for (String globalId : de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getGlobalAssets()) {
					if (purchase.getIdentifier().contains(globalId)) {
						isGlobal = true;
					}
				}
				for (String iosId : de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getIosAssets()) {
					if (purchase.getIdentifier().contains(iosId)) {
						isIOS = true;
					}
				}
				for (String tvosId : de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getTvosAssets()) {
					if (purchase.getIdentifier().contains(tvosId)) {
						isTVOS = true;
					}
				}
			}
			// Any global purchase suppresses every message. Example: purchases matching one iOS id
			// and one tvOS id, and no global id, choose the combined iOS and tvOS text; with no
			// match at all the text stays as reset.
			if (isIOS && isTVOS && !isGlobal) {
				Handler mainHandler = new Handler(Looper.getMainLooper());

				Runnable myRunnable = () -> {
					if (goldMessage != null) {
						// The string resource holds markup, so fromHtml renders it as styled text;
						// posting to the main looper keeps the update on the UI thread whichever
						// thread delivers the response.
						goldMessage.setText(Html.fromHtml(String.format(getResources().getString(R.string.gold_home_iOS_tvOS_message), de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getName())));
					}
				};
				mainHandler.post(myRunnable);
			} else if (isIOS && !isTVOS && !isGlobal) {
				Handler mainHandler = new Handler(Looper.getMainLooper());

				Runnable myRunnable = () -> {
					if (goldMessage != null) {
						goldMessage.setText(Html.fromHtml(String.format(getResources().getString(R.string.gold_home_iOS_message), de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getName())));
					}
				};
				mainHandler.post(myRunnable);
			} else if (!isIOS && isTVOS && !isGlobal) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = () -> {
					if (goldMessage != null) {
						goldMessage.setText(Html.fromHtml(String.format(getResources().getString(R.string.gold_home_tvOS_message), de.galvirix.subscription.SubscriptionManager.getInstance().getSubscriptionConfiguration().getName())));
					}
				};
				mainHandler.post(myRunnable);
			}
		}

	}
}
