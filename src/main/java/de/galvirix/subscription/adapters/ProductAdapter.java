/*
 * Feeds a list of Product items into an Android list view, one row per product from the
 * gopro_row_content layout. Callers fill the list through getMContent, and getView then reads each
 * product's server details for the localized title and description and its store details for the
 * price and icon. Products bought on the server show a check mark instead of prices. Rows are
 * recycled, so each branch sets every view's visibility itself rather than relying on the state
 * the row had before.
 */
package de.galvirix.subscription.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.items.Product;
import de.galvirix.subscription.utils.BillingUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {
    private Activity mContext;
    /**
     * Backing list, created empty and returned by getMContent; list positions index straight into
     * it.
     */
    private ArrayList<Product> mContent = new ArrayList<Product>();


    public ProductAdapter(Activity act) {
        super();
        mContext = act;
    }

    @Override
    public int getCount() {
        if (mContent != null) {
            return mContent.size();
        }
        return -1;
    }

    @Override
    public Product getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled row to reuse, inflate one and store its child views in a ViewHolder set
        // as the tag, so a later reuse skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gopro_row_content, null);

            holder = new ViewHolder();

            holder.contentName = (TextView) convertView.findViewById(R.id.name_tvpro);
            holder.contentDescription = (TextView) convertView.findViewById(R.id.description_tvpro);
            holder.contentPrice = (TextView) convertView.findViewById(R.id.price_tvpro);
            holder.contentOldPrice = (TextView) convertView.findViewById(R.id.old_price_tvpro);

            holder.contentImage = (ImageView) convertView.findViewById(R.id.image_holder);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.check_tvpro);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        Product product = getItem(position);
        if(product.productDetails.getServerProductDetails().getTitle() != null) {
            // English text is used only when the system locale's language is en and an English
            // value exists; in every other case German is shown, so a French system locale also
            // gets the German title.
            if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage().equals("en") && product.productDetails.getServerProductDetails().getTitle().getEnglish() != null) {
                holder.contentName.setText(product.productDetails.getServerProductDetails().getTitle().getEnglish());
            } else {
                holder.contentName.setText(product.productDetails.getServerProductDetails().getTitle().getGerman());
            }
        } else {
            holder.contentName.setText("");
        }
        if(product.productDetails.getServerProductDetails().getDescription() != null) {
            if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage().equals("en") && product.productDetails.getServerProductDetails().getDescription().getEnglish() != null) {
                holder.contentDescription.setText(product.productDetails.getServerProductDetails().getDescription().getEnglish());
            } else {
                holder.contentDescription.setText(product.productDetails.getServerProductDetails().getDescription().getGerman());
            }
        } else {
            holder.contentDescription.setText("");
        }

        // Products sold through the store show price, old price and a duration icon, while the
        // else branch covers server purchases.
        if (!product.isServerPurchase) {
            // An old price of 0 means none, and the old-price view is then hidden.
            if(product.productDetails.getServerProductDetails().getOldPrice() != 0.0f){
                NumberFormat numberFormat = NumberFormat.getInstance();
                String s = BillingUtil.getSubscriptionPrice(product.productDetails.getStoreProductDetails());
                try {
                    // show the old price only if the current price is lower or unknown
                    if(s != null && numberFormat.parse(s.replaceAll("\u20ac", "").replaceAll(" ","")).doubleValue()
                            >= product.productDetails.getServerProductDetails().getOldPrice()) {
                        holder.contentOldPrice.setVisibility(View.GONE);
                    }else{
                        holder.contentOldPrice.setVisibility(View.VISIBLE);
                        holder.contentOldPrice.setText("\u20ac" + product.productDetails.getServerProductDetails().getOldPrice());
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.contentOldPrice.setVisibility(View.VISIBLE);
                    holder.contentOldPrice.setText("\u20ac" + product.productDetails.getServerProductDetails().getOldPrice());
                }

            } else {
                holder.contentOldPrice.setVisibility(View.GONE);
            }
            holder.contentPrice.setVisibility(View.VISIBLE);
           

            holder.contentPrice.setText(BillingUtil.getSubscriptionPrice(product.productDetails.getStoreProductDetails()));
            SubscriptionManager.getInstance().getSubscriptionConfiguration().getAssets();
            // The product id picks the icon: an id containing "1m" gets the month icon, one
            // containing "12m" the year icon, and any other id the unknown icon, tested in that
            // order.
            if(product.productDetails.getStoreProductDetails().getProductId().contains("1m")){
                holder.contentImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getSubMonthIcon());
            }else if(product.productDetails.getStoreProductDetails().getProductId().contains("12m")){
                holder.contentImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getSubYearIcon());
            }else{
                holder.contentImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getSubUnknownIcon());
            }

            // Sets a transparent background and hides the check mark, which a recycled
            // server-purchase row may have shown.
            convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            holder.checkImage.setVisibility(View.GONE);
        } else {

            // Server purchases get the unknown icon and a check mark, with both price views
            // hidden.
            holder.contentImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getSubUnknownIcon());
            holder.contentPrice.setVisibility(View.GONE);

            holder.contentOldPrice.setVisibility(View.GONE);
            holder.checkImage.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    /**
     * Holds one row's child views, so a recycled row can be refilled without looking them up
     * again.
     */
    public class ViewHolder {
        public TextView contentName;
        public TextView contentDescription;
        public TextView contentPrice;
        public TextView contentOldPrice;
        public ImageView contentImage;
        public ImageView checkImage;

    }

    /**
     * Returns the backing list itself rather than a copy, so items added to or removed from it are
     * what getCount and getView read.
     */
    public ArrayList<Product> getMContent() {
        return mContent;
    }

}
