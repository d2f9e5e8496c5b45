/*
 * Backs a thumbnail gallery of Image entries. getView inflates or reuses each cell, queues a
 * thumbnail load on the shared task pool, and attaches a click listener for that position.
 * Clicking a thumbnail fades the large galleryImageView out, loads the tablet-size image, fades it
 * back in, and swaps or toggles the caption with alpha and scale animations. The fields
 * currentPosition and lastPosition are shared by every listener and decide whether the image fades
 * and how the caption changes. Entries whose URL is "goGold" (ignoring case) show a placeholder
 * and turn a tap on the large image into a subscription prompt.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.multimedia.ImageThread;
import de.galvirix.tvproapp.tvpro.multimedia.ListingImageTask;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DetailsGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private ListImageView galleryImageView;
	/**
	 * Created empty and exposed only through getmContent, so callers fill this same list in place;
	 * getCount and every listener read it directly.
	 */
	private ArrayList<Image> mContent = new ArrayList<Image>();
	private LinearLayout topBlock;
	private TextView imageCaption;
	private RelativeLayout imageCaptionContainer;
	private TVShowDetailFragment frag;
	private ExecutorService imageRequestExecutorService;
	/**
	 * Holds whichever holder getView bound most recently; each call reassigns it before use.
	 */
	private TVProStickyListAdapterBase.TVProViewHolder holder;
	/**
	 * Index of the entry the large image shows; the stepping listener advances it one entry at a
	 * time.
	 */
	private int currentPosition = 0;
	/**
	 * Index shown before the click being handled; compared with currentPosition to tell a repeat
	 * click from a new one.
	 */
	private int lastPosition = 0;
	/**
	 * Each animation is built once and reused, and its listener is replaced before each start, so
	 * only the most recently set listener runs when it ends.
	 */
	private Animation in;
	private Animation out_text;
	private Animation out_text_2;
	private Animation out_image;
	private Animation text_out;
	private Animation text_in;

	public DetailsGalleryAdapter(Context c, ListImageView galleryImageView,
			TVShowDetailFragment frag, LinearLayout topBlock,
			TextView imageCaption, RelativeLayout imageCaptionContainer) {
		mContext = c;
		this.galleryImageView = galleryImageView;
		this.frag = frag;
		this.topBlock = topBlock;
		this.imageCaption = imageCaption;
		this.imageCaptionContainer = imageCaptionContainer;
		imageRequestExecutorService = Executors.newFixedThreadPool(1);
		in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(100);
		out_text = new AlphaAnimation(1.0f, 0.0f);
		out_text.setDuration(100);
		out_text_2 = new AlphaAnimation(1.0f, 0.0f);
		out_text_2.setDuration(100);
		out_image = new AlphaAnimation(1.0f, 0.0f);
		out_image.setDuration(100);
		// Scales height from full to zero about the top edge (pivot Y 0 relative to self);
		// fillAfter keeps the caption collapsed after it ends.
		text_out = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		text_out.setFillAfter(true);
		text_out.setDuration(100);
		// Reverse of text_out: grows the caption from zero height down from its top edge and keeps
		// it expanded.
		text_in = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		text_in.setFillAfter(true);
		text_in.setDuration(100);
	}
	
	public int getCount() {
		return mContent.size();
	}

	public Object getItem(int position) {
		return getmContent().get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so an id only identifies an entry while the list order stays the
		// same.
		return position;
	}

	/**
	 * Loads the image on the task pool and waits for it on its own thread, so the main thread is
	 * not blocked while the image loads; the view then fades in.
	 */
	public static void loadThenFadeIn(final ImageThread imageThread, final View view,
			final Animation in) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// get() blocks only this helper thread until the load finishes; a rejected,
					// interrupted or failed load is printed and the fade-in still runs.
					TVProMainActivity.taskThreadPool.submit(imageThread).get();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				// Posting to the view moves startAnimation onto the UI thread instead of the
				// helper thread.
				view.post(new Runnable() {
					public void run() {
						view.startAnimation(in);
					}
				});
			}
		}).start();
	}

	private OnClickListener getClickListener(final int position) {
		final OnClickListener imgClickListener = new OnClickListener() {

			public void onClick(View v) {
				// Must be set before the comparisons below, which read currentPosition against the
				// lastPosition of the previous click.
				currentPosition = position;
				if (!mContent.get(position).getImageURL()
						.equalsIgnoreCase("goGold")) {
					// The large image is loaded only when the fade-out ends, so the old picture
					// never vanishes before the fade finishes.
					out_image
							.setAnimationListener(new AnimationListener() {

								public void onAnimationStart(
										Animation animation) {
								}

								public void onAnimationRepeat(
										Animation animation) {
								}

								public void onAnimationEnd(
										Animation animation) {
									ImageThread imageThread = new ImageThread(
											UrlConstants.BASE_URL_IMAGE_TABLET
													+ mContent
															.get(position)
															.getImageURL(),
											galleryImageView, mContext, null,
											topBlock);
									loadThenFadeIn(imageThread, galleryImageView, in);
								}
							});
					// Re-clicking the shown thumbnail skips the fade, and because the load runs
					// only in the fade's end listener, the image is not reloaded either.
					if (currentPosition != lastPosition) {
						galleryImageView.startAnimation(out_image);
					}
					// An entry without a description collapses the caption.
					if (mContent.get(position).getImageDescription() == null) {
						imageCaptionContainer.setVisibility(View.GONE);
						imageCaption.startAnimation(text_out);
					} else {
						out_text
								.setAnimationListener(new AnimationListener() {

									public void onAnimationStart(
											Animation animation) {
									}

									public void onAnimationRepeat(
											Animation animation) {
									}

									public void onAnimationEnd(
											Animation animation) {
										imageCaption
												.setText(mContent
														.get(position)
														.getImageDescription());
										imageCaption
												.startAnimation(in);
									}
								});
						// For a new thumbnail: if the previous entry had no caption it is already
						// collapsed, so the text is set and scaled in at once; otherwise the old
						// text fades out and out_text's listener sets the new text.
						if (currentPosition != lastPosition) {
							imageCaptionContainer
									.setVisibility(View.VISIBLE);
							if (mContent.get(lastPosition)
									.getImageDescription() == null) {
								imageCaption.setText(mContent.get(
										position)
										.getImageDescription());
								imageCaption.startAnimation(text_in);
							} else {
								imageCaption
										.startAnimation(out_text);
							}
						} else {
							// Re-clicking the same thumbnail toggles the caption: a hidden
							// container expands, a visible one collapses.
							imageCaption.setText(mContent.get(position)
									.getImageDescription());
							if (imageCaptionContainer.getVisibility() == View.GONE) {
								imageCaptionContainer
										.setVisibility(View.VISIBLE);
								imageCaption.startAnimation(text_in);
							} else {
								imageCaptionContainer
										.setVisibility(View.GONE);
								imageCaption
										.startAnimation(text_out);
							}
						}
					}
					// After a thumbnail click, each tap on the large image steps to the next
					// entry. With 3 entries and currentPosition 1, a tap shows entry 2; at 2 the
					// check 2 < 2 fails and taps do nothing.
					galleryImageView
							.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {
									if (currentPosition < getmContent()
											.size() - 1) {
										final int newPosition = currentPosition + 1;
										final String newUrl = getmContent().get(
												newPosition).getImageURL();
										// Updated before the animations start so a quick second
										// tap continues from the new index.
										setCurrentPosition(newPosition);
										out_text_2
												.setAnimationListener(new AnimationListener() {

													public void onAnimationStart(
															Animation animation) {
													}

													public void onAnimationRepeat(
															Animation animation) {
													}

													public void onAnimationEnd(
															Animation animation) {
														imageCaption
																.setText(getmContent()
																		.get(newPosition)
																		.getImageDescription());
														imageCaption
																.startAnimation(in);
													}
												});
										// The caption fades on every step, even to a "goGold"
										// entry, whose caption container is then hidden below.
										imageCaption
												.startAnimation(out_text_2);

										if (!newUrl
												.equalsIgnoreCase("goGold")) {
											out_image
													.setAnimationListener(new AnimationListener() {

														public void onAnimationStart(
																Animation animation) {
														}

														public void onAnimationRepeat(
																Animation animation) {
														}

														public void onAnimationEnd(
																Animation animation) {
															ImageThread imageThread = new ImageThread(
																	UrlConstants.BASE_URL_IMAGE_TABLET
																			+ mContent
																					.get(newPosition)
																					.getImageURL(),
																	galleryImageView,
																	mContext,
																	null,
																	topBlock);
															loadThenFadeIn(imageThread,
																	galleryImageView, in);
														}
													});
											galleryImageView
													.startAnimation(out_image);
											if (frag != null && frag.getGoldMsg() != null) {
												frag.getGoldMsg()
														.setVisibility(
																View.GONE);
											}
										} else {
											// Landing on a "goGold" entry replaces the stepping
											// listener, so further taps open the subscription
											// prompt instead of advancing.
											galleryImageView
													.setOnClickListener(getGoldClickListener());
											galleryImageView
													.setImageResource(R.drawable.tvproandroid_placeholder_large);
											imageCaptionContainer
													.setVisibility(View.GONE);
											if (frag != null && frag.getGoldMsg() != null) {
												frag.getGoldMsg()
														.setVisibility(
																View.VISIBLE);
											}
										}
										// Keeps lastPosition in step with currentPosition for the
										// next thumbnail click.
										lastPosition = currentPosition;
									}
								}
							});
					// Any non-"goGold" thumbnail hides the fragment's gold message if it exists.
					if (frag != null && frag.getGoldMsg() != null) {
						frag.getGoldMsg().setVisibility(View.GONE);
					}
				} else {
					// For a "goGold" thumbnail, a placeholder is shown in the large image, the
					// caption is hidden, and a tap on the large image opens the subscription
					// prompt.
					galleryImageView
							.setImageResource(R.drawable.tvproandroid_placeholder_large);
					galleryImageView
							.setOnClickListener(getGoldClickListener());
					imageCaptionContainer
							.setVisibility(View.GONE);
					imageCaption.startAnimation(text_out);
					if (frag != null && frag.getGoldMsg() != null) {
						frag.getGoldMsg().setVisibility(
								View.VISIBLE);
					}
				}
				// Runs for both branches, so the next click compares against this one.
				lastPosition = currentPosition;
			}
		};
		return imgClickListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh cell is inflated; a recycled cell reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.tvpro_detail_gallery_item, null);
			holder = new TVProStickyListAdapterBase.TVProViewHolder();
			holder.imageView = (ListImageView) convertView
					.findViewById(R.id.gallery_item);
			convertView.setTag(holder);
		} else {
			holder = (TVProStickyListAdapterBase.TVProViewHolder) convertView.getTag();
		}
		// The "goGold" marker is compared ignoring case here and in both click paths.
		String url = mContent.get(position).getImageURL();
		if (!url.equalsIgnoreCase("goGold")) {
			// Thumbnails use the thumbnail base URL, while the large image uses the tablet base
			// URL with the same image path.
			holder.imageURL = UrlConstants.BASE_URL_IMAGE_THUMBNAIL + url;
			try {
				// The context is cast to Activity, so the adapter must be built with an Activity
				// context; a rejected submission is only printed.
				TVProMainActivity.taskThreadPool
						.submit(new ListingImageTask((Activity) mContext,
								false, holder));
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		} else {
				holder.imageView.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.tvproandroid_placeholder));
		}
		// A new listener is made on every bind, so a recycled cell always clicks its current
		// position.
		holder.imageView.setOnClickListener(getClickListener(position));
		return convertView;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public int getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	protected OnClickListener getGoldClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On a Kindle Fire the subscription screen opens on every tap; elsewhere it opens
				// only while gold is not active, with the LaunchFrom extra set. Both paths log the
				// same analytics event and set the same purchase tracker name.
				if (TVProMiscUtil.isKindleFire()) {
					Intent intent = new Intent(mContext,
							SubscriptionActivity.class);
					mContext.startActivity(intent);
					FirebaseAnalytics.getInstance(mContext).logEvent("gold_banner_detailview", new Bundle());
					SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_detailview");
				} else {
					if (!SubscriptionManager.getInstance().isGoldActive()) {
						Intent intent = new Intent(mContext,
								SubscriptionActivity.class);
						intent.putExtra("LaunchFrom", 99999);
						mContext.startActivity(intent);
						FirebaseAnalytics.getInstance(mContext).logEvent("gold_banner_detailview", new Bundle());
						SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_detailview");
					}
				}
			}
		};
	}

	/**
	 * Returns the field itself, so changes made by callers are what getCount and getView see.
	 */
	public ArrayList<Image> getmContent() {
		return mContent;
	}

	/**
	 * The null check makes repeat calls harmless; the first call clears the drawable and drops the
	 * adapter's reference to the large image view.
	 */
	public void cleanUP() {
		if (galleryImageView != null) {
			galleryImageView.setImageDrawable(null);
			galleryImageView = null;
		}
	}

}
