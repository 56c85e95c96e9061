/*
 * Builds the main screen: a ViewPager of voice-changer pages tied to a TabLayout, a title bar, a
 * navigation drawer and menu actions. init, an override of BaseFragment, wires the pager, tabs,
 * drawer and click listeners, then selects the record tab. Each tab selection goes to updateTabs,
 * which swaps the tab icons and sets the title. updateTabs also stops, releases or reloads audio
 * on the sibling pages, which it finds by their pager tags through getPageFragment. onClick first
 * defers to BaseFragment and then handles the drawer and menu ids.
 */
package com.gallanex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.AdBannerLoader;
import com.cody.supads.activity.AboutActivity;
import com.cody.supads.utils.MISC;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.VoicePagerAdapter;
import com.gallanex.util.IntentHelper;

public class HomeFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    private TextView tvTitle;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private VoicePagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;

    /**
     * Loads a banner into the view's layout_ad_banner frame using the smart_banner_ad_id unit.
     */
    private void initAdMob(View v) {
        AdBannerLoader.create(requireActivity(), (FrameLayout) v.findViewById(R.id.layout_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }
    /**
     * The message is the localized version label followed by the fixed text "4.0"; the title comes
     * from com.qq.e.R.string.app_name.
     */
    private void showAboutDialog(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(com.qq.e.R.string.app_name))
                .setMessage(getString(R.string.version) + ": 4.0")
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public HomeFragment() {}

    private void updateTabs(int pos) {
        // The tab at pos gets its pressed icon and every other tab its normal one, both taken from
        // the same index, so both arrays need at least TAB_COUNT entries.
        for (int i = 0; i < VoicePagerAdapter.TAB_COUNT; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                if (pos == i) {
                    tab.setIcon(VoicePagerAdapter.ICONS_PRESSED[i]);
                } else {
                    tab.setIcon(VoicePagerAdapter.ICONS_NORMAL[i]);
                }
            }
        }

        // Going to the saved tab stops, releases and reloads the folder page; going to the record
        // tab also stops the saved page and hides its bottom bar; going to the folder tab only
        // stops the saved page and hides its bar.
        switch (pos) {
            case VoicePagerAdapter.TAB_SAVED:
                tvTitle.setText(getString(R.string.save_audio));
                // Null when the page has not been created yet; the instanceof check skips that
                // case.
                Fragment audioFragment = getPageFragment(VoicePagerAdapter.TAB_FOLDER);
                if (audioFragment instanceof AudioListFragment) {
                    AudioListFragment fragment = (AudioListFragment) audioFragment;
                    fragment.stopPlayback();
                    fragment.releasePlayback();
                    fragment.reloadList();
                }
                break;
            case VoicePagerAdapter.TAB_RECORD:
                tvTitle.setText(getString(R.string.voice_changer));

                Fragment saveAudioFragment = getPageFragment(VoicePagerAdapter.TAB_SAVED);
                if (saveAudioFragment instanceof SaveAudioFragment) {
                    SaveAudioFragment fragment = (SaveAudioFragment) saveAudioFragment;
                    fragment.stopAudio();
                    fragment.hideBottomBar();
                }

                audioFragment = getPageFragment(VoicePagerAdapter.TAB_FOLDER);
                if (audioFragment instanceof AudioListFragment) {
                    AudioListFragment fragment = (AudioListFragment) audioFragment;
                    fragment.stopPlayback();
                    fragment.releasePlayback();
                    fragment.reloadList();
                }
                break;
            case VoicePagerAdapter.TAB_FOLDER:
                tvTitle.setText(getString(R.string.open_audio));
                saveAudioFragment = getPageFragment(VoicePagerAdapter.TAB_SAVED);
                if (saveAudioFragment instanceof SaveAudioFragment) {
                    SaveAudioFragment fragment = (SaveAudioFragment) saveAudioFragment;
                    fragment.stopAudio();
                    fragment.hideBottomBar();
                }
                break;
        }

        // Runs on every tab change, whichever branch was taken.
        IntentHelper.hideKeyboard(requireActivity());
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        updateTabs(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
    @Override
    public void init() {
        tvTitle = findViewById(R.id.tvTitleHome);
        tabLayout = getView().findViewById(R.id.tab_layout);
        viewPager = getView().findViewById(R.id.view_pager);
        pagerAdapter = new VoicePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so getPageFragment can
        // still find their fragments.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views and icons are
        // applied after it.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        for (int i = 0; i < VoicePagerAdapter.TAB_COUNT; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.item_tab);
            }
            // TAB_SAVED starts with the pressed icon, but the select call below replaces these
            // icons through updateTabs.
            if (i == VoicePagerAdapter.TAB_SAVED) {
                tab.setIcon(VoicePagerAdapter.ICONS_PRESSED[i]);
            } else {
                tab.setIcon(VoicePagerAdapter.ICONS_NORMAL[i]);
            }
        }
        // nav
        drawerLayout = getView().findViewById(R.id.drawer_layout);

        findViewById(R.id.ivStar).setOnClickListener(this);
        findViewById(R.id.ivNavi).setOnClickListener(this);
        findViewById(R.id.viewTryMoreApp).setOnClickListener(this);
        findViewById(R.id.viewRate).setOnClickListener(this);
        findViewById(R.id.viewFeedback).setOnClickListener(this);
        findViewById(R.id.viewInfo).setOnClickListener(this);

        // Because the listener is already attached, this select fires onTabSelected and so
        // updateTabs; if the tab is already selected, only onTabReselected fires, and it does
        // nothing.
        tabLayout.getTabAt(VoicePagerAdapter.TAB_RECORD).select();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the soft keyboard each time the drawer finishes opening.
                IntentHelper.hideKeyboard(HomeFragment.this.getActivity());
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // BaseFragment's handler runs first for every click, before the ids below.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ivNavi:
                // Toggles the start drawer: it opens when closed and closes otherwise.
                if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.openDrawer(GravityCompat.START);
                else drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.ivStar:
                ((MainActivity) getActivity()).onAdClosed(true);
                break;
            case R.id.viewRate:
                IntentHelper.openStorePage(getActivity(), getActivity().getPackageName());
                break;
            case R.id.viewTryMoreApp:
                MISC.showMoreApps(getActivity());
                break;
            case R.id.viewFeedback:
                showFeedbackDialog();
                break;
            case R.id.viewInfo:
                Activity activity = requireActivity();
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // Sets up the VIP icon and banner on the inflated view before it is returned.
        com.cody.supads.activity.MainActivity.setupForVipIcon(v, R.id.vip_icon_main_page);
        com.cody.supads.activity.MainActivity.setupForVipBanner(v, R.id.vip_banner_main_page);

        return v;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    public Fragment getPageFragment(int pos) {
        // The tag matches the one FragmentPagerAdapter gives the page it adds at position pos when
        // item ids are left at their default; before that page exists, the lookup returns null.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos);
    }

    private void showFeedbackDialog() {
        Context cx = getContext();
        // Uses the platform AlertDialog, unlike showAboutDialog; it has only a fixed title and
        // message and no buttons, and it closes through back presses or outside taps.
        AlertDialog ad = new AlertDialog.Builder(cx).setTitle("风险提示")
                .setMessage("禁止利用功能从事违法活动，违者后果自负").setCancelable(true).create();
        ad.show();
    }
}
