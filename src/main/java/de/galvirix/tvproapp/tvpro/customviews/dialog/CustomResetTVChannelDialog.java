/*
 * A DialogFragment that lets the user pick which TV channel a TVPro channel maps to. Before the
 * view is created, callers must call setTVProChannel and setUUID, and Channel.mapping must be
 * non-null. Otherwise the dialog closes itself. The candidate items come from
 * RemoteUtil.getSortedKeys, are sorted again, and appear in a checkbox list where the row whose
 * major number equals the TVPro channel's number is ticked. Ticking a row stores that channel in
 * the static Channel.mapping, copies its major number and saves the mapping under the UUID.
 * Unticking clears the mapping, sets the number to -1 and saves it the same way. In both cases the
 * dialog closes and the optional callback adapter is refreshed.
 */
package de.galvirix.tvproapp.tvpro.customviews.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.galvirix.tv.control.util.RemoteUtil;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tv.control.util.TempItem;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.settings.ConfiTVChannelsFragment;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.util.Collections;
import java.util.List;

/**
 * Allow a user to assign a new TV channel to a TVPro channel
 */
public class CustomResetTVChannelDialog extends DialogFragment {

    private View decorView;
    private ArrayAdapter adapter;
    private ListView lsView;
    private Channel tvProChannel;
    /**
     * Used both to fetch the candidate list and as the key under which Settings saves the mapping.
     */
    private String UUID;
    /**
     * May stay null. Each change checks it before calling notifyDataSetChanged.
     */
    private ConfiTVChannelsFragment.ChannelListAdapter callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        decorView = dialog.getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_channel_reset, container, false);
        this.lsView = view.findViewById(R.id.channel_listview);
        this.init();
        return view;
    }

    private void init() {
        // Every click handler writes to Channel.mapping and reads tvProChannel and UUID, so the
        // list is not built unless all three are set.
        if (this.UUID == null || Channel.mapping == null || this.tvProChannel == null) {
            // The view is still returned from onCreateView, just without an adapter, so nothing
            // can be clicked before the dialog closes.
            this.dismiss();
            return;
        }

        List<TempItem> items = RemoteUtil.getSortedKeys(this.tvProChannel, UUID);
        // Ordering follows TempItem's natural ordering (its compareTo).
        Collections.sort(items);
        this.adapter = new SingleSelectAdapter(getActivity(),
                R.layout.channel_item_listview, items);

        this.lsView.setAdapter(adapter);
    }

    public void setTVProChannel(Channel channel) {
        this.tvProChannel = channel;
    }

    public void setUUID(String uuid) {
        this.UUID = uuid;
    }

    public void callBack(ConfiTVChannelsFragment.ChannelListAdapter fragment){
        this.callback = fragment;
    }


    /*
     * Custom Single Select List Adapter
     */
    class SingleSelectAdapter extends ArrayAdapter<TempItem> {

        private Activity activity;
        private List<TempItem> channelMapper;


        public SingleSelectAdapter(Activity act, int id, List<TempItem> channels) {
            super(act, id, channels);
            this.activity = act;
            this.channelMapper = channels;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parents) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder viewHolder;
            // Rows are recycled. A new view is inflated only when none is offered, and its
            // ViewHolder is kept in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.channel_item_listview,
                                parents, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TVChannel cha = getItem(position).getCha();
            // The checked state is set both ways for every row, because a recycled view keeps the
            // previous row's tick. For example, if the TVPro channel number is 5, only rows with
            // majorNumber 5 are ticked.
            if (cha.majorNumber == CustomResetTVChannelDialog.this.tvProChannel.getNumber()) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }

            viewHolder.name.setText(cha.channelName);
            viewHolder.channleNumber.setText(cha.majorNumber + "");

            // A new listener is made on every bind so it captures this row's position and not the
            // position of the row the view last showed.
            viewHolder.checkBox
                    .setOnClickListener(onStateChangedListener(viewHolder.checkBox,
                            position));
            return convertView;
        }

        /*
        Set the new mapping for the channel and notify the caller about the changes
         */
        private View.OnClickListener onStateChangedListener(final CheckBox checkBox,
                                                            final int position) {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A CheckBox toggles before its OnClickListener runs, so this reads the new
                    // state. Clicking an unticked row with majorNumber 7 maps to it and sets the
                    // number to 7. Clicking the ticked row unmaps it and sets -1.
                    if (checkBox.isChecked()) {
                        // The mapping and number are updated before saving, so the saved mapping
                        // already holds this choice.
                        Channel.mapping.put(tvProChannel, getItem(position).getCha());
                        tvProChannel.setNumber(getItem(position).getCha().majorNumber);
                        Settings.getSharedInstance(null).saveChannelMapping(UUID, Channel.mapping);
                        CustomResetTVChannelDialog.this.dismiss();
                        if (callback != null) {
                            callback.notifyDataSetChanged();
                        }
                    } else {
                        // -1 marks the TVPro channel as having no assigned TV channel, and its
                        // mapping entry is set to null rather than removed.
                        tvProChannel.setNumber(-1);
                        Channel.mapping.put(tvProChannel, null);
                        Settings.getSharedInstance(null).saveChannelMapping(UUID, Channel.mapping);
                        CustomResetTVChannelDialog.this.dismiss();
                        if (callback != null) {
                            callback.notifyDataSetChanged();
                        }
                    }
                    // Refreshes this list after the change, even though the dialog has already
                    // been asked to close.
                    notifyDataSetChanged();
                }
            };
        }

        private class ViewHolder {
            private CheckBox checkBox;
            private TextView name;
            private TextView channleNumber;

            public ViewHolder(View view) {
                this.checkBox = view.findViewById(R.id.check);
                this.name = view.findViewById(R.id.name);
                this.channleNumber = view.findViewById(R.id.channleNumber);
            }
        }
    }
}
