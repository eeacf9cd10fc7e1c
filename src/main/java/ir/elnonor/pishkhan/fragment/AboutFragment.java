/*
 * Shows the About screen. A WebView loads a bundled HTML page, and tapping the logo area starts
 * the intent that GeneralHelper builds for a web address taken from string resources. On resume it
 * calls MainActivity.resetAll with the About title and every flag false.
 */
package ir.elnonor.pishkhan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.widget.GeneralHelper;

public class AboutFragment extends BackFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        initViews(rootView);
        setOnClickListeners(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        WebView webView = (WebView) rootView.findViewById(R.id.about_webView);
        webView.loadUrl("file:///android_asset/about.html");
    }

    private void setOnClickListeners(View rootView) {
        rootView.findViewById(R.id.about_idekLogoContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = GeneralHelper.createWebIntent(getString(R.string.idekAddress));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // The cast assumes the fragment is hosted by MainActivity.
        super.onResume();
        ((MainActivity) getActivity()).resetAll(false, false, getString(R.string.drawerItem_aboutUs), false);
    }
}
