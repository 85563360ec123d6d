/*
 * Shows one stored message, chosen by the "messageId" intent extra. onStart loads the message,
 * shows its title and a yyyy-MM-dd date, and then shows either its text content or, when it has a
 * URI, the web page in a WebView with JavaScript off. It then marks the message read and updates
 * it in the database. Because all of this runs in onStart, it is repeated each time the screen
 * becomes visible again.
 */
package com.torlevel.token.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.model.Message;
import com.torlevel.token.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 显示官方消息
 */
public class MessageActivity extends BaseActivity {
    private static final String TAG = "MessageActivity";

    private TextView mTitleText;
    private ProgressBar mTitleProgress;

    private TextView mMessageTitleText, mMessageDateText;
    private TextView mMessageContentText;
    /**
     * Only one of the WebView and the plain-text view is visible, depending on whether the message
     * has a URI.
     */
    private WebView mContentWeb;

    /**
     * Formats in the device's default locale; a SimpleDateFormat is not safe to share across
     * threads, and here it is used only in onStart on the main thread.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_message);

        mMessageTitleText = (TextView) findViewById(R.id.tx_message_title);
        mMessageDateText = (TextView) findViewById(R.id.tx_message_date);
        mMessageContentText = (TextView) findViewById(R.id.tx_message_content);
        mContentWeb = (WebView) findViewById(R.id.web_message_content);
        mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
        mTitleText = (TextView) findViewById(R.id.tx_title);
    }

    public void back(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // A missing extra gives id 0, which is then passed to the message table as is.
        long messageId = getIntent().getLongExtra("messageId", 0);
        Message message = App.daoManager.getMessageDao().load(messageId);

        mMessageTitleText.setText(message.getTitle());
        // getCreate_time goes to DateFormat.format(Object), which accepts a Date or a Number of
        // epoch milliseconds.
        mMessageDateText.setText(sdf.format(message.getCreate_time()));

        // 加载消息内容
        if (StringUtil.isBlankStr(message.getUri())) {
            // 没有链接，显示文字内容
            mMessageContentText.setText(message.getContent());

            mContentWeb.setVisibility(View.GONE);
            mMessageContentText.setVisibility(View.VISIBLE);
        } else {
            // 有链接，使用网页加载内容
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Below API 17, the platform WebView exposes an object under this name to page
                // script; removing it keeps that object off the loaded page.
                mContentWeb.removeJavascriptInterface("searchBoxJavaBridge_");
            }
            WebSettings settings = mContentWeb.getSettings();
            // 禁用JS
            settings.setJavaScriptEnabled(false);
            // 使网页全屏显示
            settings.setUseWideViewPort(true);
            // A wide viewport plus overview mode scale the page out so that its full width fits
            // the screen.
            settings.setLoadWithOverviewMode(true);

            // 显示WebView组件
            mContentWeb.setVisibility(View.VISIBLE);
            mMessageContentText.setVisibility(View.GONE);

            // 加载网页内容
            mContentWeb.loadUrl(message.getUri());
            // 状态回调
            mContentWeb.setWebViewClient(new WebViewClient() {
                // While a page loads, the title bar shows the loading text and the spinner; when
                // it finishes, the title is cleared to empty rather than restored.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "开始加载网页");
                    super.onPageStarted(view, url, favicon);

                    mTitleProgress.setVisibility(View.VISIBLE);
                    mTitleText.setText(getString(R.string.app_loading));
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "网页加载成功");

                    mTitleProgress.setVisibility(View.GONE);
                    mTitleText.setText("");
                }
            });
        }

        // 数据库中更新消息状态，已读
        message.setRead(true);
        App.daoManager.getMessageDao().update(message);

    }
}
