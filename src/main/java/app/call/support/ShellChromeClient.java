package app.call.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.trusted.FallbackWebViewClient;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

import java.util.ArrayList;

// The native chrome for what the page puts up outside itself: a full-screen
// video view, pop-up windows, a filter for the page's console, permission
// requests for the microphone and the camera, and the file picker.
public final class ShellChromeClient extends WebChromeClient {

  public final Shell shell;
  /**
   * The shell is the activity that holds the pop-up WebViews, the full-screen view and every
   * pending callback used below.
   */
  public ShellChromeClient(Shell shell) { this.shell = shell; }

  // A player asks for a poster to show before the first frame. The shell has
  // no picture of its own, and a transparent pixel takes no room.
  @Override
  public Bitmap getDefaultVideoPoster() {
    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage message) {
    // Only the page's errors reach logcat.
    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      Log.w("EliasShell", "page: " + message.message());
    }
    // Returning true marks every message handled, so the WebView doesn't log warnings or info
    // itself.
    return true;
  }

  // A pop-up window gets a WebView of its own with the fallback client.
  @Override
  public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
    // The pop-up's WebView is created with the shell as its context. It isn't added to any layout
    // here.
    WebView popup = new WebView(shell);
    popup.setWebViewClient(new FallbackWebViewClient(2, this));
    ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
    // The new window exists only once the message goes back with the WebView set. Returning true
    // tells WebView that a window was made.
    resultMsg.sendToTarget();
    return true;
  }

  // A web video hands over a view to put up full-screen. A second one
  // arriving while there's one up is turned away.
  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // The refused view is reported hidden at once, so its player leaves full-screen mode instead
    // of waiting.
    if (shell.customView != null) { callback.onCustomViewHidden(); return; }
    shell.customView = view;
    shell.customViewCallback = callback;
    // Opaque black fills the space the video doesn't cover.
    view.setBackgroundColor(0xFF000000);
    // MATCH_PARENT both ways, so the view covers the whole root layout.
    shell.rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    shell.setSystemBarsVisible(false);
  }

  // The full-screen view goes away and the system bars come back.
  @Override
  public void onHideCustomView() {
    View customView = shell.customView;
    if (customView == null) return;
    shell.rootLayout.removeView(customView);
    shell.customView = null;
    // The callback is cleared before it runs, so a nested hide from inside it finds nothing left
    // to undo.
    CustomViewCallback cb = shell.customViewCallback;
    shell.customViewCallback = null;
    shell.setSystemBarsVisible(true);
    if (cb != null) cb.onCustomViewHidden();
  }

  // The microphone and the camera are resolved the same way: grant what's
  // already allowed, and ask for whatever is missing first. Only for our own
  // host, though: any other origin is denied.
  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // The host must match exactly: subdomains are denied, and so is an origin with no host.
    if (!shell.getString(R.string.hostName).equals(request.getOrigin().getHost())) { request.deny(); return; }
    ArrayList<String> resources = new ArrayList<String>();
    ArrayList<String> runtime = new ArrayList<String>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
        resources.add(resource);
        // resources collects everything to grant, and runtime only the OS permissions still
        // missing.
        if (shell.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) runtime.add(Manifest.permission.RECORD_AUDIO);
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        resources.add(resource);
        if (shell.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) runtime.add(Manifest.permission.CAMERA);
      }
    }
    if (resources.isEmpty()) {
      // Nothing we know how to grant.
      request.deny();
      return;
    }
    if (runtime.isEmpty()) {
      // Every known resource is already allowed, so no prompt is shown.
      request.grant(resources.toArray(new String[0]));
      return;
    }
    // An earlier request still waiting for an answer is denied.
    if (shell.pendingPermission != null) shell.pendingPermission.deny();
    shell.pendingPermission = request;
    shell.requestPermissions(runtime.toArray(new String[0]), 8);
  }

  // The file chooser: a second one coming while one is open gets the first
  // answered with null.
  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
    // Null tells the page that its earlier pick was cancelled.
    if (shell.filePathCallback != null) shell.filePathCallback.onReceiveValue(null);
    shell.filePathCallback = callback;
    // A capture URI left over from an earlier pick doesn't carry into this one.
    shell.cameraUri = null;
    // For an image capture, the camera permission is asked for once; the
    // chooser opens when the answer comes.
    if (Shell.acceptsImages(params) && params.isCaptureEnabled()
        && shell.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        && !shell.getSharedPreferences("shell", Context.MODE_PRIVATE).getBoolean("camera_asked", false)) {
      // The flag is set before asking, so the prompt appears at most once even when it is denied.
      shell.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putBoolean("camera_asked", true).apply();
      shell.fileChooserParams = params;
      shell.requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
      // True keeps the callback; the chooser is launched later from the permission result.
      return true;
    }
    return shell.launchFileChooser(params);
  }
}
