/*
 * Builds the rows of a side navigation list from SideNavItems that callers add through
 * getMContent. Positions listed in TVProSharedDataHolder.mNavHeaderIndex become header rows, and
 * all other positions become item rows with text, colour, logo and divider. getView uses isHeader
 * to pick the layout and fills the row from getItem. For item rows, getBackGroundDrawable finds
 * the logo by matching the item text against the SideNavIndex titles.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;

import java.util.ArrayList;

public class SideNavAdapter extends BaseAdapter {

    private final ArrayList<SideNavItems> mContent = new ArrayList<SideNavItems>();

    private final Activity mContext;

    /**
     * Header rows fill only headerText and item rows fill the other three fields, so the unused
     * fields stay null and getView checks them before use.
     */
    static class ViewHolder {
        public TextView navtext;
        public View divider;
        public TextView headerText;
        public ImageView navlogo;
    }

    public SideNavAdapter(Activity context) {
        mContext = context;
    }

    /**
     * Resolves each SideNavIndex title and compares it to the item text, ignoring case. The first
     * match gives the drawable for the selected or unselected state. Null means no match, and the
     * logo is then left as the layout defines it.
     */
    private Drawable getBackGroundDrawable(String item, boolean selected) {
        for (TVProSharedDataHolder.SideNavIndex index : TVProSharedDataHolder.SideNavIndex.values()) {
            String title = mContext.getResources()
                    .getString(index.getTitleResourceID());
            if (item.equalsIgnoreCase(title)) {
                return index.getDrawable(mContext, selected);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mContent != null ? mContent.size() : -1;
    }

    @Override
    public SideNavItems getItem(int i) {
        return mContent.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = null;
        // Header and item positions need different layouts, so isHeader decides per position which
        // one to inflate.
        if (isHeader(i)) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(
                    R.layout.tvpro_drawer_content_header, null);
            holder = new ViewHolder();
            holder.headerText = (TextView) rowView
                    .findViewById(R.id.nav_item_header);
        } else {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(
                    R.layout.tvpro_drawer_content_item, null);
            // configure view holder
            holder = new ViewHolder();
            holder.navtext = (TextView) rowView.findViewById(R.id.nav_item_text);
            holder.divider = (View) rowView.findViewById(R.id.nav_divider);
            holder.navlogo = (ImageView) rowView.findViewById(R.id.nav_item_logo);
        }
        // fill data
        SideNavItems item = getItem(i);

        if (isHeader(i) && item != null && holder.headerText != null) {
            holder.headerText.setText(item.text);
        } else if (item != null && holder.navtext != null) {
            holder.navtext.setText(item.text);
            if (item.checked) {
                holder.navtext.setTextColor(mContext.getResources().getColor(
                        R.color.side_nav_item_selected));
            } else {
                holder.navtext.setTextColor(mContext.getResources().getColor(
                        R.color.side_nav_item));
            }
            if (holder.navlogo != null) {
                // The logo follows item.checked as the text colour does, so the selected row shows
                // the selected variant.
                Drawable drawable = getBackGroundDrawable(item.text,
                        item.checked);
                if (drawable != null) {
                    // setBackground exists only from API 16 (Jelly Bean), so older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.navlogo.setBackgroundDrawable(drawable);
                    } else {
                        holder.navlogo.setBackground(drawable);
                    }
                }
            }
            // Hides this row's divider when the next position is a header, so no line sits
            // directly above a section header. For example, with a header at position 3, row 2's
            // divider becomes GONE. Otherwise the divider keeps the visibility set in the layout.
            for (int index : TVProSharedDataHolder.mNavHeaderIndex) {
                if (i + 1 == index) {
                    if (holder.divider != null) {
                        holder.divider.setVisibility(View.GONE);
                        break;
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Tags the row with its item rather than with a holder, so code that receives the view can
        // read the item from it.
        rowView.setTag(item);
        return rowView;
    }

    public ArrayList<SideNavItems> getMContent() {
        return mContent;
    }

    /**
     * Scans all shared header indices; a position is a header if it appears anywhere among them.
     */
    private boolean isHeader(int position) {

        for (int index : TVProSharedDataHolder.mNavHeaderIndex) {
            if (index == position) {
                return true;
            }
        }

        return false;
    }
}
