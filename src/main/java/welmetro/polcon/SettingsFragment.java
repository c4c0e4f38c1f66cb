/*
 * Lets the user choose type and city filters on spinners that use the same adapters as the
 * activity's own filter spinners, so both offer the same choices. setActivity must be called
 * before the view is created: onCreateView reads the activity's spinners, and both button
 * listeners reach the activity's postsFragment. Apply passes the text of the selected items and
 * Reset clears the filters; neither reloads the list itself.
 */
package welmetro.polcon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

/**
 * The settings screen of the menu: type and city filters for the posts list, chosen from the lists
 * of the activity's filter spinners. Apply hands them to the list with setFilters, Reset lifts them
 * with resetFilters; the list applies them when it loads next.
 */
public class SettingsFragment extends Fragment {
    private ParentActivity activity;
    Spinner typeSpinner, citySpinner;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public void setActivity(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        typeSpinner = (Spinner) view.findViewById(R.id.settings_type);
        citySpinner = (Spinner) view.findViewById(R.id.settings_city);
        // These spinners take the very adapter objects the activity's spinners hold, rather than
        // new adapters over the same items.
        typeSpinner.setAdapter(activity.typeSpinner.getAdapter());
        citySpinner.setAdapter(activity.citySpinner.getAdapter());

        view.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedItem returns null when a spinner's adapter is empty, and toString
                // would then throw. The filters are the items' display strings.
                activity.postsFragment.setFilters(typeSpinner.getSelectedItem().toString(),
                        citySpinner.getSelectedItem().toString());
            }
        });
        view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.postsFragment.resetFilters();
            }
        });

        return view;
    }
}
