/*
 * Shows the list of settings sections and passes each selection to the hosting Settings activity
 * as a 1-based section number, selecting the first section as soon as the view is built. Five
 * sections are always listed; a sixth debug entry appears when the user's debug-mode setting or
 * InformationFragment.DEBUG_ENABLED is set.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class SettingsMenuFragment extends Fragment {

    public SettingsMenuFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final ListView listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // onSelected receives position + 1, so list position 0 becomes section 1, the same
        // numbering setItemLabel uses.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                ((Settings) getActivity()).onSelected(listView, position + 1);
            }

        });
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return getItemsCount();
            }

            @Override
            public Object getItem(int position) {
                // Items carry no data; each label comes only from its position through
                // setItemLabel.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = View.inflate(getActivity(), R.layout.settings_menu_list_item, null);
                TextView title = (TextView) view.findViewById(R.id.title);
                setItemLabel(position, title);
                return view;
            }
        });

        selectDefaultItem(listView);
        return listView;
    }

    protected void selectDefaultItem(ListView listView){
        // Simulates a click on position 0 so the host is told to show section 1, the general
        // section, at start.
        listView.performItemClick(listView, 0, 0);
    }

    protected void setItemLabel(int position, TextView title){
        // menu items are numbered from 1
        switch(position + 1){
            case 1:
                title.setText(R.string.general);
                break;
            case 2:
                title.setText(R.string.reading);
                break;
            case 3:
                title.setText(R.string.information);
                break;
            case 4:
                title.setText(R.string.for_publishers);
                break;
            case 5:
                title.setText(R.string.for_hotspotsponsors);
                break;
            case 6:
                // Reached only when getItemsCount returns 6; this label is a literal, not a string
                // resource.
                title.setText("DEBUG MODE");
                break;
        }
    }

    protected int getItemsCount() {
        // Example: debug off gives 0 + 5 = 5 items, covering sections 1 to 5; debug on gives 6,
        // adding the debug entry.
        int count = (GApp.sInstance.getUserSettings().isDebugMode() || InformationFragment.DEBUG_ENABLED)
                ? 1 : 0;
        count += 5;
        return count;
    }
}
