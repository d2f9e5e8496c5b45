/*
 * Supplies the channel logo headers above the programme grid columns, one for each Channel in the
 * list passed to the constructor. Logos come from the shared cache. A missing logo is loaded
 * asynchronously, with a text image of the channel name as backup. Rows are recycled through a
 * ViewHolder kept in the view tag.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;

import java.util.ArrayList;

public class OverviewHorizontalScrollerAdapter extends ArrayAdapter<Channel> {
	
	Context context;
    int layoutId;
    /**
     * The caller's list object itself; getCount and getItem read it, so changes appear after
     * notifyDataSetChanged.
     */
    private final ArrayList<Channel> list;
    /**
     * Holder of the row bound most recently; it is reassigned on every getView call.
     */
    private ViewHolder holder;
    /**
     * Public and read through getCurrentPosition; nothing in this class updates it.
     */
    public int currPosition = 0;
    
    public OverviewHorizontalScrollerAdapter(final Context cont, final ArrayList<Channel> contents, final OverviewFragment frag) {
		// No list is passed to ArrayAdapter, so getCount and getItem are overridden to read list
		// instead.
		super(cont,R.layout.tvpro_gridview_senders_item);
		this.context = cont;
		this.list = contents;
    }
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Channel getItem(final int position) {
		return list.get(position);
	}
	
	@Override
	public View getView(final int position, final View view, final ViewGroup container) {
		
		RelativeLayout vi = null;
		
		if(view == null)
		{
			// inflate row layout
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			vi = (RelativeLayout) inflater.inflate(R.layout.tvpro_gridview_senders_item, null);
			holder = new ViewHolder();
			holder.sender = (ImageButton) vi.findViewById(R.id.gridview_senders_image);
			holder.channelNumber = (TextView) vi.findViewById(R.id.gridview_channel_number);
			
			vi.setTag(holder);
		}else{
			vi = (RelativeLayout)view;
			holder = (ViewHolder)vi.getTag();
		}
		
		final Channel channel = getItem(position);
		
		// get logo from shared data holder
		final Bitmap logo = TVProSharedDataHolder.getInstance().getLogo(channel.getID(),context);
		
		if(logo != null)
			holder.sender.setImageBitmap(logo);
		else if(logo == null && channel.getName() != null)
		{
			// lazy load image
			String imageUrl = UrlConstants.BASE_URL_SENDERS_ICON + channel.getID() + ".png";

			final Bitmap backUp = MultiMediaUtil.textAsBitmap(channel.getName(), R.color.channel_name_draw);			

			TVProFragmentsUtil.fetchImageAsync(imageUrl, holder.sender, backUp, context);
		}
		
		// set row size
		if(context != null)
			vi.setLayoutParams(new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.overview_row_width), RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		// set channel number
		final int channelNumber = channel.getNumber();
		// A negative channel number hides the field.
		if(channelNumber >= 0)
		{
			holder.channelNumber.setVisibility(View.VISIBLE);
			holder.channelNumber.setText(Integer.toString(channelNumber));
		}
		else
			holder.channelNumber.setVisibility(View.GONE);
		
		return vi;
	}
	
	static class ViewHolder
    {
		/* logo cached */
		public ImageButton sender;
		/* channel number */
		public TextView channelNumber;
    }
	
	public int getCurrentPosition()
	{
		return currPosition;
	}
	
}
