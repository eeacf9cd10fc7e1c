/*
 * Shows a grid of issues loaded from DataBaseAccess and hands taps and titles back to
 * MainActivity. MainActivity's static filter fields decide whether the grid holds favorites, all
 * issues or one category. onCreateView builds the GridView and its IssuesAdapter, then showIssues
 * clears the adapter, appends the query result and calls notifyDataSetChanged. The title it picks
 * goes into the static issuesTitle, which onResume later passes back to MainActivity. The adapter
 * binds each row through a ViewHolder, sizes the cover once per fragment, and picks a bought,
 * price, free-download or no-purchase badge for each issue.
 */
package ir.elnonor.pishkhan.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.elnonor.pishkhan.ImageLoaderHelper;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.model.Issue;
import ir.elnonor.pishkhan.widget.FormatHelper;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class IssuesFragment extends NavFragment {
    /**
     * Sentinel compared with MainActivity.subCategoryId in showIssues; when they match, the
     * category id is ignored and the unfiltered issue list is loaded.
     */
    public static final int ALL_CATEGORIES = -100;
    /**
     * Cover size in pixels shared by all rows; a width of 0 means fixImageSize has not measured it
     * yet for this fragment instance.
     */
    private int _imageWidth = 0;
    private int _imageHeight = 0;

    /**
     * Static, so it outlives any one fragment: showIssues writes the last chosen title here and
     * onResume hands it to MainActivity.resetAll to restore the bar title.
     */
    public static String issuesTitle = "";

    private GridView gridView;
    private IssuesAdapter gridViewAdapter;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).resetAll(false, true, issuesTitle, true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.issues_fragment, container, false);
        initViews(rootView);
        setOnClickListeners();
        // Order matters: initViews must create the adapter before showIssues fills it.
        showIssues();

        // Posts one more notifyDataSetChanged 350 ms later on the thread that created the Handler,
        // so the grid rebinds its rows after the view has been returned and laid out.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridViewAdapter.notifyDataSetChanged();
            }
        }, 350);

        return rootView;
    }

    private void initViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.gridFragment_gridView);
        // GridView shows this view whenever the adapter reports zero issues, for example after a
        // search with no matches.
        gridView.setEmptyView(rootView.findViewById(R.id.gridFragment_emptyView));
        gridViewAdapter = new IssuesAdapter();
        gridView.setAdapter(gridViewAdapter);
    }

    private void setOnClickListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only the grid position is passed to showPictureFragment, not the issue id.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).showPictureFragment(position);
            }
        });
    }

    /**
     * Shows favorites or saved issues in current category.
     */
    public void showIssues() {
        // Favorites branch: when logged out it returns early, after isUserLoggedIn has prompted a
        // login, and leaves the previous list and title in place.
        if (MainActivity.showFavorites) {
            if (!isUserLoggedIn()) {
                return;
            }

            // clearIssues comes first because addAll appends; without it each refresh would
            // duplicate rows.
            gridViewAdapter.clearIssues();
            gridViewAdapter.addAll(DataBaseAccess.getInstance().getFavoriteIssues(MainActivity.searchText));
            gridViewAdapter.notifyDataSetChanged();
            ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.app_favorites));
            issuesTitle = getString(R.string.app_favorites);
        } else {
            // Only subCategoryId is checked against ALL_CATEGORIES; categoryId is used just for
            // the custom-category query.
            int subCategoryId = MainActivity.subCategoryId;
            int categoryId = MainActivity.categoryId;
            //all Categories
            if (subCategoryId == ALL_CATEGORIES) {
                gridViewAdapter.clearIssues();
                gridViewAdapter.addAll(DataBaseAccess.getInstance().getFilteredIssues(MainActivity.searchText));
                gridViewAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.app_allCategories));
                issuesTitle = getString(R.string.app_allCategories);
            } else {
                gridViewAdapter.clearIssues();
                gridViewAdapter.addAll(DataBaseAccess.getInstance().getCustomCategoryIssues(categoryId, subCategoryId, MainActivity.searchText));
                gridViewAdapter.notifyDataSetChanged();
                // The breadcrumb is stored first because the same string becomes both the saved
                // title and the bar title.
                issuesTitle = GeneralHelper.getCategoryBreadcrumb();
                ((MainActivity) getActivity()).setActionBarTitle(issuesTitle);
            }
        }
    }

    /**
     * Returns true when the stored IS_LOGIN flag is set; otherwise shows the please-login toast
     * with the Persian phrase as its format argument, opens the login activity and returns false.
     */
    private boolean isUserLoggedIn() {
        if (!Profile.isLogin(getActivity())) {
            WidgetHelper.showToast(getActivity(), getString(R.string.app_pleaseLogin, "مشاهده منتخب ها"));
            ((MainActivity) getActivity()).showLoginActivity();
            return false;
        }
        return true;
    }

    /**
     * An adapter for the gridView of issues
     */
    private class IssuesAdapter extends BaseAdapter {
        private List<Issue> issues = new ArrayList<>();
        /**
         * Snapshot of Profile.isLogin, taken at construction and renewed on every addAll; getView
         * uses it for the hearts, so a login change shows only after the next reload.
         */
        private Boolean isLogin;

        public IssuesAdapter() {
            isLogin = Profile.isLogin(getActivity());
        }

        public int getCount() {
            return this.issues.size();
        }

        public Issue getItem(int position) {
            return this.issues.get(position);
        }

        public long getItemId(int position) {
            // The row id is the issue's own id rather than its position.
            return getItem(position).id;
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            View rowView = convertView;

            // New row: inflate it, cache the child views in a ViewHolder tag and size the image
            // once; recycled rows reuse both the holder and the layout params already set.
            if (rowView == null) {
                rowView = LayoutInflater.from(getActivity()).inflate(R.layout.issues_grid_item, null);

                holder = new ViewHolder();
                holder.imageView = (ImageView) rowView.findViewById(R.id.photoGridItem_image);
                holder.freeIcon = (TextView) rowView.findViewById(R.id.photoGridItem_freeIcon);
                holder.spacer = rowView.findViewById(R.id.photoGridItem_spacer);
                holder.price = (TextView) rowView.findViewById(R.id.photoGridItem_price);
                holder.favoriteIcon = (TextView) rowView.findViewById(R.id.photoGridItem_favoriteIcon);
                holder.issueName = (TextView) rowView.findViewById(R.id.photoGridItem_issueName);

                rowView.setTag(holder);

                fixImageSize(holder.imageView);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Issue issue = getItem(position);
            ImageLoaderHelper.configureCacheableImageWithAnimation(getActivity(), holder.imageView, issue.image.mobile);

            holder.issueName.setText(issue.source.title);


            // show favorite if user is logged in.
            if (isLogin && issue.source.user_data != null && issue.source.user_data.favorite == 1) {
                // The filled red heart needs all three: a true isLogin snapshot, a non-null
                // source.user_data and favorite equal to 1; anything else draws the outlined
                // heart.
                holder.favoriteIcon.setText(R.string.icon_heart_filled);
                holder.favoriteIcon.setTextColor(getResources().getColor(R.color.mainRed_color));
            } else {
                holder.favoriteIcon.setText(R.string.icon_heart);
                holder.favoriteIcon.setTextColor(getResources().getColor(R.color.unliked_color));
            }

            // it's bought and downloaded
            if (issue.user_data != null && issue.user_data.download_count > 0) {
                // Bought means issue.user_data (not source.user_data) has a download_count above
                // 0; this branch returns early, so the price checks below never run.
                holder.price.setText(R.string.bought);
                holder.freeIcon.setText(getString(R.string.icon_free));
                holder.freeIcon.setVisibility(View.VISIBLE);
                holder.spacer.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);
                return rowView;
            }
            // if it's not bought:
            // if it's not free, so we need to show price.
            // if it's purchasable show price
            else if (issue.purchasable) {
                // The fee is compared as a string, so only exactly "0" counts as free; a fee such
                // as "12000" goes through FormatHelper.toPersianNumber and is followed by a space
                // and R.string.app_toman.
                if (!issue.source.price.digital_fee.equals("0")) {
                    holder.price.setText(FormatHelper.toPersianNumber(issue.source.price.digital_fee) + " " + getString(R.string.app_toman));
                    holder.freeIcon.setText(getString(R.string.icon_buy));
                    holder.freeIcon.setVisibility(View.VISIBLE);
                    holder.spacer.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.VISIBLE);
                } else {
                    // Purchasable and free: the download icon shows, and the price is hidden with
                    // INVISIBLE so it still keeps its space.
                    holder.freeIcon.setVisibility(View.VISIBLE);
                    holder.freeIcon.setText(getString(R.string.icon_download));
                    holder.spacer.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.INVISIBLE);
                }
            } else {
                // Not purchasable: icons hidden and price blanked but left visible. Every branch
                // sets the visibility of freeIcon, spacer and price because recycled rows keep the
                // previous issue's state.
                holder.price.setText("");
                holder.freeIcon.setVisibility(View.INVISIBLE);
                holder.spacer.setVisibility(View.INVISIBLE);
                holder.price.setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView freeIcon;
            View spacer;
            TextView price;
            TextView favoriteIcon;
            TextView issueName;
        }


        /**
         * Measures once per fragment: display width minus (columns + 1) gaps, split across the
         * columns, minus both side paddings; height is width * 207 / 300 with integer division.
         * With a 1080 px display, 3 columns, 10 px spacing and 5 px padding: 1080 - 40 = 1040,
         * 1040 / 3 = 346, 346 - 10 = 336 wide, 336 * 207 / 300 = 231 high.
         */
        private void fixImageSize(ImageView imageView) {
            // Force image view to the size of the visible item
            if (_imageWidth == 0) {
                int displayWidth = WidgetHelper.getDisplayWidth(getActivity());
                int numberOfColumns = getResources().getInteger(R.integer.numberOfGridColumns);
                displayWidth -= (numberOfColumns + 1) * getResources().getDimensionPixelSize(R.dimen.issueGrid_spacing);
                _imageWidth = displayWidth / numberOfColumns;

                int parentPadding = getResources().getDimensionPixelSize(R.dimen.issuesGridItem_sidePadding) * 2;
                _imageWidth -= parentPadding;

                _imageHeight = (_imageWidth * 207) / 300;
            }
            // The cast requires the image's parent in issues_grid_item to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = _imageWidth;
            layoutParams.height = _imageHeight;
            imageView.setLayoutParams(layoutParams);
        }

        private boolean isBought(Issue issue) {
            String searchId = DownloadItem.makeSearchId(issue.source.id, issue.date);
            DownloadItem downloadItem = DataBaseAccess.getInstance().findDownloadItemBySearchId(searchId);
            return downloadItem != null;
        }

        public void clearIssues() {
            issues.clear();
        }

        /**
         * Appends without notifying, so callers must follow with notifyDataSetChanged, as
         * showIssues does.
         */
        public void addAll(List<Issue> issues) {
            isLogin = Profile.isLogin(getActivity());
            this.issues.addAll(issues);
        }
    }


    /**
     * Reloads through showIssues, which takes its filter text from MainActivity.searchText.
     */
    public void changeFilter(String typedText) {
        showIssues();
    }

    /**
     * Animates the grid to the given adapter position.
     */
    public void setScroll(int currentPosition) {
        gridView.smoothScrollToPosition(currentPosition);
    }
}
