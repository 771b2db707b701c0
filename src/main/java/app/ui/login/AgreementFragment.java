/*
 * Shows an agreement page in a web view placed beneath the layout's other children, with a back
 * control that switches the host activity to page 103. onCreateView caches the host's resources
 * and package name, and onViewCreated needs them to find the back button by name.
 */
package app.ui.login;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.morefun.mfsdk.view.MFActivity;

import app.widget.AgreementWebView;

public class AgreementFragment extends Fragment {
    public Resources resources;
    public String packageName;
    public AgreementWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.resources = getActivity().getResources();
        this.packageName = getActivity().getPackageName();

        // The layout is looked up by name in the host package and inflated with a null root, so
        // its root's layout params are not applied against the container.
        return inflater.inflate(resources.getIdentifier("mf_view_web", "layout", packageName), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The web view is built in code rather than taken from the layout. Index 0 in addView puts
        // it under the inflated children, so the back button stays drawn on top; the root view
        // must be a FrameLayout for the cast to hold.
        webView = new AgreementWebView(getContext());
        webView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page load http subresources; the setting exists only from Lollipop on,
            // hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        ((FrameLayout)getView()).addView(webView, 0);

        getView().findViewById(resources.getIdentifier("back", "id", packageName))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MFActivity) getActivity()).showPage(103);
                    }
                });

        webView.loadUrl("https://sdk.example" + "/mobile/v1/faq/agreement");
    }
}
