package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Shows a framework preference XML (android.preference) in a ListView inside a support fragment,
 * and hands the inflated screen to the activity, which attaches the listeners.
 */
@SuppressWarnings("deprecation")
public class PreferenceListFragment extends Fragment {

    /**
     * Implemented by the hosting activity; called once the screen is inflated and shown.
     */
    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }

    private static final String XML_ID = "PREFERENCE_XML_ID";

    /**
     * First request code the preference manager may use for activities it starts.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private ListView listView;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public PreferenceListFragment() {
    }

    /**
     * The preference XML to show; kept in the arguments so a recreated fragment shows it again.
     */
    public PreferenceListFragment setID(int xmlId) {
        Bundle args = new Bundle();
        args.putInt(XML_ID, xmlId);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int xmlId = getArguments() != null ? getArguments().getInt(XML_ID) : 0;
        if (xmlId == 0) {
            return;
        }
        // The framework's own preference screens build their manager and inflate the XML the same
        // way; binding the screen to the list makes added or removed preferences show at once.
        PreferenceManager preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        PreferenceScreen root = preferenceManager.inflateFromResource(getActivity(), xmlId, null);
        root.bind(listView);
        if (getActivity() instanceof OnPreferenceAttachedListener) {
            ((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(root, xmlId);
        }
    }
}
