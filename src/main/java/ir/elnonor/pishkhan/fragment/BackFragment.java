/*
 * Base for screens whose navigation icon is a right-pointing chevron with its own right padding.
 */
package ir.elnonor.pishkhan.fragment;

import ir.elnonor.pishkhan.R;

public class BackFragment extends BaseFragment {

    @Override
    protected int getNavIconRes() {
        return R.string.icon_chevron_right;
    }

    @Override
    protected int getBackIconRightPaddingDimenResId() {
        return R.dimen.app_backIcon_paddingRight;
    }

}
