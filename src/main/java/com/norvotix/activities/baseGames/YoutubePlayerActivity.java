/*
 * Plays a linked video by filling an HTML asset template with the video id and loading it into a
 * WebView with JavaScript on. onCreate reads the intent extras, sets the title and close button,
 * and calls loadVideo, which reads the template through readHtmlTemplate. If at least 20 seconds
 * pass between onCreate and onDestroy, the subcategory is marked watched and NavigationEvent 105
 * is posted 200 ms later.
 */
package com.norvotix.activities.baseGames;

import achievements.AlphaTouchListener;
import achievements.CategoryRepository;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import resources.R;

import com.norvotix.activities.Application;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import events2.NavigationEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;

public class YoutubePlayerActivity extends Activity {

    /**
     * Template read from assets; loadVideo replaces its "##video_id##" placeholder.
     */
    public final  String assetFileName = "youtube_content.html";

    public int categoryId;
    public int subcategoryId;

    /**
     * Clock value at onCreate, compared in onDestroy to decide whether the video counts as
     * watched.
     */
    public long startTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace t = PerformanceTracer.startTrace("MainActivity");
        super.onCreate(savedInstanceState);
        startTime = AppUtils.getTrueTimeMillis();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        setContentView(R.layout.activity_youtube_player);

        AppUtils.applyActivityBarColors(YoutubePlayerActivity.this, R.color.white, R.color.white);

        // Extras are read without a null check, so the launching intent must carry categoryID,
        // subcategoryID, subcategory and url.
        categoryId= getIntent().getExtras().getInt("categoryID");
        subcategoryId= getIntent().getExtras().getInt("subcategoryID");
        String title = getIntent().getExtras().getString("subcategory");

        TextViewCustom popupTitle = findViewById(R.id.tc_popup_category_title);
        popupTitle.setText(title);

        View closeBtn = findViewById(R.id.iv_popup_close);
        new AlphaTouchListener(closeBtn, true).setTouchListener(view -> onCloseClicked(view));


        loadVideo();
        t.stop();
    }

    /**
     * Returns false after finishing the activity.
     */
    public final boolean onCloseClicked(View view)
    {
        finish();
        return false;
    }

    public final void loadVideo(){
        String url = getIntent().getExtras().getString("url");
        String videoId = url.replace("https://youtu.be/","");
        String html = readHtmlTemplate().replace("##video_id##", videoId);
        WebView view = findViewById(R.id.wv_youtube_player);
        if (view != null)
        {
            view.getSettings().setJavaScriptEnabled(true);
            view.loadData(html, "text/html; charset=utf-8", null);
        }
    }

    /**
     * Returns "" when assets are unavailable or any step throws; otherwise the file's lines joined
     * with "\n".
     */
    public final String readHtmlTemplate() {
        String htmlTemplate = "";
        try {
            AssetManager assets = getAssets();
            if (assets == null) {
                return "";
            }

            InputStream stream = assets.open(assetFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            htmlTemplate = reader.lines().collect(Collectors.joining("\n"));

            try {
                stream.close();
            } catch (Exception ignored) {
            }
        } catch (Exception ignore) {
        }

        return htmlTemplate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        long spentTime = AppUtils.getTrueTimeMillis() - startTime;
        // 20 000 ms is the threshold: 19 s marks nothing, 20 s marks the subcategory watched.
        if(spentTime >= (20 * 1000)) {
            new CategoryRepository().setWatched(YoutubePlayerActivity.this, categoryId, subcategoryId, true);

            // The event is posted 200 ms after destruction rather than at once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new NavigationEvent(105));
                }
            }, 200);
        }
    }

    @Override
    public void onResume() {
        // Registers this class with the Application before the base resume runs.
        Application app = ((Application) getApplication());
        if (app != null)
        {
            app.setLaunchActivity(getClass());
        }

        super.onResume();
    }
}
