/*
 * Shows the details of one TV show in two stages: initializeViewVars builds the header from the
 * show object when the view is created and sets viewInit, and refreshAdditionalViews later fills
 * the descriptions, cast, ratings, flags, summary and gallery. onCreate finds the show, after
 * recreation by its saved server id in the shared data holder, and starts a thread that loads
 * fuller details from the server or the local database and then triggers the refresh on the UI
 * thread. additionalViewsFilled limits the network result to one fill per view. The options menu
 * toggles watchlist and recommendation state, with gold subscription checks before a similar-title
 * search.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProImageGalleryActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.DetailsGalleryAdapter;
import de.galvirix.tvproapp.tvpro.communication.FetchShowDetails;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.customviews.GalleryHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.customviews.WatchListProgressBar;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.Flag;
import de.galvirix.tvproapp.tvpro.model.Image;
import de.galvirix.tvproapp.tvpro.model.Menschen;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.multimedia.ImageThread;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.RatingsViewHelper;
import de.galvirix.tvproapp.tvpro.utils.ShareUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;
import de.galvirix.tvproapp.tvpro.utils.URLHandler;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class TVShowDetailFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores mContentID and onCreate reads it back, so
     * a recreated fragment can find its show again by server id.
     */
    public static final String CONTENT_ID = "SHOW_ID";
    /**
     * Static, so every instance shares it; each fetch thread sets it to true right before its
     * UI-thread refresh.
     */
    protected static boolean refreshNew;
    /**
     * Title of the disabled spacer item that onCreateOptionsMenu adds with id 0 on tablets;
     * onPrepareOptionsMenu removes that id again in portrait.
     */
    private final String menu_item_dummy_spacing = "            ";
    /**
     * Fade-in and fade-out used when the header image is tapped; the click handler gives both a
     * 100 ms duration, and the fade-in starts only after the next image has loaded.
     */
    final Animation in = new AlphaAnimation(0.0f, 1.0f);
    final Animation out = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Set to true at the end of initializeViewVars, and only when a show was present; the network
     * fetch and onActivityCreated do not fill the additional views before it is set, because those
     * views live inside the header layout.
     */
    protected boolean viewInit;
    boolean pausing = false;
    /**
     * The show being displayed; the fetch threads hand this same object to copyShowDetails, so the
     * header and later refreshes read from it.
     */
    private TVShowBase tvshow;
    /**
     * Assigned only in onActivityCreated, so it is still null while onCreateView runs; the code
     * that uses it runs later, in click handlers, the menu or refreshes.
     */
    private FragmentActivity activity;
    private MenuItem watchlistToggleMenu;
    private MenuItem recommendToggleMeun;
    private View contentInfoToggleHolder;
    private View contentExtraDescHolder, detailOtherHolder;
    private ListImageView galleryImage;
    private ImageView liveTvBadge;
    private ImageButton expandGallery;
    private LinearLayout topBlock;
    private GalleryHorizontalScrollView mContainer;
    private TextView showDescription, showStart, showEnd, goldMsg, imageCaption;
    private WebView showDescriptionWeb;
    private Button contentDesc, contentInfo;
    /**
     * Guards against the network fetch filling a view a second time; set at the start of each
     * refresh and cleared in onDestroyView so that a rebuilt view gets filled again.
     */
    private boolean additionalViewsFilled;
    /**
     * True when setShow recognises the theme-of-the-day type; it moves the description into the
     * WebView and hides the title extras, share button, gallery, summary and the options menu.
     */
    private boolean isThemaDesTagges;
    private DetailsGalleryAdapter galleryAdapter;
    private FirebaseAnalytics firebaseAnalytics;
    private ProgressBar showProgress;
    /**
     * Server id of the show; 0 means no id, in which case onCreate does not search the shared data
     * holder.
     */
    private int mContentID = 0;


    /**
     * Turns a watchlist count into a percentage of the largest watchlist count among the shared
     * user tips. For example, with tips holding counts 10, 40 and 25, a count of 10 gives round(10
     * / 40 × 100) = 25. It returns 0 when there are no tips, when the maximum is 0 (which also
     * avoids dividing by zero) or when the given count is 0. A count above the maximum yields more
     * than 100.
     */
    public static int calculateWatchListProgress(int watchlistCount) {

        if (TVProSharedDataHolder.getInstance().getUserTippsShow() == null
                || TVProSharedDataHolder.getInstance().getUserTippsShow().isEmpty())
            return 0;

        // The first tip seeds the maximum, so the loop only has to find larger values; the
        // emptiness check above guarantees that this element exists.
        int maxValue = TVProSharedDataHolder.getInstance()
                .getUserTippsShow().get(0).getWatchListCount();
        for (TVShowToday showToday : TVProSharedDataHolder.getInstance().getUserTippsShow()) {
            if (showToday.getWatchListCount() > maxValue)
                maxValue = showToday.getWatchListCount();
        }
        return (maxValue == 0 || watchlistCount == 0) ? 0 : Math.round(((float) watchlistCount / maxValue) * 100);
    }

    /**
     * Creates the fragment for a given show and records its server id so the show can be found
     * again after recreation; the show is dereferenced directly, so it must not be null.
     */
    public static TVShowDetailFragment newInstance(TVShowBase _mTvShow) {
        TVShowDetailFragment detailFragment = new TVShowDetailFragment();
        detailFragment.setShow(_mTvShow);
        detailFragment.mContentID = _mTvShow.getShowServerID();
        return detailFragment;
    }

    /**
     * Rewrites the stored search terms, a semicolon-separated list of title#flag or
     * title#flag#serverId entries, to set the recommendation flag for one title. For example,
     * stored "Heidi#true;News#false#7;" with title "heidi" and toAdd false becomes
     * "Heidi#false;News#false#7;". The matched entry keeps its stored spelling but loses any
     * server id. A title not yet listed is appended only when toAdd is true. When the stored list
     * is null or empty, nothing is written.
     */
    public static void updateRecommendList(boolean toAdd, Activity activity, String currentTitle, String showServerID) {
        ArrayList<String> tags = TVProFragmentsUtil.getSearchTerms(activity);
        ArrayList<String> newTags = new ArrayList<>();
        boolean old = false;
        if (tags != null && !tags.isEmpty()) {
            for (String mItem : tags) {
                String[] item = mItem.split("#");
                String tag;

                // Only entries that split into two or three parts are carried into newTags; any
                // other entry is dropped from the preference on this write.
                if (item.length == 2 || item.length == 3) {
                    tag = item[0];

                    if (tag.equalsIgnoreCase(currentTitle)) {
                        old = true;
                        newTags.add(tag + "#" + toAdd);
                    } else if (!tag.equalsIgnoreCase(currentTitle)) {

                        newTags.add(mItem);
                    }

                }
            }

            // A new title gets the server id as a third part only when one is passed; the calls in
            // this fragment pass null and so produce the two-part form.
            if (!old && toAdd && showServerID != null) {
                newTags.add(currentTitle + "#" + toAdd + "#" + showServerID);
            } else if (!old && toAdd) {
                newTags.add(currentTitle + "#" + toAdd);
            }

            // Every entry, the last included, is followed by a semicolon, which keeps the list in
            // the format that is split again on the next read.
            StringBuffer stringBuff = new StringBuffer();
            for (String mItem : newTags) {
                stringBuff.append(mItem + ";");
            }

            TVProPreferenceUtil.storeStringPrefByKey("SEARCH_TERMS", stringBuff.toString(), activity);
        }

    }

    /**
     * Reports whether the show's start hour is 5 or later, that is, outside the hours 0 to 4 that
     * isMidNight treats as night. The header combines it with isMidNight to pick the day label.
     */
    private boolean beforeMidNight() {
        Calendar mCal = Calendar.getInstance();
        mCal.setTime(tvshow.getShowStatus());
        return mCal.get(Calendar.HOUR_OF_DAY) >= 5 && mCal.get(Calendar.HOUR_OF_DAY) <= 24;
    }

    /**
     * Fills the cast table with one inflated row per person that has a full name, removing old
     * rows first so a repeated refresh does not add duplicates. The people are copied into a
     * CopyOnWriteArrayList, so the loop reads a fixed snapshot. A missing description becomes an
     * empty string, and rows that fail to inflate or lack either text view are skipped.
     */
    private void configureActorsTable(View view) {
        if (view == null || tvshow == null)
            return;

        Collection<Menschen> menschen = tvshow.getMenschen();

        if (menschen == null)
            return;

        TableLayout contentTable;
        contentTable = (TableLayout) view.findViewById(R.id.content_menschen_table);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        int oddRowColor = view.getContext().getResources().getColor(R.color.rating_holder_bg);
        CopyOnWriteArrayList<Menschen> localMenschen = new CopyOnWriteArrayList<>();
        localMenschen.addAll(menschen);
        contentTable.removeAllViews();

        for (Menschen item : localMenschen) {
            String displayName, roleName;
            displayName = item.getFullName();
            roleName = item.getDescription();

            if (displayName == null) {
                continue;
            }

            if (roleName == null) {
                roleName = "";
            }

            View detailTableRow = inflater.inflate(R.layout.details_table_row_layout, null);

            if (detailTableRow == null)
                continue;

            TextView roleNameV = (TextView) detailTableRow.findViewById(R.id.roleName);
            TextView actorNameV = (TextView) detailTableRow.findViewById(R.id.actorsName);

            if (roleNameV == null || actorNameV == null)
                continue;

            // When the name should not come first, the two view references are swapped, so the
            // name lands in the other column; the bold typeface below follows whichever view now
            // holds the name.
            if (!item.displayNameFirst()) {
                TextView mTmp = roleNameV;
                roleNameV = actorNameV;
                actorNameV = mTmp;
            }

            roleNameV.setText(displayName);
            actorNameV.setText(roleName);

            roleNameV.setTypeface(roleNameV.getTypeface(), Typeface.BOLD);

            // The current child count serves as the row index, so rows 0, 2 and 4 get the shaded
            // background. Skipped people leave no gaps in the striping, because the count grows
            // only when a row is actually added.
            if ((contentTable.getChildCount() & 1) == 0) { // even row
                detailTableRow.setBackgroundColor(oddRowColor);
            }
            contentTable.addView(detailTableRow);
        }
    }

    /**
     * Wires the two tab buttons that switch the text view between description and background text.
     * A click acts only when the matching text exists and the show is not a theme of the day. It
     * then doubles the line breaks for paragraph spacing, shows the plain text view, hides the
     * WebView, and selects the chosen button with white text while the other turns black.
     * contentInfoToggleHolder must already be found.
     */
    private void configureContenInfoToggle() {
        contentDesc = (Button) contentInfoToggleHolder.findViewById(R.id.content_toggle_desc);
        contentInfo = (Button) contentInfoToggleHolder.findViewById(R.id.content_toggle_info);
        contentDesc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showDescription != null &&
                        tvshow.getShowDescription() != null && !isThemaDesTagges) {
                    String show = tvshow.getShowDescription();

                    show = show.replaceAll("\n", "\n\n");
                    showDescription.setText(show);
                    if (showDescription.getVisibility() == View.GONE) {
                        showDescription.setVisibility(View.VISIBLE);
                    }
                    if (showDescriptionWeb != null
                            && showDescriptionWeb.getVisibility() == View.VISIBLE) {
                        showDescriptionWeb.setVisibility(View.GONE);
                    }
                    contentDesc.setSelected(true);
                    contentInfo.setSelected(false);
                    // make text color white
                    contentDesc.setTextColor(getResources().getColor(android.R.color.white));
                    contentInfo.setTextColor(getResources().getColor(android.R.color.black));
                }

            }
        });

        contentInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showDescription != null
                        && tvshow.getShowHinterGrund() != null &&
                        !isThemaDesTagges) {
                    String show = tvshow.getShowHinterGrund();
                    show = show.replaceAll("\n", "\n\n");
                    showDescription.setText(show);
                    if (showDescription.getVisibility() == View.GONE) {
                        showDescription.setVisibility(View.VISIBLE);
                    }
                    if (showDescriptionWeb != null
                            && showDescriptionWeb.getVisibility() == View.VISIBLE) {
                        showDescriptionWeb.setVisibility(View.GONE);
                    }
                    contentDesc.setSelected(false);
                    contentInfo.setSelected(true);
                    contentInfo.setTextColor(getResources().getColor(android.R.color.white));
                    contentDesc.setTextColor(getResources().getColor(android.R.color.black));
                }

            }
        });
    }

    /**
     * Appends an HTML paragraph holding a link whose visible text is the URL itself.
     */
    private void appendTestURL(StringBuilder builder, String url) {

        builder.append("<p><a href=\"");
        builder.append(url);
        builder.append("\">");
        builder.append(url);
        builder.append("</a></p>");
    }

    /**
     * Appends a fixed set of app-scheme and web links to the builder, each as its own linked
     * paragraph.
     */
    private void appendTestURLs(StringBuilder builder) {

        appendTestURL(builder, "tvpro2://open?id=54555413");
        appendTestURL(builder, "tvpro2://open?channelId=2");
        appendTestURL(builder, "tvpro2://magazine");
        appendTestURL(builder, "tvpro2://magazine?page=REPORTAGE");
        appendTestURL(builder, "tvpro2://search?title=Heidi");
        appendTestURL(builder, "tvpro2://search?title=Tagesschau&addtostream=1");
        appendTestURL(builder, "tvpro2://search?genre=Serie");
        appendTestURL(builder, "tvpro2://watchlist?title=Heidi");
        appendTestURL(builder, "tvpro2://watchlist?id=54555413");
        appendTestURL(builder, "tvpro2://search?title=kPreferencesSearchKeywordFernsehen00");
        appendTestURL(builder, "tvpro2://search?title=kPreferencesSearchKeywordFernsehen01");
        appendTestURL(builder, "http://www.google.de");
        appendTestURL(builder, "http://tvpro-link.example/54555413");
        appendTestURL(builder, "livetv://open?channelID=742");
    }

    /**
     * Chooses how the description is shown. For a normal show it goes into the plain text view
     * with line breaks doubled and the WebView hidden. For a theme of the day it is loaded as HTML
     * into the WebView, and URLHandler handles its links. Without a description both views are
     * hidden. Both the header build and every refresh call this, so the views are looked up again
     * each time.
     */
    private void configureDeatil(View view) {
        showDescription = (TextView) view.findViewById(R.id.detail_content_description);
        showDescriptionWeb = (WebView) view.findViewById(R.id.detail_content_description_web);

        if (tvshow.getShowDescription() != null && !isThemaDesTagges) {
            String show = tvshow.getShowDescription();
            show = show.replaceAll("\n", "\n\n");
            showDescription.setText(show);
            showDescription.setVisibility(View.VISIBLE);
            if (showDescriptionWeb != null)
                showDescriptionWeb.setVisibility(View.GONE);
        } else if (showDescriptionWeb != null && tvshow.getShowDescription() != null &&
                isThemaDesTagges) {
            // JavaScript is enabled and caching disabled, so the theme-of-the-day HTML can run
            // scripts and is loaded fresh each time.
            showDescriptionWeb.getSettings().setJavaScriptEnabled(true);
            showDescriptionWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            showDescriptionWeb.getSettings().setDefaultTextEncodingName("utf-8");

            showDescriptionWeb.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int progress) {
                    if (getActivity() != null)
                        getActivity().setProgress(progress * 1000);
                }
            });

            showDescriptionWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The handler's return value decides whether the WebView loads the link
                    // itself; the activity field is cast to TVProBaseActivity, so the host must be
                    // one.
                    return URLHandler.getInstance().handleURL((TVProBaseActivity) activity, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });

            // The Handler is bound to the calling thread, the UI thread here, so the HTML loads
            // after the current work finishes rather than inline.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 StringBuilder mSB = new StringBuilder();
                                 mSB.append(tvshow.getShowDescription().replaceAll("\n", "\n\n"));

                                 // A banner link is appended only when both its URL and its text
                                 // exist; it is centred and set apart from the description by
                                 // blank lines.
                                 if (tvshow.getBannerURL() != null && tvshow.getBannerText() != null) {
                                     mSB.append("<br><br><a href=\"")
                                             .append(tvshow.getBannerURL())
                                             .append("\">")
                                             .append("<center><font size=\"4\">")
                                             .append(tvshow.getBannerText())
                                             .append("</font>")
                                             .append("</center>")
                                             .append("</a><br><br>");
                                 }

                                 showDescriptionWeb.loadData(mSB.toString(), "text/html; charset=UTF-8", null);
                             }
                         }
            );
            showDescription.setVisibility(View.GONE);
            showDescriptionWeb.setVisibility(View.VISIBLE);
        } else {
            showDescription.setVisibility(View.GONE);
            if (showDescriptionWeb != null)
                showDescriptionWeb.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the flags row and reveals one icon for each recognised flag id in the show. Ids that
     * are not listed change nothing, and icons keep the visibility the layout gives them. The
     * flags are copied into a snapshot before iterating.
     */
    private void configureFlags(View view) {
        LinearLayout flagsContainer;
        flagsContainer = (LinearLayout) view.findViewById(R.id.content_flags_holder);
        if (flagsContainer != null) {
            CopyOnWriteArrayList<Flag> mflags = new CopyOnWriteArrayList<>();
            mflags.addAll(tvshow.getFlags());
            flagsContainer.setVisibility(View.VISIBLE);
            for (Flag mflag : mflags) {
                if (mflag.getId() == 13)
                    flagsContainer.findViewById(R.id.content_flags_ratio).setVisibility(View.VISIBLE);
                if (mflag.getId() == 4)
                    flagsContainer.findViewById(R.id.content_flags_dolby).setVisibility(View.VISIBLE);
                if (mflag.getId() == 14)
                    flagsContainer.findViewById(R.id.content_flags_hd).setVisibility(View.VISIBLE);
                if (mflag.getId() == 12)
                    flagsContainer.findViewById(R.id.content_flags_subtitle).setVisibility(View.VISIBLE);
                if (mflag.getId() == 9)
                    flagsContainer.findViewById(R.id.content_flags_freetv).setVisibility(View.VISIBLE);
                if (mflag.getId() == 7)
                    flagsContainer.findViewById(R.id.content_flags_live).setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Builds the header gallery: the teaser first if there is one, then the show's deduplicated
     * images that differ from the teaser, capped for users without gold. For example, with a
     * teaser, six other images and no gold, the list becomes the teaser, two images and a goGold
     * marker, and the gold message reports 6 − 3 = 3. Without a teaser, three images come before
     * the marker. The first entry is then loaded on the shared thread pool and the adapter is
     * bound to the scroller.
     */
    private void configureGallery(View view) {
        Iterator<Image> mImageIterator = null;

        if (tvshow instanceof TVShowToday) {
            mImageIterator = tvshow.getTvShowImages().iterator();

        } else if (tvshow instanceof TVShowUpcoming) {
            mImageIterator = tvshow.getTvShowImages().iterator();
        }

        ArrayList<Image> images = new ArrayList<>();

        while (mImageIterator.hasNext()) {
            images.add(mImageIterator.next());
        }

        // Duplicates are removed before counting, so the free-image cap and the number in the gold
        // message both refer to distinct images.
        List<Object> filteredImages = TVProFragmentsUtil.removeImageDuplicates(images);

        int count = 0;
        int freeImages = 3;
        goldMsg = (TextView) view.findViewById(R.id.gold_message);
        imageCaption = (TextView) view.findViewById(R.id.imageCaption);
        RelativeLayout imageCaptionHolder = (RelativeLayout) view.findViewById(R.id.imageCaptionContainer);
        if (mContainer != null) {

            // Fades the caption out just before its text changes and back in afterwards, so each
            // new caption appears with a short fade.
            imageCaption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    imageCaption.animate().alpha(0);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    imageCaption.animate().alpha(1);
                }
            });

            galleryAdapter = new DetailsGalleryAdapter(activity, galleryImage, this, topBlock, imageCaption, imageCaptionHolder);

            // Clearing first keeps a repeated call from appending a second copy of the images.
            galleryAdapter.getmContent().clear();

            if (tvshow.getTeaserURL() != null) {
                Image myImage = new Image();
                myImage.setImageURL(tvshow.getTeaserURL());
                // The teaser has no description of its own, so it borrows the caption of the first
                // filtered image.
                if (!filteredImages.isEmpty()) {
                    myImage.setImageDescription(((Image) filteredImages.get(0)).getImageDescription());
                }

                galleryAdapter.getmContent().add(myImage);
                count = 1;
            }

            if (filteredImages != null && !filteredImages.isEmpty()) {
                for (Object obj : filteredImages) {
                    if (obj != null) {
                        Image mImage = (Image) obj;
                        if (mImage.getImageURL() != null
                                && !mImage.getImageURL().equalsIgnoreCase(tvshow.getTeaserURL())) { // this is to avoid a duplicate teaser image obtained also as part of gallery
                            count++;

                            galleryAdapter.getmContent().add(mImage);

                            // The cap applies only when there are more distinct images than the
                            // three free ones. The marker URL goGold is what the header click
                            // handler checks, to show the subscription placeholder instead of
                            // loading an image.
                            if (count >= freeImages && !SubscriptionManager.getInstance().isGoldActive() && filteredImages.size() > freeImages) {
                                //append the gold member image
                                Image mGoldImage = new Image();
                                mGoldImage.setImageURL("goGold");
                                galleryAdapter.getmContent().add(mGoldImage);
                                if (goldMsg != null) {
                                    goldMsg.setText(String.format(activity.getResources().getString(R.string.go_pro_image), Integer.toString(filteredImages.size() - freeImages)));
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (!galleryAdapter.getmContent().isEmpty()) {
                // The first entry goes straight into the main image; if the pool rejects the task,
                // the stack trace is printed and the gallery is still set up.
                ImageThread mThread = new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + ((Image) galleryAdapter.getmContent().get(0)).getImageURL(), galleryImage, activity, null, topBlock);
                try {
                    TVProMainActivity.taskThreadPool.submit(mThread);
                } catch (RejectedExecutionException rx) {
                    rx.printStackTrace();
                }

                galleryImage.setScaleType(ImageView.ScaleType.MATRIX);
                mContainer.setAdapter(activity, galleryAdapter);
                registerExpandGallery(view);

                // The thumbnail strip appears only when there is more than one entry to choose
                // from; a single image stays alone in the main view.
                if (galleryAdapter.getmContent().size() > 1)
                    mContainer.setVisibility(View.VISIBLE);
                else
                    mContainer.setVisibility(View.GONE);

            } else { // remove the area if no images
                mContainer.setVisibility(View.GONE);
                this.expandGallery.setVisibility(View.INVISIBLE);
            }

        } else {
            mContainer.setVisibility(View.GONE);
            this.expandGallery.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the share button send a plain-text summary built by ShareUtil, including the given day
     * label. When the main content is the tips fragment, the show is first stored as the shared
     * current show. If no activity can handle the intent, a short toast appears instead of a
     * crash.
     */
    private void configureSocialShare(View view, final CharSequence showTime) {

        final ImageButton shareButton = (ImageButton) view.findViewById(R.id.socialShare);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent toMultiSocial = new Intent(android.content.Intent.ACTION_SEND);
                toMultiSocial.setType("text/plain");
                String product = ShareUtil.prepareText(tvshow, getActivity(), showTime);
                toMultiSocial.putExtra(android.content.Intent.EXTRA_TEXT, product);
                if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof ProTippsFragment) {
                    TVProSharedDataHolder.getInstance().setCurrentShow(tvshow);
                }
                try {
                    getActivity().startActivity(toMultiSocial);
                } catch (ActivityNotFoundException anfe) {

                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Android Error.", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public TVShowBase getCurrentShow() {
        return tvshow;
    }

    public TextView getGoldMsg() {
        return goldMsg;
    }

    /**
     * Shows the user-tips block, with the count in parentheses and a percentage bar, only for
     * shows of today that are user tips with a positive watchlist count; every other show hides
     * the block. calculateWatchListProgress gives the bar value.
     */
    private void getWatchListCountinit(View view) {
        if (tvshow instanceof TVShowToday &&
                ((TVShowToday) tvshow).isUserTip() &&
                ((TVShowToday) tvshow).getWatchListCount() > 0) {

            view.findViewById(R.id.content_user_tipps_holder).setVisibility(View.VISIBLE);
            WatchListProgressBar watchProgress = (WatchListProgressBar) view.findViewById(R.id.content_watchlist_progress);
            TextView mCount = (TextView) view.findViewById(R.id.content_watchlist_count);

            mCount.setText("(" + ((TVShowToday) tvshow).getWatchListCount() + ")");
            int progressCount = calculateWatchListProgress(((TVShowToday) tvshow).getWatchListCount());
            watchProgress.setProgress(progressCount);
            watchProgress.refreshDrawableState();

        } else {
            view.findViewById(R.id.content_user_tipps_holder).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the HTML summary: the bold show name, then season, episode and episode total, then a
     * line with the bold original title, country, year, age rating, duration and original length.
     * For example, season 2, episode 5 of 10 and 45 minutes give "Staffel 2, Folge 5 von 10" on
     * one line and "45 Min." on the next. The summary is hidden for a theme of the day and when
     * country, original title, year, original length, episode and season are all unknown.
     */
    private void initializeSummaryText(View view) {
        TextView showSummary;
        showSummary = (TextView) view.findViewById(R.id.content_summary_text_title_original);
        if (isThemaDesTagges && showSummary != null) {
            showSummary.setVisibility(View.GONE);
            return;
        } else if (showSummary != null) {
            showSummary.setVisibility(View.VISIBLE);
        }

        StringBuffer mSBuff = new StringBuffer();

        if (showSummary == null || (tvshow.getLand() == null && tvshow.getOriginalTitle() == null
                && tvshow.getReleaseYear() == null && tvshow.getOriginalLength() == null &&
                tvshow.getFolgeNr() == null && tvshow.getStaffelNr() == null)) {
            if (showSummary != null)
                showSummary.setVisibility(View.GONE);

        } else {

            if (tvshow.getShowName() != null) {
                mSBuff.append("<b>" + tvshow.getShowName() + "</b>");
                mSBuff.append("<br>");
            }

            if (tvshow.getStaffelNr() != null)
                mSBuff.append("Staffel " + tvshow.getStaffelNr() + ", ");

            if (tvshow.getFolgeNr() != null)
                mSBuff.append("Folge " + tvshow.getFolgeNr());

            if (tvshow.getFolgenAnzahl() != null)
                mSBuff.append(" von " + tvshow.getFolgenAnzahl());


            // A line break follows the season and episode part only when at least one of its
            // fields exists, so no empty line appears.
            if (tvshow.getStaffelNr() != null || tvshow.getFolgeNr() != null ||
                    tvshow.getFolgenAnzahl() != null) {
                mSBuff.append("<br>");
            }


            if (tvshow.getOriginalTitle() != null)
                mSBuff.append("<b>" + tvshow.getOriginalTitle() + ", </b>");

            if (tvshow.getLand() != null)
                mSBuff.append(tvshow.getLand() + " ");

            if (tvshow.getReleaseYear() != null)
                mSBuff.append(tvshow.getReleaseYear() + ", ");

            // An age rating equal to Unbekannt, in any letter case, is left out of the summary.
            if (tvshow.getFsk() != null &&
                    !tvshow.getFsk().equalsIgnoreCase("Unbekannt")) {
                mSBuff.append(tvshow.getFsk() + ", ");
            }

            if (tvshow.getDuration() > 0)
                mSBuff.append(tvshow.getDuration() + " Min.");

            if (tvshow.getOriginalLength() != null)
                mSBuff.append(" (" + tvshow.getOriginalLength() + " Min.)");

            showSummary.setText(Html.fromHtml(mSBuff.toString()));
            showSummary.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Builds the header once per view from the show object: tip badge, loading area, main image
     * and its click handler, title, day and time labels, channel, extra description, type and
     * genre line, other title, description, share button, and the live-TV badge with elapsed and
     * remaining time. Without a show it does nothing and leaves viewInit false.
     */
    private void initializeViewVars(View view) {

        if (tvshow != null) {

            topBlock = (LinearLayout) view.findViewById(R.id.detail_extra_block);
            ImageView proTippImage = (ImageView) view.findViewById(R.id.content_pro_tipp_image);

            if (tvshow instanceof TVShowBase
                    && tvshow.isProTipp() && proTippImage != null) {
                proTippImage.setVisibility(View.VISIBLE);
                if (tvshow.isTagesTipp() && proTippImage != null) {
                    proTippImage.setImageResource(R.drawable.tagestipp_details);
                } else {
                    proTippImage.setImageResource(R.drawable.protipp_details);
                }
            } else if (proTippImage != null) {
                proTippImage.setVisibility(View.GONE);
            }

            View progressLayout = view.findViewById(R.id.in_progress);

            // The loading area is shown when isInfo is false, the same condition under which
            // onCreate starts the network fetch. Without a network, its message is replaced by a
            // bold notice and the spinner is hidden.
            if (!tvshow.isInfo()) {
                progressLayout.setVisibility(View.VISIBLE);
                if (!TVProMiscUtil.isNetworkAvailable(getActivity())) {
                    TextView progressMessage = (TextView) progressLayout.findViewById(R.id.progress_message);
                    ProgressBar progress = (ProgressBar) progressLayout.findViewById(R.id.update_progress);
                    progressMessage.setText(getActivity().getResources().getString(R.string.connection_unavailable_notification_details_view));
                    progressMessage.setTextSize(18);
                    progressMessage.setTypeface(Typeface.DEFAULT_BOLD);
                    progress.setVisibility(View.GONE);

                }
            } else
                progressLayout.setVisibility(View.GONE);

            expandGallery = (ImageButton) view.findViewById(R.id.content_gallery_expand);
            SoftReference<Bitmap> bitmap;
            mContainer = (GalleryHorizontalScrollView) view.findViewById(R.id.horizontall_scroller);

            galleryImage = (ListImageView) view.findViewById(R.id.galleryImage);
            galleryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A tap on the main image moves one entry forward through the gallery and does nothing
            // on the last entry. A normal image fades out, and the next one is loaded before it
            // fades in. The goGold marker instead shows a placeholder and the gold message, and
            // replaces this listener with one that opens the subscription screen while gold is
            // inactive.
            galleryImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    if (galleryAdapter != null && galleryAdapter.getmContent() != null) {
                        if (galleryAdapter.getCurrentPosition() >= galleryAdapter.getmContent().size() - 1) {
                            return;
                        }

                        final int newPosition = galleryAdapter.getCurrentPosition() + 1;

                        String url = ((Image) galleryAdapter.getmContent().get(newPosition)).getImageURL();

                        galleryAdapter.setCurrentPosition(newPosition); // precaution, if back to back clicks

                        imageCaption.setText(((Image) galleryAdapter.getmContent().get(newPosition)).getImageDescription());

                        if (!url.equalsIgnoreCase("goGold")) {
                            in.setDuration(100);
                            out.setDuration(100);

                            out.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ImageThread mThread = new ImageThread(UrlConstants.BASE_URL_IMAGE_TABLET + ((Image) galleryAdapter.getmContent().get(newPosition)).getImageURL(), galleryImage, activity, null, topBlock);
                                    // The fade-in starts only after the image task has finished,
                                    // waited for off the main thread.
                                    DetailsGalleryAdapter.loadThenFadeIn(mThread, galleryImage, in);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });

                            galleryImage.startAnimation(out);
                            if (goldMsg != null) {
                                goldMsg.setVisibility(View.GONE);
                            }
                        } else if (url.equalsIgnoreCase("goGold")) {
                            //start the gold membership screen here
                            galleryImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //start the gold membership screen here with tracking
                                    if (!SubscriptionManager.getInstance().isGoldActive()) {
                                        Intent goldIntent = new Intent(getActivity(), SubscriptionActivity.class);
                                        goldIntent.putExtra("LaunchFrom", 99999);
                                        startActivity(goldIntent);
                                        if (firebaseAnalytics != null) {
                                            firebaseAnalytics.logEvent("gold_banner_detailview", new Bundle());
                                            SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_detailview");
                                        }
                                    }
                                }
                            });
                            galleryImage.setImageResource(R.drawable.tvproandroid_placeholder_large);
                            if (goldMsg != null) {
                                goldMsg.setVisibility(View.VISIBLE);
                            }
                        }
                        galleryAdapter.setLastPosition(galleryAdapter.getCurrentPosition());
                    }

                }
            });

            // A locally stored bitmap is shown at once and the thumbnail strip hidden. The soft
            // reference may already be cleared, in which case nothing is set.
            bitmap = MultiMediaUtil.getBitmapLocal(getActivity(), tvshow);

            if (bitmap != null) {
                Bitmap toBeSet;

                if ((toBeSet = bitmap.get()) != null) {

                    galleryImage.setImageDrawable(new BitmapDrawable(getActivity().getResources(), toBeSet));

                    mContainer.setVisibility(View.GONE);
                    galleryImage.refreshDrawableState();
                    // Tints the block behind the image with the colour of the bitmap's centre
                    // pixel at alpha 30 out of 255, giving a faint matching background.
                    int color = toBeSet.getPixel(toBeSet.getWidth()/2, toBeSet.getHeight()/2);
                    int red = Color.red(color);
                    int blue = Color.blue(color);
                    int green = Color.green(color);
                    topBlock.setBackgroundColor(Color.argb(30, red, green, blue));
                }
            }

            TextView detailTitle = (TextView) view.findViewById(R.id.detail_name_current_content);

            if (!isThemaDesTagges) {
                detailTitle.setText(tvshow.getShowName());
            } else if (isThemaDesTagges && tvshow.getOtherTitle() != null) {
                detailTitle.setText(Html.fromHtml(tvshow.getOtherTitle()));
            }

            Typeface custom = TypefaceUtil.getInstance(getActivity()).getGuardianTypeface();
            detailTitle.setTypeface(custom);

            TextView todayView = (TextView) view.findViewById(R.id.detail_heute);
            TextView timeView = (TextView) view.findViewById(R.id.parallax_show_start);
            TextView channelView = (TextView) view.findViewById(R.id.parallax_channel_short);
            TextView channelId = (TextView) view.findViewById(R.id.parallax_channel_number);

            LinearLayout bottomBlock = (LinearLayout) view.findViewById(R.id.parallax_holder);
            bottomBlock.setVisibility(View.VISIBLE);

            Date startDate = tvshow.getShowStatus();
            DateFormat formatter = null;

            if (!isThemaDesTagges) {
                bottomBlock.setVisibility(View.VISIBLE);
            } else if (isThemaDesTagges) {
                bottomBlock.setVisibility(View.GONE);
            }
            // Picks the day label for a show dated today. When isAfterMidnight holds for the
            // start, the label is today during hours 0 to 4 and tomorrow at other times. When the
            // start hour is 5 or later and the clock is in hours 0 to 4, the short weekday and
            // day.month appear in small type. Otherwise the label is today. A show dated tomorrow
            // reads tomorrow, and any other date shows weekday and day.month.
            if (startDate != null && TVProDateTimeUtil.isToday(startDate)) {
                if (TVProDateTimeUtil.isAfterMidnight(startDate) && isMidNight()) {
                    todayView.setText(R.string.text_heute);
                } else if (TVProDateTimeUtil.isAfterMidnight(startDate) && !isMidNight()) {
                    todayView.setText(R.string.text_morgen);
                } else if (beforeMidNight() && isMidNight()) {
                    todayView.setText(new SimpleDateFormat("E. dd.MM.", Locale.getDefault()).format(startDate));
                    todayView.setTextSize(12f);
                } else {
                    todayView.setText(R.string.text_heute);
                }
            } else if (startDate != null && TVProDateTimeUtil.isTomorrow(startDate)) {
                todayView.setText(R.string.text_morgen);
                todayView.setTextSize(14f);
            } else if (startDate != null) {
                todayView.setText(new SimpleDateFormat("E. dd.MM.", Locale.getDefault()).format(startDate));
                todayView.setTextSize(12f);
            }

            if (startDate != null) {
                formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeView.setText(formatter.format(startDate));
                timeView.setTypeface(TypefaceUtil.getInstance(getActivity()).getRobotBoldTypeface());
            }

            // Channel name and number come from the show's provider; a negative number hides the
            // number field.
            Channel channel = new Channel(tvshow.getShowProvider());

            channelView.setText(channel.getName());

            if (channel.getNumber() >= 0) {
                channelId.setText(Integer.toString(channel.getNumber()));
                channelId.setVisibility(View.VISIBLE);
            } else {
                channelId.setVisibility(View.GONE);
            }

            TextView descriptionExtra = (TextView) view.findViewById(R.id.detail_content_extra_description);

            String extraDesc = tvshow.getShowExtraDescription();

            contentExtraDescHolder = view.findViewById(R.id.detail_content_extra_description_holder);
            if (extraDesc != null && !isThemaDesTagges) {
                descriptionExtra.setText(extraDesc);
                Typeface extraCustom = TypefaceUtil.getInstance(getActivity()).getGuardianTypeface();
                descriptionExtra.setTypeface(extraCustom);
                descriptionExtra.setTextSize(20);
                contentExtraDescHolder.setVisibility(View.VISIBLE);
            } else {
                contentExtraDescHolder.setVisibility(View.GONE);
            }

            TextView detailTextMore = (TextView) view.findViewById(R.id.detail_content_type_genre_more);
            if (!isThemaDesTagges) {
                String artistString = null;
                Menschen mainCast = tvshow.getMainCast();

                if (mainCast != null) {
                    artistString = view.getResources().getString(R.string.tag_artists_with);

                    if (artistString != null) {
                        artistString += " " + mainCast.getFullName();
                    }
                }
                processTypeGenre(detailTextMore, tvshow, artistString);

                detailTextMore.setVisibility(View.VISIBLE);
            } else if (isThemaDesTagges) {
                detailTextMore.setVisibility(View.GONE);
            }

            TextView detailExtra = (TextView) view.findViewById(R.id.detail_extra);
            detailOtherHolder = view.findViewById(R.id.detail_other_block);
            String show_other = tvshow.getOtherTitle();
            if (show_other != null) {
                detailExtra.setText(show_other);
                detailOtherHolder.setVisibility(View.VISIBLE);

            } else {
                detailOtherHolder.setVisibility(View.GONE);
            }

            // The description is set here as well as in every refresh, so the header already shows
            // whatever description the show carried before fetching.
            configureDeatil(view);
            if (!isThemaDesTagges) {
                configureSocialShare(view, todayView.getText());
                View v = view.findViewById(R.id.socialShare);
                v.setVisibility(View.VISIBLE);
                galleryImage.setVisibility(View.VISIBLE);
                topBlock.setVisibility(View.VISIBLE);
            } else if (isThemaDesTagges) {
                View v = view.findViewById(R.id.socialShare);
                v.setVisibility(View.GONE);
                galleryImage.setVisibility(View.GONE);
                topBlock.setVisibility(View.GONE);
            }

            liveTvBadge = view.findViewById(R.id.badge_live_tv);
            showStart = view.findViewById(R.id.details_status_current_content_start);
            showProgress = view.findViewById(R.id.details_status_current_content_progress);
            showEnd = view.findViewById(R.id.details_status_current_content_end);


            // The live-TV section appears only when the provider offers live TV and the show is
            // running now. If the separate live-TV app package is not installed, the badge
            // switches to a German or English promotional image depending on the system language.
            // Tapping the badge opens the show in that app.
            if (getCurrentShow().getShowProvider().isLiveTvAvailable() && TVProDateTimeUtil.isShowRunning(getCurrentShow())) {

                if (!TVProMiscUtil.isPackageInstalled("de.livetvapp.livetv", getActivity())) {
                    if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage().equals("de"))
                        liveTvBadge.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_live_tv_ad_de));
                    else
                        liveTvBadge.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_live_tv_ad_en));
                }

                liveTvBadge.setVisibility(View.VISIBLE);
                liveTvBadge.setOnClickListener((v) -> {
                    TVProFragmentsUtil.openInLiveTvApp(getActivity(), getCurrentShow());
                });
                showStart.setVisibility(View.VISIBLE);
                showProgress.setVisibility(View.VISIBLE);
                showEnd.setVisibility(View.VISIBLE);

                if (getCurrentShow().getShowStatus()!= null) {
                    java.util.Date startCheck = getCurrentShow().getShowStatus();

                    // formatter is set only when a start date exists, so this check also confirms
                    // that a start time was shown above. The end is the start plus the duration in
                    // minutes, converted to milliseconds.
                    if (formatter != null && startCheck != null) {

                        java.util.Date nowRef = new Date(System.currentTimeMillis());
                        java.util.Date endCheck = new Date(startCheck.getTime() + (getCurrentShow().getDuration() * 60 * 1000));

                        String timeAgoMin = getResources().getString(R.string.status_elapsed_min);
                        String timeAgoJust = getResources().getString(R.string.status_elapsed_just);
                        String timeAgoHours = getResources().getString(R.string.status_elapsed_hours);

                        long startDiff = TVProDateTimeUtil.getTimeDifference(nowRef, startCheck);

                        // Elapsed time falls into three buckets: up to one minute shows the
                        // just-started text, up to an hour shows whole minutes rounded up, and
                        // beyond that hours and minutes. For example, 25 minutes 10 seconds gives
                        // 26, and 95 minutes gives "1:35". The hour pattern pads the hours to two
                        // characters, hence the trim.
                        if (startDiff > 60 * 1000 && startDiff <= 60 * 60 * 1000) {
                            showStart.setText(String.format(timeAgoMin, Integer.toString((int) Math.ceil(startDiff / (60 * 1000d))).trim()));
                        } else if (startDiff <= 60 * 1000) {
                            showStart.setText(timeAgoJust);
                        } else {
                            String hhmm = String.format(Locale.GERMANY, "%2d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(startDiff),
                                    TimeUnit.MILLISECONDS.toMinutes(startDiff) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(startDiff))
                            );
                            showStart.setText(String.format(timeAgoHours, hhmm.trim()));
                        }

                        String timeLeftMin = getResources().getString(R.string.status_left_min);
                        String timeLeftJust = getResources().getString(R.string.status_left_just);
                        String timeLeftHours = getResources().getString(R.string.status_left_hours);

                        long endDiff = TVProDateTimeUtil.getTimeDifference(endCheck, nowRef);

                        // Remaining time uses the same three buckets as elapsed time.
                        if (endDiff > 60 * 1000 && endDiff <= 60 * 60 * 1000) {
                            showEnd.setText(String.format(timeLeftMin, Integer.toString((int) Math.ceil(endDiff / (60 * 1000d))).trim()));
                        } else if (endDiff <= 60 * 1000) {
                            showEnd.setText(timeLeftJust);
                        } else {
                            String hhmm = String.format(Locale.GERMANY, "%2d:%02d",
                                    TimeUnit.MILLISECONDS.toHours(endDiff),
                                    TimeUnit.MILLISECONDS.toMinutes(endDiff) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(endDiff))
                            );
                            showEnd.setText(String.format(timeLeftHours, hhmm.trim()));
                        }

                        // Progress is the share of the duration already played, based on whole
                        // minutes left. A 90-minute show with 30 minutes left gives (90 − 30) ×
                        // 100 / 90 = 66. A negative result hides the bar.
                        int progress = (int) (((getCurrentShow().getDuration() - (endDiff / (60 * 1000))) * 100) / getCurrentShow().getDuration());
                        if (progress >= 0) {
                            showProgress.setProgress(progress);
                            showProgress.setVisibility(View.VISIBLE);
                        } else {
                            showProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    showStart.setVisibility(View.GONE);
                    showEnd.setVisibility(View.GONE);
                    showProgress.setVisibility(View.GONE);
                }
            } else {
                liveTvBadge.setVisibility(View.GONE);
                showStart.setVisibility(View.GONE);
                showProgress.setVisibility(View.GONE);
                showEnd.setVisibility(View.GONE);
            }

            viewInit = true;
        }

    }

    /**
     * Treats hours 0 to 4 of the current local time as night, when late shows are still labelled
     * by the previous day.
     */
    private boolean isMidNight() {
        Calendar mCal = Calendar.getInstance();
        return mCal.get(Calendar.HOUR_OF_DAY) >= 0 && mCal.get(Calendar.HOUR_OF_DAY) < 5;
    }

    /**
     * Restores the saved server id and, when the host is the main activity, looks the show up
     * first in the shared tips and then in the shared show list. A later match in either loop
     * replaces an earlier one. It then starts one background load: from the network when isInfo is
     * false, or from the database when isInfo is true but isCompleteShowAvailable reports false.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CONTENT_ID)) {
                mContentID = savedInstanceState.getInt(CONTENT_ID);
            }
        }

        if ((mContentID != 0) && getActivity() instanceof TVProMainActivity) {

            for (TVShowToday mTVShowToday : TVProSharedDataHolder.getInstance().getTippsShows()) {
                if (mTVShowToday.getShowServerID() == mContentID)
                    setShow(mTVShowToday);
            }
            if (tvshow == null) {
                // The unchecked double cast lets the holder's list be iterated as TVShowBase
                // entries.
                for (TVShowBase mTVShowBase : (ArrayList<TVShowBase>) (ArrayList) TVProSharedDataHolder.getInstance().getShows()) {
                    if (mTVShowBase.getShowServerID() == mContentID)
                        setShow(mTVShowBase);
                }
            }

        }

        if (tvshow != null) {
            if (!tvshow.isInfo()) {
                new ShowDetailFetch(tvshow, getActivity()).start();
            } else if (!TVProFragmentsUtil.isCompleteShowAvailable(tvshow)) {

                new ShowDetailFetchFromDatabase(tvshow, getActivity()).start();
            }
        }

    }

    /**
     * Builds an HTML line from the show type (upper case, blue), the genre and the bold main-cast
     * text, each only if present; an all-empty result hides the view. For example, type "Film",
     * genre "Drama" and a cast line give a blue FILM, then Drama, then the bold cast.
     */
    private void processTypeGenre(TextView details, TVShowBase tvshow, String ArtistString) {
        if (details == null || tvshow == null) {
            if (details != null)
                details.setVisibility(View.GONE);
            return;
        }

        StringBuffer mSBuff = new StringBuffer(120);
        if (tvshow.getShowType() != null) {
            String typeHighlight = tvshow.getShowType();
            mSBuff.append("<span style=\"color:#0E6FC0\">");
            mSBuff.append(typeHighlight.toUpperCase(Locale.getDefault()));
            mSBuff.append("</span>").append(" ");
        }


        if (tvshow.getGenre() != null) {
            String genre = tvshow.getGenre();
            mSBuff.append(genre);
            mSBuff.append("  ");
        }

        if (ArtistString != null) {
            mSBuff.append("<strong>");
            mSBuff.append(ArtistString);
            mSBuff.append("</strong>");
        }


        if (mSBuff.toString().trim().length() > 0) {
            details.setText(Html.fromHtml(mSBuff.toString()));
            details.setVisibility(View.VISIBLE);
        } else
            details.setVisibility(View.GONE);


    }

    /**
     * Inflates the layout, gets the analytics instance, enables animated size changes in the
     * footer from API 16 on, and builds the header. The footer must come with a layout transition
     * for that call to work.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_content_header, container, false);

        if (getContext() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        LinearLayout footer = (LinearLayout) view.findViewById(R.id.details_footer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            footer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        initializeViewVars(view);
        return view;
    }

    /**
     * Stores null under STORE_SHOW_ID, captures the activity, and fills the additional views at
     * once when the show already has its details and the header is built. The options menu is
     * turned off in portrait when the host is the main activity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TVProPreferenceUtil.storeStringPrefByKey("STORE_SHOW_ID", null, getActivity());
        activity = getActivity();

        if (tvshow != null && tvshow.isInfo() && viewInit && !additionalViewsFilled) {
            refreshAdditionalViews();

        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && getActivity() instanceof TVProMainActivity) {
            setHasOptionsMenu(false);
        }

    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CONTENT_ID, mContentID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the additional views and applies the menu rule again for the new orientation. In
     * landscape, a details activity marked killable finishes itself.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        refreshAdditionalViews();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && getActivity() instanceof TVProMainActivity) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                getActivity() instanceof TVProDetailsActivity &&
                ((TVProDetailsActivity) getActivity()).killable) {
            getActivity().finish();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops any page still loading in the description WebView and clears its form data once the
     * fragment is no longer visible.
     */
    public void onStop() {

        super.onStop();
        if (showDescriptionWeb != null) {
            showDescriptionWeb.stopLoading();
            showDescriptionWeb.clearFormData();
        }

    }

    /**
     * Clears additionalViewsFilled so the next view gets filled, clears the static showObject, and
     * releases the image and the adapter's resources.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        TVProMainActivity.showObject = null;
        additionalViewsFilled = false;

        if (galleryImage != null)
            galleryImage.setImageDrawable(null);

        if (galleryAdapter != null) {
            galleryAdapter.cleanUP();
        }

    }

    /**
     * Inflates the details menu, with a spacer first on tablets, keeps the watchlist and recommend
     * items for later icon updates, and sets their initial state without a toast. For a theme of
     * the day the whole menu is cleared afterwards; the item references remain but those items are
     * no longer shown.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (getActivity() instanceof TVProDetailsActivity) {
            menu.clear();
        }
        if (TVProMiscUtil.isTablet(getActivity())) {
            menu.add(0, 0, 0, menu_item_dummy_spacing)
                    .setEnabled(false)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            inflater.inflate(R.menu.menu_details, menu);
        } else {
            inflater.inflate(R.menu.menu_details, menu);
        }

        /* Fetch and store the reference to the watchlistToggle menu item */
        watchlistToggleMenu = menu.findItem(R.id.action_add_watchslit);

        /* Fetch and store the reference to the recommend toggle menu item */
        recommendToggleMeun = menu.findItem(R.id.action_add_recommend);

        /* set the selection state of this action item */
        updateRecommendViews(false);
        updateWatchListViews();

        if (isThemaDesTagges) {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Removes the tablet spacer item with id 0 in portrait.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT)
            menu.removeItem(0);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the event first. Recommend flips the stored state for the show's
     * title and toasts the new state. Watchlist flips the show's flag, updates the icon, toasts
     * and saves on a new thread. Search similar opens the subscription screen for users without
     * gold and otherwise replaces the content with a search for the title. Every item, handled or
     * not, returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        Bundle params;
        switch (item.getItemId()) {

            case R.id.action_add_recommend:
                // playMedia is called before the state change, in the recommend branch as in the
                // watchlist branch.
                MultiMediaUtil.playMedia(getCurrentShow(), getActivity());
                if (TVProFragmentsUtil.isToRecommend(getActivity(), tvshow.getShowName())) {
                    updateRecommendList(false, getActivity(), tvshow.getShowName(), null);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("recommendations_remove", new Bundle());
                    }
                } else {
                    updateRecommendList(true, getActivity(), tvshow.getShowName(), null);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("recommendations_add", new Bundle());
                    }
                }

                updateRecommendViews(true);
                return true;

            case R.id.action_add_watchslit:

                getCurrentShow().toggleWatch();
                MultiMediaUtil.playMedia(getCurrentShow(), getActivity());
                updateWatchListViews();

                params = new Bundle();
                if (activity != null && getCurrentShow().isToWatch()) {
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("watchlist_add", params);
                    }
                    Toast.makeText(activity, R.string.ab_hint_watch, Toast.LENGTH_SHORT).show();
                } else if (activity != null && !getCurrentShow().isToWatch()) {
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("watchlist_remove", params);
                    }
                    Toast.makeText(activity, R.string.ab_hint_watch_remove, Toast.LENGTH_SHORT).show();
                }



                // Saving runs on its own thread, so the UI thread does not wait for local storage.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TVProFragmentsUtil.updateLocal(tvshow, activity);
                    }
                }).start();
                return true;

            case R.id.action_search_similar:
                // There are two gating paths. When isKindleFire reports true, the subscription
                // screen opens without extras; otherwise it opens with the LaunchFrom extra. Both
                // log the same analytics event when analytics is available.
                if (TVProMiscUtil.isKindleFire() && !SubscriptionManager.getInstance().isGoldActive()) {

                    Intent searchIntent = new Intent(getActivity(), SubscriptionActivity.class);
                    startActivity(searchIntent);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("gold_banner_detailview", new Bundle());
                        SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_detailview");
                    }

                    return true;
                }

                if (!SubscriptionManager.getInstance().isGoldActive() && !TVProMiscUtil.isKindleFire()) {
                    Intent searchIntent = new Intent(getActivity(), SubscriptionActivity.class);
                    searchIntent.putExtra("LaunchFrom", 99999);
                    this.startActivity(searchIntent);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("gold_banner_detailview", new Bundle());
                        SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_detailview");
                    }

                    return true;
                }

                Bundle searchBundle = new Bundle();
                searchBundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.SEARCH_TERM, tvshow.getShowName());

                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(com.google.firebase.analytics.FirebaseAnalytics.Event.SEARCH, searchBundle);
                }

                Bundle searchBundles = new Bundle();
                searchBundles.putString("searchTerm", tvshow.getShowName());
                SearchTabFragment mSearchTabFragment = new SearchTabFragment();
                mSearchTabFragment.setArguments(searchBundles);

                if (getActivity() instanceof TVProBaseActivity)
                    ((TVProBaseActivity) getActivity()).replaceContentFortransaction(mSearchTabFragment,
                            R.anim.title_text_anim,
                            R.anim.home_fade_out);

                return true;
            default:
                return true;
        }

    }

    /**
     * Fills everything that depends on full details: description and toggle tabs, extra
     * description, other title, summary, user tips, flags, type and genre, cast table and ratings.
     * When isInfo is true, the gallery follows after 120 ms. Nothing happens when the view or the
     * show is missing. It runs on the UI thread and is called by the fetch threads,
     * onActivityCreated and configuration changes.
     */
    private void refreshAdditionalViews() {
        View view = getView();

        if (view != null && tvshow != null) {
            // Set first, so a fetch thread finishing later skips its own refresh (it checks
            // !additionalViewsFilled).
            additionalViewsFilled = true;
            View progressLayout = view.findViewById(R.id.in_progress);

            if (!tvshow.isInfo() && viewInit)
                progressLayout.setVisibility(View.VISIBLE);
            else
                progressLayout.setVisibility(View.GONE);

            configureDeatil(view);
            // The tab toggle is shown only when both the background text and the description are
            // non-empty; otherwise the holder keeps its earlier visibility.
            if ((tvshow.getShowHinterGrund() != null &&
                    !tvshow.getShowHinterGrund().isEmpty()) &&
                    (tvshow.getShowDescription() != null
                            && !tvshow.getShowDescription().isEmpty())) {
                contentInfoToggleHolder = view.findViewById(R.id.content_info_toggle_holder);
                if (contentInfoToggleHolder != null) {
                    contentInfoToggleHolder.setVisibility(View.VISIBLE);
                    configureContenInfoToggle();
                    contentDesc.setSelected(true);
                    contentInfo.setSelected(false);
                    // make text color white
                    contentDesc.setTextColor(getResources().getColor(android.R.color.white));
                    contentInfo.setTextColor(getResources().getColor(android.R.color.black));

                } else
                    contentInfoToggleHolder.setVisibility(View.GONE);
            }

            if (tvshow.getShowExtraDescription() != null) {
                TextView descriptionExtra = (TextView) view.findViewById(R.id.detail_content_extra_description);
                descriptionExtra.setText(tvshow.getShowExtraDescription());
                Typeface extraCustom = TypefaceUtil.getInstance(getActivity()).getGuardianTypeface();
                descriptionExtra.setTypeface(extraCustom);
                descriptionExtra.setTextSize(20);

                if (contentExtraDescHolder == null)
                    contentExtraDescHolder = view.findViewById(R.id.detail_content_extra_description_holder);

                if (contentExtraDescHolder != null && !isThemaDesTagges) {
                    contentExtraDescHolder.setVisibility(View.VISIBLE);
                } else if (contentExtraDescHolder != null && isThemaDesTagges) {
                    contentExtraDescHolder.setVisibility(View.GONE);
                }
            }

            if (tvshow.getOtherTitle() != null) {
                TextView detailExtra = (TextView) view.findViewById(R.id.detail_extra);
                detailExtra.setText(tvshow.getOtherTitle());
                if (detailOtherHolder == null)
                    detailOtherHolder = view.findViewById(R.id.detail_other_block);

                if (detailOtherHolder != null && !isThemaDesTagges) {
                    detailOtherHolder.setVisibility(View.VISIBLE);
                } else if (detailOtherHolder != null && isThemaDesTagges) {
                    detailOtherHolder.setVisibility(View.GONE);
                }


            }

            initializeSummaryText(view);
            getWatchListCountinit(view);

            if (!tvshow.getFlags().isEmpty()) {
                configureFlags(view);
            } else
                view.findViewById(R.id.content_flags_holder).setVisibility(View.GONE);


            TextView detailTextMore = (TextView) view.findViewById(R.id.detail_content_type_genre_more);

            if (!isThemaDesTagges) {
                String artistString = null;
                Menschen mainCast = tvshow.getMainCast();

                if (mainCast != null) {
                    artistString = view.getResources().getString(R.string.tag_artists_with);

                    if (artistString != null) {
                        artistString += " " + mainCast.getFullName();
                    }
                }
                processTypeGenre(detailTextMore, tvshow, artistString);
                detailTextMore.setVisibility(View.VISIBLE);
            } else if (isThemaDesTagges) {
                detailTextMore.setVisibility(View.GONE);
            }

            if (!tvshow.getMenschen().isEmpty()) {
                configureActorsTable(view);
                view.findViewById(R.id.content_menschen_block).setVisibility(View.VISIBLE);
            } else
                view.findViewById(R.id.content_menschen_block).setVisibility(View.GONE);

            TableLayout tRatings = (TableLayout) view.findViewById(R.id.content_rating_holder_grid);
            if (!tvshow.getRatings().isEmpty() && tRatings != null) {
                RatingsViewHelper.getInstance().configureRatingGrid(activity, tvshow, tRatings, false);
                tRatings.setVisibility(View.VISIBLE);
            } else {
                tRatings.setVisibility(View.GONE);
            }

            // The gallery is skipped if the view is gone when the delayed task runs, since the
            // view may have been destroyed in the meantime.
            if (tvshow.isInfo()) { // delay the gallery setup by 120 ms
                (new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (getView() != null)
                            configureGallery(getView());
                    }
                }, (long) 120);
            }

        }

    }

    /**
     * Shows the expand button and makes it open the full-screen gallery, passing the current show
     * and image position through the shared holder. A click is ignored while the fragment is not
     * added.
     */
    private void registerExpandGallery(View view) {
        if (expandGallery == null)
            expandGallery = (ImageButton) view.findViewById(R.id.content_gallery_expand);

        if (expandGallery != null) {
            expandGallery.setVisibility(View.VISIBLE);
            expandGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && isAdded()) {
                        TVProSharedDataHolder.getInstance().setCurrentShow(getCurrentShow());
                        TVProSharedDataHolder.getInstance().setCurrentImagePosition(galleryAdapter.getCurrentPosition());
                        Intent startGalleryImages = new Intent(v.getContext(), TVProImageGalleryActivity.class);
                        startActivity(startGalleryImages);
                    }
                }
            });
        }
    }

    /**
     * Stores the show and checks its other type against the fixed theme-of-the-day text, ignoring
     * case. A match turns the options menu off and sets isThemaDesTagges; any other show turns the
     * menu on. The show must not be null, since its id is logged first.
     */
    private void setShow(TVShowBase show) {
        tvshow = show;
        Log.e("TVSHOW SERVERID", String.valueOf(tvshow.getShowServerID()));
        if (tvshow != null && tvshow.getShowTypeOther() != null &&
                tvshow.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")) {
            setHasOptionsMenu(false);
            isThemaDesTagges = true;
        } else
            setHasOptionsMenu(true);
    }

    /**
     * Shows a toast with the quoted show name and the added or removed recommendation text; it
     * needs the activity captured in onActivityCreated.
     */
    private void toast(boolean added) {

        if (tvshow != null && tvshow.getShowName() != null) {
            if (activity != null && added) {
                Toast.makeText(activity, "\"" + tvshow.getShowName() + "\" " + getResources().getString(R.string.ab_hint_recomm), Toast.LENGTH_SHORT).show();
            } else if (activity != null && !added) {
                Toast.makeText(activity, "\"" + tvshow.getShowName() + "\" " + getResources().getString(R.string.ab_hint_recomm_remove), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the recommend item's icon and title from the stored state for the show's title, and
     * with animate also toasts that state. Nothing changes when the activity, show, title or menu
     * item is missing.
     */
    private void updateRecommendViews(boolean animate) {
        if (getActivity() != null && tvshow != null &&
                tvshow.getShowName() != null &&
                TVProFragmentsUtil.isToRecommend(getActivity(), tvshow.getShowName())) {
            if (recommendToggleMeun != null) {
                recommendToggleMeun.setIcon(R.drawable.menu_vorschl_highl);
                recommendToggleMeun.setTitle(R.string.recommend_enabled);
                if (animate)
                    toast(true);
            }
        } else if (getActivity() != null && tvshow != null &&
                tvshow.getShowName() != null &&
                !TVProFragmentsUtil.isToRecommend(getActivity(), tvshow.getShowName())) {
            if (recommendToggleMeun != null) {
                recommendToggleMeun.setIcon(R.drawable.actionbar_recommend);
                recommendToggleMeun.setTitle(R.string.recommend_disable);
                if (animate)
                    toast(false);
            }
        }

    }

    /**
     * Sets the watchlist item's icon and title from the show's watch flag; without a show or menu
     * item nothing changes.
     */
    private void updateWatchListViews() {
        if (tvshow != null)
            if (tvshow.isToWatch()) {
                if (watchlistToggleMenu != null) {
                    watchlistToggleMenu.setIcon(R.drawable.menu_watchlist_highl);
                    watchlistToggleMenu.setTitle(R.string.watchlist_enabled);
                }
            } else if (watchlistToggleMenu != null && !tvshow.isToWatch()) {
                watchlistToggleMenu.setIcon(R.drawable.actionbar_watchlist);
                watchlistToggleMenu.setTitle(R.string.watchlist_disable);
            }
    }

    /**
     * Holds a title view and a container for stars.
     */
    static class ViewHolder {
        TextView title;
        LinearLayout starsHolder;
    }

    /**
     * Loads full details from the server on a background thread, passes the result together with
     * the fragment's show to copyShowDetails, and refreshes the views on the UI thread. A null
     * result leaves the views as they are.
     */
    public class ShowDetailFetch extends Thread {
        private final TVShowBase tvshow;
        private final Activity activity;

        public ShowDetailFetch(TVShowBase show, Activity actv) {
            tvshow = show;
            activity = actv;
        }

        /**
         * The thread's tvshow and activity fields hide the fragment's fields of the same names;
         * the posted runnable's refreshAdditionalViews still reads the fragment's own fields.
         */
        public void run() {

            TVShowBase tvShowDetails = FetchShowDetails.getInstance().getDetails(activity, UrlConstants.SHOW_DETAILS_BY_ID, tvshow, true);
            if (tvShowDetails != null && activity != null) {
                TVProFragmentsUtil.copyShowDetails(tvShowDetails, tvshow);
                Runnable mRunnable = new Runnable() {
                    public void run() {
                        refreshNew = true;
                        refreshAdditionalViews();
                    }

                };
                // Results reach the UI only if the header is built (viewInit) and the additional
                // views are not yet filled (additionalViewsFilled). A late result therefore never rebuilds an
                // already-filled view.
                if (activity != null && viewInit && !additionalViewsFilled)
                    activity.runOnUiThread(mRunnable);
            }

            super.run();
        }
    }

    /**
     * Loads the show by server id from the local database on a background thread and refreshes the
     * views on the UI thread. Unlike the network fetch, it posts the refresh without checking
     * viewInit or additionalViewsFilled; refreshAdditionalViews itself returns when the view is
     * gone.
     */
    public class ShowDetailFetchFromDatabase extends Thread {
        private final TVShowBase tvshow;
        private final Activity activity;

        public ShowDetailFetchFromDatabase(TVShowBase show, Activity actv) {
            tvshow = show;
            activity = actv;
        }

        public void run() {

            TVShowBase tvShowDetails = TVProDBUtil.findAnyShowByID(activity, tvshow.getShowServerID());
            if (tvShowDetails != null && activity != null) {
                TVProFragmentsUtil.copyShowDetails(tvShowDetails, tvshow);
                Runnable mRunnable = new Runnable() {
                    public void run() {
                        refreshNew = true;
                        refreshAdditionalViews();
                    }
                };

                activity.runOnUiThread(mRunnable);
            }

            super.run();
        }
    }

}
