package app.ui;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * OK on the kiosk browser's HTTP authentication dialog: answers the request with the credentials
 * entered.
 */
public class HttpAuthOkListener implements DialogInterface.OnClickListener {
    public final EditText username;
    public final EditText password;
    public final HttpAuthHandler handler;

    public HttpAuthOkListener(WebViewActivity activity, EditText username, EditText password, HttpAuthHandler handler, WebView view) {
        this.username = username;
        this.password = password;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.proceed(username.getText().toString(), password.getText().toString());
    }
}
