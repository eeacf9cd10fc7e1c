/*
 * Each subclass names a nav icon and a padding. onResume pushes them to MainActivity every time
 * the fragment comes back to the front, so the action bar matches whichever fragment is showing.
 */
package ir.elnonor.pishkhan.fragment;

import android.support.v4.app.Fragment;

import ir.elnonor.pishkhan.activity.MainActivity;

/**
 * A content screen of MainActivity. On resume it sets the action bar's nav icon and its right
 * padding for this screen.
 */
public abstract class BaseFragment extends Fragment {

    /** String resource of the icon font glyph shown as the nav icon. */
    protected abstract int getNavIconRes();

    /** Dimension resource of the nav icon's right padding. */
    protected abstract int getBackIconRightPaddingDimenResId();

    @Override
    public void onResume() {
        super.onResume();
        // Because of this cast, these fragments may only be hosted by MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setNavIcon(getNavIconRes());
        activity.setBackIconRightPadding(
                getResources().getDimensionPixelSize(getBackIconRightPaddingDimenResId()));
    }
}
