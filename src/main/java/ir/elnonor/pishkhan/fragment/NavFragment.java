/*
 * Gives fragments the nav icon string resource and overrides BaseFragment's back-icon right
 * padding with the nav-icon padding dimension.
 */
package ir.elnonor.pishkhan.fragment;

import ir.elnonor.pishkhan.R;

/**
 * A basic Navigator fragment.
 */
public class NavFragment extends BaseFragment {

    protected int getNavIconRes() {
        return R.string.icon_navicon;
    }

    @Override
    protected int getBackIconRightPaddingDimenResId() {
        return R.dimen.app_navIcon_paddingRight;
    }
}
