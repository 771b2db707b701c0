package app.widget;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view that shows the agreement page; links open inside it.
 */
public class AgreementWebView extends WebView {
    public AgreementWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
    }
}
