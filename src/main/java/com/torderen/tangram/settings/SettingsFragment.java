/*
 * Hosts the preference screen from the settings XML inside a container view of the activity. Two
 * static helpers add and remove it: show makes the container visible and replaces its content with
 * a new instance under a fixed tag, and hide looks up that tag, removes the fragment and hides the
 * container. On large-width devices the list gets scaled padding, and on each resume the sign-out
 * entry is either wired to sign out and close the settings or removed. Exceptions in both
 * customizations are caught and ignored, so the screen still opens.
 */
package com.torderen.tangram.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torderen.GameHost;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.R;
import com.torderen.tangram.TangramResources;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Padding scales with scaleY; e.g. scaleY 2 gives 80 px left and right and 150 px top
            // and bottom. An exception, such as a missing list view, skips only the padding.
            if (TangramResources.getInstance().isLargeWidth && rootView != null) {
                final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
                final float s = TangramResources.getInstance().scaleY;
                final int pl = (int) (40*s);
                final int pt = (int) (75*s);
                final int pb = pt;
                listView.setPadding(pl, pt, pl, pb);
            }
        } catch (final Exception ignore) {}
        // Preferences are added after the base view exists and are added again on each view
        // creation.
        addPreferencesFromResource(R.xml.settings);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The sign-out entry stays only when the first installed version is 34 or more and the
            // player is signed in; otherwise it is removed from its category.
            if (((GActivity) getActivity()).getState().getInstalledVersion() >= 34
                    && ((GActivity) getActivity()).isSignedIn())
            {
                final Preference preference = findPreference(getString(R.string.prefSignOutGoogleGames));
                // The click signs out, clears the avatar and closes the settings; returning true
                // marks the click as handled.
                final Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        ((GActivity) getActivity()).setSignedIn(false, false, null);
                        ((GActivity) getActivity()).clearAvatar();
                        hideSettingsFragment((GActivity) getActivity());
                        return true;
                    }
                };
                preference.setOnPreferenceClickListener(listener);
            } else {
                // A missing category throws here, and the catch below ignores it, leaving the
                // entry in place.
                final Preference p = findPreference(getString(R.string.prefSignOutGoogleGames));
                ((PreferenceCategory) findPreference(getString(R.string.prefsCategoryOther))).removePreference(p);
            }
        } catch (final Exception ignore) {}
    }

    /**
     * Returns true when a fragment with the settings tag was found and removed. commit only
     * schedules the removal, while the container is hidden at once.
     */
    public static boolean hideSettingsFragment(final GameHost host) {
        final Activity act = host.getActivity();
        final FragmentManager fm = act.getFragmentManager();
        final Fragment sf = fm.findFragmentByTag("settingsFragmentTag");
        if (sf != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(sf);
            ft.commit();
            host.getActivity().findViewById(R.id.layouForSettingsFragment).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Uses the tag that hideSettingsFragment looks up; replace drops any fragment already in the
     * container, so repeated calls leave a single instance.
     */
    public static void showSettingsFragment(final GameHost host) {
        host.getActivity().findViewById(R.id.layouForSettingsFragment).setVisibility(View.VISIBLE);
        final FragmentManager fm = host.getActivity().getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layouForSettingsFragment, new SettingsFragment(), "settingsFragmentTag");
        ft.commit();
    }
}
