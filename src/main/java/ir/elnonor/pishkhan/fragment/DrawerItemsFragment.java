/*
 * Builds the navigation drawer: a profile header that reflects login state, fixed menu entries
 * that route through MainActivity, and one entry per category read from MainActivity's static
 * categories. The header is drawn by refresh, which runs on every resume and can also be called
 * from outside through IRefreshable. The shown handlers cast the hosting activity to MainActivity,
 * so the fragment needs that host.
 */
package ir.elnonor.pishkhan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import java.util.List;

public class DrawerItemsFragment extends Fragment implements IRefreshable {
    private LinearLayout root;
    private TextView userName, userEmail, userSignIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.navigation_drawer, container, false);

        initViews(rootView);
        setOnclickListeners(rootView);

        // Categories are added only once, when the view is built. If none are loaded yet, the
        // drawer gets no category entries.
        if (MainActivity.categories != null) {
            addCategoriesList(MainActivity.categories.categories);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delegates to refresh, so every resume redraws the header from the stored profile.
        setValues();
    }

    private void initViews(View rootView) {
        userEmail = (TextView) rootView.findViewById(R.id.drawer_userEmail);
        userName = (TextView) rootView.findViewById(R.id.drawer_userName);
        userSignIcon = (TextView) rootView.findViewById(R.id.drawer_profileSign);

        root = (LinearLayout) rootView.findViewById(R.id.drawer);
    }

    private void setValues() {
        refresh();
    }

    /**
     * Appends one inflated row per category after the drawer's existing children, in list order. A
     * row's click passes its position in the list as the subcategory id, not a field of the
     * category; for example the third row sends 2.
     */
    private void addCategoriesList(List<Category> categories) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            final int finalI = i;
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.navigation_subcategory_list_item, null);
            ((TextView) view.findViewById(R.id.subCategoryListItem_title)).setText(category.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).setSubCategoryId(finalI);
                    ((MainActivity) getActivity()).showCategoryListNavigationItems();
                }
            });
            root.addView(view);
        }
    }

    @Override
    public void refresh() {
        // Guest users see a sign-in prompt and icon. Logged-in users see their name, email and an
        // edit icon.
        if (!Profile.isLogin(getActivity())) {
            userName.setText(getString(R.string.app_guestUser));
            userEmail.setText(getString(R.string.app_doLogin));
            userSignIcon.setText(getString(R.string.icon_sign_in));
        } else {
            // The placeholder name shows only when both parts are empty. With one part empty, the
            // other is shown with a space beside it.
            if ("".equals(Profile.getFirstName(getActivity())) && "".equals(Profile.getSurname(getActivity()))) {
                userName.setText(R.string.noNameUser);
            } else {
                userName.setText(Profile.getFirstName(getActivity()) + " " + Profile.getSurname(getActivity()));
            }
            userEmail.setText(Profile.getEmail(getActivity()));
            userSignIcon.setText(getString(R.string.icon_edit));
        }
    }

    private void setOnclickListeners(View rootView) {
        rootView.findViewById(R.id.drawer_profileLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Profile.isLogin(getActivity())) {
                    showProfileFragment();
                } else {
                    showLoginActivity();
                }

                ((MainActivity) getActivity()).closeDrawer();
            }
        });
        rootView.findViewById(R.id.drawer_buttonDownloadedLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads open when the device is offline or the user is logged in. Only an
                // online guest gets a toast naming the action and is sent to login.
                if (!(GeneralHelper.isOnline(getActivity())) || Profile.isLogin(getActivity())) {
                    showDownloadFragment();
                } else {
                    WidgetHelper.showToast(getActivity(), getString(R.string.app_pleaseLogin, "مشاهده دانلود ها"));
                    ((MainActivity) getActivity()).showLoginActivity();
                }

                ((MainActivity) getActivity()).closeDrawer();
            }
        });
        rootView.findViewById(R.id.drawer_buttonInvoiceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invoices need a connection: offline, the click does nothing and the drawer stays
                // open.
                if (GeneralHelper.isOnline(getActivity())) {
                    if (Profile.isLogin(getActivity())) {
                        showInvoiceFragment();
                    } else {
                        WidgetHelper.showToast(getActivity(), getString(R.string.app_pleaseLogin, "مشاهده فاکتور ها"));
                        ((MainActivity) getActivity()).showLoginActivity();
                    }
                    ((MainActivity) getActivity()).closeDrawer();
                }
            }
        });
        rootView.findViewById(R.id.drawer_buttonAboutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutFragment();
                ((MainActivity) getActivity()).closeDrawer();
            }
        });
        rootView.findViewById(R.id.drawer_buttonContactUsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email composer addressed to the feedback address, with preset subject
                // and body.
                Intent emailIntent = GeneralHelper.createEmailIntent(getString(R.string.feedbackEmail), getString(R.string.emailSubject),
                        getString(R.string.emailBody));
                startActivity(emailIntent);
                ((MainActivity) getActivity()).closeDrawer();
            }
        });
        rootView.findViewById(R.id.drawer_buttonAllLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to all categories and turns off favorites before the issues list is
                // shown.
                MainActivity.subCategoryId = IssuesFragment.ALL_CATEGORIES;
                MainActivity.showFavorites = false;
                showIssuesFragment();

                ((MainActivity) getActivity()).closeDrawer();
            }
        });
        rootView.findViewById(R.id.drawer_buttonFavoriteLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the favorites flag changes here; the current subcategory id is kept.
                MainActivity.showFavorites = true;
                showIssuesFragment();

                ((MainActivity) getActivity()).closeDrawer();
            }
        });
    }

    private void showDownloadFragment() {
        ((MainActivity) getActivity()).showDownloadFragment();
    }

    private void showInvoiceFragment() {
        ((MainActivity) getActivity()).showInvoiceFragment();
    }

    private void showIssuesFragment() {
        ((MainActivity) getActivity()).showIssuesFragment();
    }

    /**
     * Opens the profile through MainActivity.showProfileActivity.
     */
    private void showProfileFragment() {
        ((MainActivity) getActivity()).showProfileActivity();
    }

    private void showLoginActivity() {
        ((MainActivity) getActivity()).showLoginActivity();
    }

    private void showAboutFragment() {
        ((MainActivity) getActivity()).showAboutFragment();
    }
}
