/*
 * Base for fragments shown in the activity's main container. Subclasses supply their view, and
 * init() runs once that view exists, so subclasses wire up their widgets there. The fragment
 * tracks whether it has stopped: onStop sets the flag and onResume clears it. The two add helpers
 * read that flag to choose between commit() and commitAllowingStateLoss(). Both helpers slide the
 * new fragment in on top of the current one and push the step onto the back stack. They differ
 * only in the name given to the back-stack entry.
 */
package com.gallanex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.showhappy.audio.music.voicechanger.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    // Once stopped, the state may already be saved, so transactions commit allowing state loss.
    private boolean mIsStopFragment;
    /**
     * Context received in onAttach. It is never cleared here, so getContext keeps returning it
     * even after the fragment detaches.
     */
    private Context mContext = null;

    public BaseFragment() {
        this.mIsStopFragment = false;
    }

    /**
     * Called from onViewCreated after super, so findViewById already works inside it.
     */
    public abstract void init();

    public void addFragment(Fragment fragment) {
        try {
            // add (not replace) keeps the current fragment underneath. The same slide animations
            // serve enter, exit, pop-enter and pop-exit. The back-stack entry has no name.
            FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit).add(R.id.main_container, fragment).addToBackStack(null);
            if (this.mIsStopFragment) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        } catch (Exception e) {
            // If commit throws, for example because state was already saved, the whole transaction
            // is rebuilt and committed allowing state loss. An exception from this retry is not
            // caught.
            e.printStackTrace();
            this.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit).add(R.id.main_container, fragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    public void addMainFragment(Fragment fragment) {
        try {
            // The entry is named after the fragment's simple class name, e.g. "HomeFragment", so
            // it can later be found or popped by that name.
            FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit).add(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName());
            if (this.mIsStopFragment) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit).add(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commitAllowingStateLoss();
        }
    }

    protected <T extends View> T findViewById(int layoutId) {
        // getView() is null before onCreateView returns a view and after the view is destroyed, so
        // calling this outside that window throws NullPointerException.
        return this.getView().findViewById(layoutId);
    }

    @Nullable
    public Context getContext() {
        if (this.mContext != null) {
            return this.mContext;
        }
        return super.getContext();
    }

    /**
     * Returns whichever fragment currently sits in main_container, or null when the fragment has
     * no activity.
     */
    public Fragment getMainFragment() {
        if (this.getActivity() != null) {
            return this.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
        return null;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    public void onClick(View view) {
    }

    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    public void onResume() {
        super.onResume();
        this.mIsStopFragment = false;
    }

    public void onStop() {
        super.onStop();
        this.mIsStopFragment = true;
    }

   public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super so the view hierarchy is complete before subclasses look up views.
        init();
    }
}
