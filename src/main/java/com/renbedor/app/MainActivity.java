/*
 * Shows one website in a full-screen WebView and moves its radio audio out of the page into
 * RadioPlaybackService. After every page load, injected script wraps the page's play and stop
 * functions. The wrappers call the RadioBridge object exposed to JavaScript, which sends PLAY and
 * STOP intents to the service. Links to other hosts open in outside apps, and the back key walks
 * the web history. A MediaController connects to the same service asynchronously and is released
 * in onDestroy.
 */
package com.renbedor.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

public class MainActivity extends Activity {
    /**
     * Serves both as the first URL loaded and as the reference prefix that decides which links
     * stay inside the WebView.
     */
    private static final String SITE = "https://radio-web.example/";

    private WebView webView;
    /**
     * Kept so onDestroy can release the connection whether or not it ever completed.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Stays null until the future completes, and stays null for good if get throws.
     */
    private MediaController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF10131B);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page's own audio start from script; the injected wrapper then reads its source
        // and pauses it.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);

        // The script calls RadioBalkanNative.play and RadioBalkanNative.stop, so this name must
        // match. Only methods marked @JavascriptInterface are reachable from the page.
        webView.addJavascriptInterface(new RadioBridge(), "RadioBalkanNative");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script runs on every finished load. The __rbNativePatchInstalled flag makes
                // a second run on the same document do nothing, while a new document starts
                // without the flag and is patched again. patch retries every 400 ms, so page
                // functions defined later still get wrapped, and the __rbPlayWrapped and
                // __rbStopWrapped flags stop a function from being wrapped twice.
                super.onPageFinished(view, url);
                // Wraps the page's play/stop functions so audio is handed to the native service
                // and listener heartbeats are sent while a station plays.
                String js =
                        "(function(){\n" +
                        "  if(window.__rbNativePatchInstalled) return;\n" +
                        "  window.__rbNativePatchInstalled=true;\n" +
                        "  window.__rbNativePlaying=false;\n" +
                        "  window.__rbNativeStationId='';\n" +
                        "  var heartbeatTimer=null;\n" +
                        "  var SUPABASE_URL='https://radio-backend.example';\n" +
                        "  var SUPABASE_KEY='YOUR_SUPABASE_PUBLISHABLE_KEY';\n" +
                        "  function paint(on,id){\n" +
                        "    try{\n" +
                        "      window.__rbNativePlaying=!!on;\n" +
                        "      window.__rbNativeStationId=on?String(id||''):'';\n" +
                        "      document.querySelectorAll('[data-station-card]').forEach(function(card){\n" +
                        "        var active=!!on && card.getAttribute('data-station-card')===String(id||'');\n" +
                        "        card.classList.toggle('is-playing',active);\n" +
                        "        var button=card.querySelector('[data-play]');\n" +
                        "        if(button){\n" +
                        "          button.classList.toggle('is-playing',active);\n" +
                        "          button.title=active?'Zaustavi':'Slušaj';\n" +
                        "          var symbol=button.querySelector('.play-symbol');\n" +
                        "          if(symbol) symbol.textContent=active?'Ⅱ':'▶';\n" +
                        "        }\n" +
                        "        var count=card.querySelector('.listener-count');\n" +
                        "        if(count && active){\n" +
                        "          count.hidden=false;\n" +
                        "          var number=count.querySelector('.listener-number');\n" +
                        "          if(number && Number(number.textContent)<1) number.textContent='1';\n" +
                        "        }\n" +
                        "      });\n" +
                        "      var player=document.getElementById('playerbar');\n" +
                        "      if(player) player.classList.toggle('playing',!!on);\n" +
                        "      var state=document.getElementById('nowstate');\n" +
                        "      if(state) state.textContent=on?'Svira uživo':'Zaustavljeno';\n" +
                        "      var total=document.getElementById('total-listener-number');\n" +
                        "      if(total && on && Number(total.textContent)<1) total.textContent='1';\n" +
                        "    }catch(e){}\n" +
                        "  }\n" +
                        "  function sendHeartbeat(){\n" +
                        "    if(!window.__rbNativePlaying || !window.__rbNativeStationId) return;\n" +
                        "    try{\n" +
                        "      var session=localStorage.getItem('renbeDorListenerSession');\n" +
                        "      if(!session){session=(window.crypto&&crypto.randomUUID)?crypto.randomUUID():('s'+Date.now().toString(36)+Math.random().toString(36).slice(2));localStorage.setItem('renbeDorListenerSession',session);}\n" +
                        "      fetch(SUPABASE_URL+'/rest/v1/radio_listeners?on_conflict=station_id,session_id',{\n" +
                        "        method:'POST',headers:{'Content-Type':'application/json','apikey':SUPABASE_KEY,'Authorization':'Bearer '+SUPABASE_KEY,'Prefer':'resolution=merge-duplicates,return=minimal'},\n" +
                        "        body:JSON.stringify({station_id:String(window.__rbNativeStationId),session_id:session,last_seen:new Date().toISOString()}),cache:'no-store'\n" +
                        "      }).catch(function(){});\n" +
                        "    }catch(e){}\n" +
                        "  }\n" +
                        "  function startHeartbeat(){if(heartbeatTimer)clearInterval(heartbeatTimer);sendHeartbeat();heartbeatTimer=setInterval(sendHeartbeat,30000);}\n" +
                        "  function stopHeartbeat(){if(heartbeatTimer){clearInterval(heartbeatTimer);heartbeatTimer=null;}}\n" +
                        "  function patch(){\n" +
                        "    if(typeof window.playStation==='function'&&!window.__rbPlayWrapped){\n" +
                        "      var originalPlay=window.playStation;\n" +
                        "      window.playStation=async function(id){\n" +
                        "        var wanted=String(id||'');\n" +
                        "        if(window.__rbNativePlaying && window.__rbNativeStationId===wanted){\n" +
                        "          if(typeof window.stopPlayback==='function') window.stopPlayback();\n" +
                        "          else {try{RadioBalkanNative.stop();}catch(e){} paint(false,'');stopHeartbeat();}\n" +
                        "          return;\n" +
                        "        }\n" +
                        "        if(window.__rbNativePlaying){try{RadioBalkanNative.stop();}catch(e){}paint(false,'');stopHeartbeat();}\n" +
                        "        var result=await originalPlay.apply(this,arguments);\n" +
                        "        setTimeout(function(){\n" +
                        "          try{\n" +
                        "            var audio=document.querySelector('audio');\n" +
                        "            var name=document.getElementById('nowname');\n" +
                        "            if(audio && audio.currentSrc){\n" +
                        "              RadioBalkanNative.play(audio.currentSrc,(name&&name.textContent)||'RadioBalkan24');\n" +
                        "              audio.pause();\n" +
                        "              paint(true,wanted);\n" +
                        "              startHeartbeat();\n" +
                        "              if(typeof window.refreshListenerCounts==='function'){\n" +
                        "                Promise.resolve(window.refreshListenerCounts()).then(function(){paint(true,wanted);}).catch(function(){});\n" +
                        "              }\n" +
                        "            }\n" +
                        "          }catch(e){}\n" +
                        "        },700);\n" +
                        "        return result;\n" +
                        "      };\n" +
                        "      window.__rbPlayWrapped=true;\n" +
                        "    }\n" +
                        "    if(typeof window.stopPlayback==='function'&&!window.__rbStopWrapped){\n" +
                        "      var originalStop=window.stopPlayback;\n" +
                        "      window.stopPlayback=function(){\n" +
                        "        stopHeartbeat();\n" +
                        "        try{RadioBalkanNative.stop();}catch(e){}\n" +
                        "        paint(false,'');\n" +
                        "        return originalStop.apply(this,arguments);\n" +
                        "      };\n" +
                        "      window.__rbStopWrapped=true;\n" +
                        "    }\n" +
                        "  }\n" +
                        "  patch();\n" +
                        "  setInterval(patch,400);\n" +
                        "})();\n";
                // Play wrapper example: tapping station A while A plays only stops playback.
                // Tapping B while A plays first stops the native audio, then runs the page's own
                // play and waits 700 ms. It then passes audio.currentSrc and the now-playing name
                // to the bridge, pauses the page audio and starts a heartbeat every 30000 ms. Each
                // heartbeat upserts on station_id and session_id, using a session id kept in
                // localStorage.
                view.evaluateJavascript(js, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http and https links are examined; any other scheme returns false and the
                // WebView handles it.
                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    Uri u = Uri.parse(url);
                    if (SITE.startsWith(u.getScheme() + "://" + u.getHost() + "/")) return false;
                    // Returning true cancels the WebView load after the link has been handed to
                    // another app.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                    return true;
                }
                return false;
            }
        });

        setContentView(webView);

        // The token names the service by class, so the controller connects to the same service
        // that the bridge intents start.
        SessionToken token = new SessionToken(this, new ComponentName(this, RadioPlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // The listener runs on the main executor, so controller is always assigned on the UI
        // thread; a failed connection is swallowed.
        controllerFuture.addListener(() -> {
            try { controller = controllerFuture.get(); } catch (Exception ignored) {}
        }, ContextCompat.getMainExecutor(this));

        // Loaded last, so the client that injects the script is already installed when the first
        // onPageFinished fires.
        webView.loadUrl(SITE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; on the first page it falls through to the
        // default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // releaseFuture covers both a pending and a finished connection.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * JavaScript calls these methods on a WebView background thread, which is why each one posts
     * its work to the UI thread.
     */
    private class RadioBridge {
        @JavascriptInterface
        public void play(final String url, final String title) {
            // Null or non-http(s) stream URLs are dropped silently, so the page gets no error
            // back.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
            runOnUiThread(() -> {
                Intent i = new Intent(MainActivity.this, RadioPlaybackService.class);
                i.setAction("com.renbedor.app.PLAY");
                i.putExtra("stream_url", url);
                // A null or whitespace-only title is replaced by a fixed label, so the service
                // always receives a non-empty title.
                i.putExtra("station_title", title == null || title.trim().isEmpty() ? "Radio uživo" : title);
                // Once started this way, the platform requires the service to call startForeground
                // promptly.
                ContextCompat.startForegroundService(MainActivity.this, i);
            });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> {
                Intent i = new Intent(MainActivity.this, RadioPlaybackService.class);
                i.setAction("com.renbedor.app.STOP");
                // Stopping needs no foreground start; the service only receives the STOP action
                // and no extras.
                startService(i);
            });
        }
    }
}
