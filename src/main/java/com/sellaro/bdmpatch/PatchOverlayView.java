/*
 * Runs the patcher's floating user interface for the hosting activity. The constructor adds a
 * small minimize window, and showDrawerOverlay inflates the drawer panel, whose menu, logo and
 * install image handle region switching, patch download, backup, restore and install.
 * refreshStatus checks root, game and patch presence, then starts background fetches whose
 * listeners fill the shared fields remoteVersion, maintenance, lastModified and lastUpdateText and
 * attach the install and restore handlers. An install runs in this order: download, ZipExtractor
 * on a plain thread, then UpdateHandler on the UI thread, which picks checkOutdatedPatch,
 * replaceAndInstall or installPatch. Dialogs, web pages and the panel each live in their own
 * window, and each one is checked with isShown before it is removed.
 */
package com.sellaro.bdmpatch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sellaro.bdmpatch.PatchManager.CustomizationBackupTask;
import com.sellaro.bdmpatch.PatchManager.CustomizationRestoreTask;
import com.sellaro.bdmpatch.PatchManager.PatchBackupTask;
import com.sellaro.bdmpatch.PatchManager.PatchDeleteTask;
import com.sellaro.bdmpatch.PatchManager.PatchInstallTask;
import com.sellaro.bdmpatch.PatchManager.PatchRestoreTask;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.io.StreamUtils;
import com.menu.DisplayScaler;
import com.menu.DrawerMenuItem;
import com.menu.ExpandableMenuAdapter;
import com.menu.XmlParser;

/**
 * View for the drawer overlay menu.
 */
@SuppressLint("ViewConstructor")
public class PatchOverlayView extends View {

  /**
   * Request code shared by every startActivityForResult call in this view: the email chooser,
   * store links and the video intent.
   */
  private final int requestCode = 3001;
  /**
   * NewVersion attribute from the remote version XML. It stays empty until that fetch succeeds,
   * and installPatch stores it only when it is non-empty.
   */
  private String remoteVersion = "";
  /**
   * Display-scaled context from DisplayScaler, used for inflation, strings, preferences and system
   * services. The activity field is kept separately for starting activities and for billing.
   */
  private Context context;
  private PatchManager patchManager;
  private FullscreenActivity activity;
  private SharedPreferences prefs;
  /**
   * Params of the minimize window. createLayoutParams reuses its y offset so that dialogs and web
   * windows line up vertically with the button.
   */
  private WindowManager.LayoutParams overlayParams;
  private WindowManager windowManager;

  /**
   * Measured once in the constructor and never refreshed, because onConfigurationChanged only
   * calls super.
   */
  private int screenWidth;
  /**
   * Half the display height, used as the height of every panel; for example, a 2000 px tall
   * display gives 1000.
   */
  private int panelHeight;
  private LayoutInflater inflater;
  /**
   * Root window added in the constructor. It holds the minimize view and, while the panel is open,
   * the drawer panel too.
   */
  private FrameLayout overlayContainer;
  private DrawerLayout drawerLayout;
  /**
   * The drawer panel. It is null until showDrawerOverlay first runs and is inflated fresh each
   * time the panel is reopened, so the view fields below always point at the latest panel.
   */
  private View overlayView;

  /**
   * Separate window for web pages. showWebPage replaces it on each call, so only the most recent
   * web window can be removed through this field.
   */
  private FrameLayout webLayer;
  /**
   * Window for modal dialogs. Every dialog assigns a new FrameLayout here, so the dismiss and
   * close paths only reach the latest dialog.
   */
  private FrameLayout dialogLayer;

  /**
   * Group items and their children for the drawer adapter, rebuilt by buildMenu on every drawer
   * open. The group and child order must match the position table in onChildClick.
   */
  private List<DrawerMenuItem> menuItems;
  private HashMap<DrawerMenuItem, List<DrawerMenuItem>> menuChildren;

  private ProgressBar progressBar;
  private TextView statusText;
  private ImageView logoImage;
  private ImageView clientImage;
  private ImageView installImage;
  private Switch backupSwitch;
  private LinearLayout restoreLayout;
  private Snackbar snackbar;

  /**
   * Directory that the latest zip was extracted into. installPatch deletes it once the install
   * finishes.
   */
  private String extractPath;
  /**
   * Created on the UI thread in unzipPatch before the extractor thread starts, so its messages are
   * handled on the UI thread.
   */
  private UpdateHandler updateHandler;
  /**
   * Server timestamp of the current patch, set by the last-modified fetch. While it is null,
   * installPatch does not save a timestamp.
   */
  private Long lastModified = null;
  /**
   * Set by downloadPatch. It is true for zips fetched by the internal downloader from a non-https
   * web link, and then installPatch does not record lastModified.
   */
  private boolean skipTimestamp;
  /**
   * Probed once in initOverlayState. refreshStatus reads the cached value and does not probe
   * again.
   */
  private boolean rootAvailable;
  /**
   * Also probed once. A game installed later is only noticed after the view is recreated.
   */
  private boolean gameInstalled;
  /**
   * Formatted patch date shown in status messages. It stays "0" until the last-modified fetch
   * succeeds.
   */
  private String lastUpdateText = "0";
  /**
   * Set by the maintenance fetch and read when status messages are built, so it only changes a
   * message if that fetch finished first.
   */
  private boolean maintenance;

  /**
   * Order matters here. The display scaler runs first so every later inflation and metric read
   * uses the scaled context. The container window is added before the minimize layout is inflated
   * into it. initOverlayState runs last because it may show the drawer, which needs inflater and
   * windowManager.
   */
  public PatchOverlayView(FullscreenActivity activity) {
    super(activity);
    this.activity = activity;
    DisplayScaler.setForcedOrientation(Configuration.ORIENTATION_PORTRAIT);
    Context scaledContext = DisplayScaler.scaleDisplay(activity);
    this.context = scaledContext;
    this.patchManager = new PatchManager(scaledContext);
    // The billing client is built from the activity, not the scaled context, and given to
    // PatchManager. The donate items read it back through getBillingClient.
    this.patchManager.setBillingClient(BillingClient.newBuilder(activity).build());
    this.overlayContainer = new FrameLayout(scaledContext);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(scaledContext);
    this.windowManager = (WindowManager) scaledContext.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    this.screenWidth = metrics.widthPixels;
    this.panelHeight = metrics.heightPixels / 2;
    // With enableFloating off, the window is an ordinary application window. Otherwise it is an
    // overlay, using TYPE_APPLICATION_OVERLAY from Android O onward and the system-alert type
    // before that. FLAG_NOT_FOCUSABLE leaves key input to the window behind.
    this.overlayParams =
      new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        !prefs.getBoolean("enableFloating", true) ? WindowManager.LayoutParams.TYPE_APPLICATION :
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
          WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    this.overlayParams.gravity = Gravity.START;
    this.overlayParams.x = 0;
    // Only horizontal gravity is set, so the window sits vertically centred and y moves it up by a
    // quarter of panelHeight; for example, 1000 gives y = -250.
    this.overlayParams.y = -(this.panelHeight / 4);
    windowManager.addView(overlayContainer, overlayParams);
    /*
     * Clicking the minimize view opens the drawer unless a dialog is shown;
     * holding it closes the overlay.
     */
    this.inflater = LayoutInflater.from(scaledContext);
    // Inflating with overlayContainer as root attaches the layout and returns the container
    // itself, so the click listeners below are set on the whole container.
    View minimize = inflater.inflate(R.layout.activity_minimize, overlayContainer);
    minimize.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Ignored while a dialog window is shown, so the panel cannot open behind a dialog that is
        // waiting for an answer.
        if (dialogLayer == null || !dialogLayer.isShown()) {
          showDrawerOverlay();
        }
      }
    });
    minimize.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Holding the button closes every window and finishes the activity.
        closeAndFinish();
        return true;
      }
    });
    initOverlayState();
  }

  private void initOverlayState() {
    // hasRootAccess may call showStatus, which returns early at this point because statusText is
    // still null.
    this.rootAvailable = hasRootAccess();
    this.gameInstalled = patchManager.detectInstalledGames();
    // Taiwan becomes the region when the user last chose it (swapDefault) or when the Korean
    // client is missing, but only if the Taiwan client is installed. Otherwise PatchManager keeps
    // its own default.
    if (prefs.getBoolean("swapDefault", false) || !patchManager.isKoreanInstalled()) {
      if (patchManager.isTaiwanInstalled()) {
        patchManager.setRegion(PatchManager.Region.TAIWAN);
      }
    }
    // An action such as bdmpatch.update.X selects the region named by the text after the last dot
    // (X in that example). It runs after the preference check, so it overrides it.
    Intent sentIntent = activity.getIntent();
    if (sentIntent != null) {
      String appAction = sentIntent.getAction();
      if (appAction != null && appAction.startsWith("bdmpatch.update.")) {
        int index = appAction.lastIndexOf(".");
        String regionName = appAction.substring(index + 1);
        patchManager.setRegionByName(regionName);
      }
    }
    // Until the disclaimer is accepted, the drawer is never shown. Accepting requires both
    // switches to be on; pressing accept with either switch off does nothing.
    if (!prefs.getBoolean("registered", false)) {
      dialogLayer = new FrameLayout(context);
      LayoutInflater inflater = LayoutInflater.from(context);
      View dialog = inflater.inflate(R.layout.dialog_disclaimer, null, false);
      final Switch policySwitch = dialog.findViewById(R.id.policy_switch);
      final Switch termsSwitch = dialog.findViewById(R.id.terms_switch);
      dialog.findViewById(R.id.button_accept).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (policySwitch.isChecked() && termsSwitch.isChecked()) {
            // The flag is saved first, so later launches go straight to showDrawerOverlay in the
            // else branch.
            prefs.edit().putBoolean("registered", true).apply();
            showDrawerOverlay();
            if (dialogLayer != null && dialogLayer.isShown()) {
              windowManager.removeView(dialogLayer);
            }
          }
        }
      });
      dialog.findViewById(R.id.button_reject).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // Rejecting the disclaimer closes all windows and finishes the activity.
          closeAndFinish();
        }
      });
      dialogLayer.addView(dialog);
      // true gives the dialog half the screen width; see createLayoutParams.
      windowManager.addView(dialogLayer, createLayoutParams(true));
    } else {
      showDrawerOverlay();
    }
  }

  /**
   * Displays the drawer menu layout from drawer_overlay.xml
   */
  @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
  public void showDrawerOverlay() {
    // Guard against re-entry: the minimize click and the disclaimer both call this, and a visible
    // panel is kept rather than inflated a second time.
    if (overlayView != null && overlayView.isShown()) {
      return;
    }
    overlayView = inflater.inflate(R.layout.drawer_overlay, null);
    try {
      // Alpha saved by the alpha dialog. If the key was stored with another type, getFloat throws,
      // and the panel stays fully opaque.
      overlayView.setAlpha(prefs.getFloat("overlayAlpha", 1f));
    } catch (Exception ignored) {
    }
    drawerLayout = overlayView.findViewById(R.id.drawer_layout);
    NavigationView navigationView = overlayView.findViewById(R.id.nav_view);
    // A null tint keeps the menu icons in their own colours.
    navigationView.setItemIconTintList(null);
    final ExpandableListView listView = overlayView.findViewById(R.id.navigation_menu);
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View view, float v) {
      }
      @Override
      public void onDrawerStateChanged(int i) {
      }
      @Override
      public void onDrawerClosed(View view) {
      }
      @Override
      public void onDrawerOpened(View view) {
        // recreate adapter to refresh title after actions triggered
        buildMenu();
        // A new adapter on each open picks up titles that buildMenu derives from current state,
        // such as the boss alert and website toggles.
        ExpandableMenuAdapter menuAdapter = new ExpandableMenuAdapter(context, menuItems, menuChildren);
        listView.setAdapter(menuAdapter);
      }
    });
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View view,
      int groupPosition, int childPosition, long id) {
        // Positions map to actions by fixed index, mirroring the order in which buildMenu adds
        // groups and children. For example, group 1, child 2 is import. Any unmatched position
        // leaves 0, which falls through to default and returns false.
        int selected = 0;
        if (groupPosition == 0) {
          if (childPosition == 0) {
            selected = R.id.locale_korea;
          } else if (childPosition == 1) {
            selected = R.id.locale_taiwan;
          }
        } else if (groupPosition == 1) {
          if (childPosition == 0) {
            selected = R.id.boss_spawns;
          } else if (childPosition == 1) {
            selected = R.id.export_custom;
          } else if (childPosition == 2) {
            selected = R.id.import_custom;
          } else if (childPosition == 3) {
            selected = R.id.abyss_logs;
          }
        } else if (groupPosition == 2) {
          if (childPosition == 0) {
            selected =  R.id.donate_dollar;
          } else if (childPosition == 1) {
            selected =  R.id.donate_fiver;
          }
        } else if (groupPosition == 3) {
          if (childPosition == 0) {
            selected = R.id.float_alpha;
          } else if (childPosition == 1) {
            selected = R.id.float_window;
          }
        } else if (groupPosition == 4) {
          if (childPosition == 0) {
            selected = R.id.patch_website;
          } else if (childPosition == 1) {
            selected =  R.id.reload_client;
          }
        }
        // Close the drawer before running the selected action
        drawerLayout.closeDrawers();
        switch (selected) {
          case R.id.locale_korea:
            // An installed client switches the region and is remembered through swapDefault. A
            // missing client opens its store page instead, and any failure to start that intent is
            // ignored.
            if (patchManager.isKoreanInstalled()) {
              // The busy image is shown first. refreshStatus enables install again only when the
              // root, game and patch checks all pass.
              setInstallEnabled(false);
              patchManager.setRegion(PatchManager.Region.KOREAN);
              refreshStatus();
              prefs.edit().putBoolean("swapDefault", false).apply();
            } else {
              try {
                Intent marketIntent =
                  new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=com.pearlabyss.blackdesertm"));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(marketIntent);
              } catch (Exception ignored) {
              }
            }
            return true;
          case R.id.locale_taiwan:
            if (patchManager.isTaiwanInstalled()) {
              setInstallEnabled(false);
              patchManager.setRegion(PatchManager.Region.TAIWAN);
              refreshStatus();
              prefs.edit().putBoolean("swapDefault", true).apply();
            } else {
              try {
                Intent marketIntent =
                  new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=com.pearlabyss.blackdesertm.tw2"));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(marketIntent);
              } catch (Exception ignored) {
              }
            }
            return true;
          case R.id.patch_website:
            // close if already opened
            if (webLayer != null && webLayer.isShown()) {
              // buildMenu gives this item its close title in the same state, so the label matches
              // the action taken.
              windowManager.removeView(webLayer);
              return true;
            } else {
              showWebPage("https://patcher.example/bdm/", false);
            }
            return true;
          case R.id.reload_client:
            // The client is stopped and then launched, in that order, which restarts it.
            patchManager.forceStopGame();
            patchManager.launchGame();
            return true;
          case R.id.export_custom:
            // Customization export and import run as background tasks that are given the activity.
            new CustomizationBackupTask(activity, patchManager).execute();
            return true;
          case R.id.import_custom:
            new CustomizationRestoreTask(activity, patchManager).execute();
            return true;
          case R.id.boss_spawns:
            // The notify channel name doubles as the preference key for the on/off flag. Flipping
            // the flag also cancels or schedules all alarms, so the flag and the alarms stay in
            // step.
            if (prefs.getBoolean(patchManager.getWorldBossNotifyChannel(), false)) {
              prefs.edit().putBoolean(patchManager.getWorldBossNotifyChannel(), false).apply();
              patchManager.cancelAllWorldBossAlarms();
            } else {
              prefs.edit().putBoolean(patchManager.getWorldBossNotifyChannel(), true).apply();
              patchManager.scheduleAllWorldBossAlarms();
            }
            return true;
          case R.id.abyss_logs:
            // Reads the dumped log on the UI thread and shows it in a full-width dialog.
            showLogDialog();
            return true;
          case R.id.donate_dollar:
            // Starts an in-app purchase for the fixed product id through the client attached in
            // the constructor.
            patchManager.getBillingClient().launchBillingFlow(activity,
              BillingFlowParams.newBuilder().setSku("donate_dollar").setType("inapp").build());
            return true;
          case R.id.donate_fiver:
            patchManager.getBillingClient().launchBillingFlow(activity,
              BillingFlowParams.newBuilder().setSku("donate_fiver").setType("inapp").build());
            return true;
          case R.id.float_alpha:
            showAlphaDialog();
            return true;
          case R.id.float_window:
            // With floating off, every window created after the restart uses TYPE_APPLICATION. The
            // intent is built from the unscaled context before closeAndFinish ends this activity.
            prefs.edit().putBoolean("enableFloating", false).apply();
            Intent floatIntent = new Intent(
                DisplayScaler.originalContext(context), FullscreenActivity.class);
            closeAndFinish();
            context.startActivity(floatIntent);
            return true;
          default:
            return false;
        }
      }
    });
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View view,
      int groupPosition, long id) {
        // Group 5 is the close item. It has no children, so clicking it exits instead of
        // expanding.
        if (groupPosition == 5) {
          drawerLayout.closeDrawers();
          closeAndFinish();
          return true;
        }
        // Returning false lets the list expand or collapse other groups normally.
        return false;
      }
    });
    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      @Override
      public void onGroupExpand(int groupPosition) {
        // The arrow icon is set on the adapter's group object, so it lasts until buildMenu
        // replaces the items on the next open.
        DrawerMenuItem item =
        (DrawerMenuItem) listView.getExpandableListAdapter().getGroup(groupPosition);
        item.setIcon(R.mipmap.arrow_down);
        int count = listView.getExpandableListAdapter().getGroupCount();
        // Collapse all expanded groups except the current one
        for (int i = 0; i < count; i++) {
          if (i != groupPosition) {
            listView.collapseGroup(i);
          }
        }
      }
    });
    listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
      @Override
      public void onGroupCollapse(int groupPosition) {
        DrawerMenuItem item =
        (DrawerMenuItem) listView.getExpandableListAdapter().getGroup(groupPosition);
        item.setIcon(R.mipmap.arrow_right);
      }
    });
    logoImage = overlayView.findViewById(R.id.app_logo);
    clientImage = overlayView.findViewById(R.id.client_image);
    progressBar = overlayView.findViewById(R.id.status_progress);
    statusText = overlayView.findViewById(R.id.status_message);
    installImage = overlayView.findViewById(R.id.install_image);
    backupSwitch = overlayView.findViewById(R.id.backup_switch);
    restoreLayout = overlayView.findViewById(R.id.restore_layout);
    // Tapping the star opens the drawer. Holding it hides the web window and the panel without
    // finishing the activity, and the minimize button can bring them back.
    final View starImage = overlayView.findViewById(R.id.ender_image);
    starImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        drawerLayout.openDrawer(Gravity.START, true);
      }
    });
    starImage.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (webLayer != null && webLayer.isShown()) {
          windowManager.removeView(webLayer);
        }
        if (overlayView != null && overlayView.isShown()) {
          overlayContainer.removeView(overlayView);
        }
        return true;
      }
    });
    // The panel takes half the screen width and panelHeight; for example, a 1080 x 2000 px display
    // gives 540 x 1000.
    LinearLayout.LayoutParams drawerParams =
      new LinearLayout.LayoutParams(screenWidth/2, panelHeight);
    overlayContainer.addView(overlayView, drawerParams);
    clientImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the client badge restarts its delayed fade-out.
        fadeOutView(view);
      }
    });
    logoImage.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Holding the logo flips between the two regions and saves the choice as swapDefault, so
        // the next launch starts in that region when its client is installed.
        setInstallEnabled(false);
        // swap patcher between regions
        if (patchManager.getRegion() == PatchManager.Region.KOREAN) {
          patchManager.setRegion(PatchManager.Region.TAIWAN);
          refreshStatus();
          prefs.edit().putBoolean("swapDefault", true).apply();
        } else {
          patchManager.setRegion(PatchManager.Region.KOREAN);
          refreshStatus();
          prefs.edit().putBoolean("swapDefault", false).apply();
        }
        return true;
      }
    });
    logoImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        refreshStatus();
      }
    });
    // Runs only after every view field above is bound, because refreshStatus writes to them.
    refreshStatus();
  }

  /**
   * Resets the view to full opacity, then fades it out over one second after a two-second delay.
   * The end listener pins clientImage at alpha 0 so it stays hidden once the animation is cleared;
   * every caller passes clientImage.
   */
  private void fadeOutView(View view) {
    view.setAlpha(1f);
    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
    animation.setDuration(1000);
    animation.setStartOffset(2000);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        clientImage.setAlpha(0f);
      }
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(animation);
  }

  /**
   * Checks run in the order root, game, patch. The first failure shows a red warning, greys out
   * the controls and returns before any network fetch is started.
   */
  private void refreshStatus() {
    // Restores the normal logo, which an earlier detected update may have swapped for the update
    // image.
    logoImage.setImageResource(R.drawable.blackdesertlogo);
    fadeOutView(clientImage);
    if (!rootAvailable) {
      showStatus(context.getString(R.string.welcome_extend,
        context.getString(R.string.root_required)));
      setGrayscale(true);
      return;
    }
    if (!gameInstalled) {
      showStatus(context.getString(R.string.welcome_extend,
        context.getString(R.string.game_required)));
      setGrayscale(true);
      return;
    } else {
      if (patchManager.isPatchMissing()) {
        showStatus(context.getString(R.string.welcome_extend,
          context.getString(R.string.patch_required)));
        setGrayscale(true);
        return;
      } else {
        // All checks passed, so the controls are re-enabled and the badge matches the current
        // region.
        setInstallEnabled(true);
        setGrayscale(false);
        if (patchManager.getRegion() == PatchManager.Region.TAIWAN) {
          clientImage.setImageResource(R.mipmap.client_taiwan);
        }
        if (patchManager.getRegion() == PatchManager.Region.KOREAN) {
          clientImage.setImageResource(R.mipmap.client_korea);
        }
      }
    }
    // Download game maintenance info
    TextFetchTask maintenanceTask = new TextFetchTask();
    maintenanceTask.setListener(new TextFetchTask.TextListener() {
      @Override
      public void onTextReceived(String result) {
        try {
          JSONObject json = new JSONObject(result);
          // Either flag being true counts as maintenance. A missing key or invalid JSON throws,
          // and the previous value is kept.
          maintenance = json.getBoolean("isMaintenance") || json.getBoolean("isGameMaintenance");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    maintenanceTask.execute (patchManager.getMaintenanceUrl());
    // Download patch version info
    TextFetchTask textTask = new TextFetchTask();
    textTask.setListener(new TextFetchTask.TextListener() {
      @Override
      public void onTextReceived(String result) {
        XmlParser xmlParser = new XmlParser();
        try {
          // Expects a root element holding a Pack element whose NewVersion attribute is the patch
          // version. Any missing piece throws, is logged, and remoteVersion keeps its old value.
          Document document = xmlParser.parse(result);
          Element elementRoot = (Element) document.getElementsByTagName("root").item(0);
          Element elementPack = (Element) elementRoot.getElementsByTagName( "Pack").item(0);
          remoteVersion = elementPack.getAttribute("NewVersion");
        } catch (Exception e) {
          e.printStackTrace();
        }
        String localVersion = prefs.getString(
          "patchVersion" + patchManager.getRegionSuffix() , "");
        // A stored version that differs from the remote one turns backup on, so the next install
        // first saves the current client files.
        if (!localVersion.equals(remoteVersion)) {
          backupSwitch.setChecked(true);
        }
      }
    });
    textTask.execute(patchManager.getVersionXmlUrl());
    // The last-modified listener does the main wiring. It shows the patch date, decides whether an
    // update is pending, and only then attaches the install, restore and long-press handlers, so
    // none of them act before this fetch succeeds.
    LastModifiedTask modifiedTask = new LastModifiedTask(patchManager.getRegion());
    modifiedTask.setListener(new LastModifiedTask.ModifiedListener() {
      @Override
      public void onModified(Long result) {
        if (result != null) {
          SimpleDateFormat simpleDate =
            new SimpleDateFormat("MM/dd h:mm a", Locale.getDefault());
          lastUpdateText = simpleDate.format(new Date(result));
          showStatus(context.getString(R.string.default_message, lastUpdateText,
            maintenance ? context.getString(R.string.game_maintenance) :
                          context.getString(R.string.install_ready)));
          lastModified = result;
          // check for patch update via last modified
          long localDate = prefs.getLong(
            "lastModified" + patchManager.getRegionSuffix(),
            System.currentTimeMillis());
          if (localDate < result) {
            showStatus(context.getString(R.string.update_message, lastUpdateText,
              maintenance ? context.getString(R.string.game_maintenance) :
                            context.getString(R.string.install_ready)));
            logoImage.setImageResource(R.drawable.englishupdate);
          }
          // check for patch update via version name
          final String versionName = prefs.getString(
            "versionName" + patchManager.getRegionSuffix(), "");
          // Backup also turns on when the client version saved at the last backup differs from the
          // one installed now, for example after the client has updated.
          if (!versionName.equals(patchManager.getInstalledVersion())) {
            backupSwitch.setChecked(true);
          }
          installImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
              }
              // The region is read at click time, so the URL follows whichever region is selected
              // when install is pressed.
              String downloadUrl =
                patchManager.getPatchUrl(patchManager.getRegion());
              downloadPatch(downloadUrl, false);
              setInstallEnabled(false);
            }
          });
          restoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
              }
              // Restore is given the client version saved at the last backup.
              PatchRestoreTask restoreTask = new PatchRestoreTask(patchManager,
                prefs.getString("versionName" + patchManager.getRegionSuffix(), ""));
              restoreTask.setListener(new PatchRestoreTask.PatchRestoreListener() {
                @Override
                public void onStart() {
                  showStatus(context.getString(R.string.revert_message));
                }
                @Override
                public void onFinish(String result) {
                  showStatus(context.getString(R.string.restore_complete));
                  // The snackbar is kept so the next install or restore click can dismiss it.
                  snackbar = showSnackbar(context.getString(R.string.complete_snackbar), Snackbar.LENGTH_LONG);
                  setInstallEnabled(true);
                }
              });
              restoreTask.execute();
              // Install and restore stay disabled until the restore task reports finish.
              setInstallEnabled(false);
            }
          });
          installImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              setInstallEnabled(false);
              // emailPatchFiles re-enables install itself.
              emailPatchFiles();
              return true;
            }
          });
          installImage.setImageResource(R.drawable.blackspirit_idle);
          // An update check is scheduled only after a successful last-modified fetch.
          patchManager.scheduleUpdateCheck();
        } else {
          // No date could be read, so this refresh attaches no install or restore handlers.
          showStatus(context.getString(R.string.broken_link));
        }
      }
    });
    modifiedTask.execute(patchManager);
  }

  /**
   * true means grey out: saturation 0 removes colour and 1 restores the original. The same filter
   * is applied to the install, restore and logo images.
   */
  private void setGrayscale(boolean enable) {
    // Disables install, backup and restore views and grays out their images
    backupSwitch.setEnabled(!enable);
    // Disabling also swaps the install image to the running drawable, through setInstallEnabled.
    setInstallEnabled(!enable);
    ColorMatrix colorMatrix = new ColorMatrix();
    float saturation = enable ? 0f : 1f;
    colorMatrix.setSaturation(saturation);
    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
    installImage.setColorFilter(colorFilter);
    ((ImageView) overlayView.findViewById(R.id.restore_image)).setColorFilter(colorFilter);
    logoImage.setColorFilter(colorFilter);
  }

  /**
   * Previews the alpha live while dragging and saves it only when the drag ends. For example, a
   * stored 0.75 opens at 75, and releasing at 40 stores 0.4.
   */
  private void showAlphaDialog() {
    dialogLayer = new FrameLayout(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialog = inflater.inflate(R.layout.dialog_alpha, null, false);
    final TextView title = dialog.findViewById(R.id.alpha_title);
    final SeekBar seekBar = dialog.findViewById(R.id.alpha_seekbar);
    float alphaValue = prefs.getFloat("overlayAlpha", 1f);
    // The cast truncates, so a stored 0.999 shows as 99.
    int alphaProgress = (int) (alphaValue * 100f);
    seekBar.setProgress(alphaProgress);
    title.setText(context.getString(R.string.set_alpha_title, alphaProgress));
    seekBar.setIndeterminate(false);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        title.setText(context.getString(R.string.set_alpha_title, progress));
        try {
          // Float division keeps fractional alpha; integer division would only ever give 0 or 1.
          overlayView.setAlpha((float) progress / 100);
        } catch (Exception ignored) {
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        prefs.edit().putFloat("overlayAlpha", seekBar.getProgress() / 100f).apply();
      }
    });
    dialog.findViewById(R.id.button_dismiss).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (dialogLayer != null && dialogLayer.isShown()) {
          windowManager.removeView(dialogLayer);
        }
      }
    });
    dialogLayer.addView(dialog);
    // Like every dialog, this replaces dialogLayer, which blocks the minimize click, web pages and
    // hideOverlays until it is dismissed.
    windowManager.addView(dialogLayer, createLayoutParams(true));
  }

  /**
   * Display status messages above the progress bar.
   * @param message the status message text
   */
  private void showStatus(final String message) {
    // A null statusText means no panel has been inflated yet, and the message is dropped.
    if (statusText == null) {
      return;
    }
    // Posting to the view lets background callers such as DownloadTask and ZipExtractor change the
    // text on the UI thread.
    statusText.post(new Runnable() {
      @Override
      public void run() {
        // change status and warning message to red
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString styledText = new SpannableString(message);
        String rootRequired = context.getString(R.string.root_required);
        String gameRequired = context.getString(R.string.game_required);
        String foundException = context.getString(R.string.found_exception);
        // Only the first matching case is coloured red. The root and game warnings are coloured
        // from where they start to the end of the message; the exception marker only over its own
        // length.
        if (message.contains(rootRequired)) {
          styledText.setSpan(
            new ForegroundColorSpan(0xFFFF3232), message.indexOf(rootRequired),
            message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (message.contains(gameRequired)) {
          styledText.setSpan(
            new ForegroundColorSpan(0xFFFF3232), message.indexOf(gameRequired),
            message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (message.contains(foundException)) {
          styledText.setSpan(
            new ForegroundColorSpan(0xFFFF3232), message.indexOf(foundException),
            message.indexOf(foundException) + foundException.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(styledText);
        statusText.setText(builder, TextView.BufferType.SPANNABLE);
      }
    });
  }

  /**
   * Ties the enabled state to the image: the idle drawable when usable, the running drawable while
   * busy. The restore row shares the same state.
   */
  private void setInstallEnabled(boolean enable) {
    installImage.setEnabled(enable);
    installImage.setImageResource(enable ? R.drawable.blackspirit_idle :
                                  R.drawable.blackspirit_run);
    restoreLayout.setEnabled(enable);
  }

  private void downloadPatch(String downloadUrl, boolean skipSave) {
    // Kept in a field because installPatch reads it only after the download, unzip and install
    // steps have finished.
    this.skipTimestamp = skipSave;
    // Clear the download directory
    patchManager.clearDirectory(activity.getFilesDir(), false);
    DownloadTask downloadTask = new DownloadTask(this);
    showStatus(context.getString(R.string.download_message));
    downloadTask.setCallback(new DownloadTask.DownloadCallback() {
      @Override
      public void onFileReady(File result) {
        if (result != null) {
          // A non-null file is the downloaded zip; null means the download failed or returned an
          // error page.
          unzipPatch(result);
        } else {
          showStatus(context.getString(R.string.broken_link));
        }
      }
    });
    downloadTask.execute(downloadUrl);
  }

  /**
   * Creates email composer with the installed patch files attached.
   */
  private void emailPatchFiles() {
    // Copies each patch file with a root shell from the game's resource path to external storage,
    // where the app can read and attach it.
    for (String patchFileName : patchManager.getPatchFiles()) {
      patchManager.runRootCommand(
        "cp -rf " + patchManager.resPath + patchFileName + " " +
                Environment.getExternalStorageDirectory() + "/" + patchFileName);
    }
    ArrayList<Uri> streamUris = new ArrayList<>();
    for (String patchFileName : patchManager.getPatchFiles()) {
      File patchFile = new File(Environment.getExternalStorageDirectory(), patchFileName);
      // Android Nougat file protection
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From Nougat onward, file URIs cannot be shared, so a FileProvider content URI is used;
        // the authority string must match the app's provider.
        streamUris.add(
            FileProvider.getUriForFile(activity, "com.sellaro.bdmpatch.provider", patchFile));
      } else {
        streamUris.add(Uri.fromFile(patchFile));
      }
    }
    String region = (patchManager.getRegion() == PatchManager.Region.TAIWAN) ? "Taiwan" : "Korean";
    String emailSubject = "Black Desert " + region + " [" + patchManager.getInstalledVersion() +
                        " Patch " + remoteVersion + "]";
    // This mailto intent is only used to find installed email apps. Each app found then gets its
    // own SEND_MULTIPLE intent carrying the attachments.
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
        Uri.fromParts("mailto", "patches@patcher.example", null));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
    List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
    List<LabeledIntent> initialIntents = new ArrayList<>();
    for (ResolveInfo activityInfo : activities) {
      Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      intent.setComponent(new ComponentName(
          activityInfo.activityInfo.packageName,
          activityInfo.activityInfo.name));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "patches@patcher.example" });
      intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streamUris);
      initialIntents.add(new LabeledIntent(intent,
          activityInfo.activityInfo.packageName,
          activityInfo.loadLabel(activity.getPackageManager()),
          activityInfo.icon));
    }
    // No email app to offer
    if (initialIntents.isEmpty()) {
      setInstallEnabled(true);
      return;
    }
    // The last labelled intent becomes the chooser's main target and the rest are extra initial
    // intents, so each email app appears once.
    Intent chooserIntent = Intent.createChooser(initialIntents.remove(initialIntents.size() - 1),
        emailSubject);
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
        initialIntents.toArray(new LabeledIntent[initialIntents.size()]));
    try {
      activity.startActivityForResult(chooserIntent, requestCode);
      // Hides the panels so the chooser is visible, unless a dialog is open.
      hideOverlays();
    } catch (ActivityNotFoundException activityNotFound) {
      activityNotFound.printStackTrace();
    }
    // Reached on both success and failure of starting the chooser.
    setInstallEnabled(true);
  }

  /**
   * Reads the whole log into memory on the UI thread. The dialog is built in finally, so it still
   * appears, possibly empty, when reading fails.
   */
  private void showLogDialog() {
    File logFile = patchManager.dumpLogcat();
    showStatus(context.getString(R.string.logging_complete));
    BufferedReader bufferedReader = null;
    StringBuilder messageBuilder = new StringBuilder();
    try {
      bufferedReader = new BufferedReader(new FileReader(logFile));
      String logLine;
      while ((logLine = bufferedReader.readLine()) != null) {
        messageBuilder.append(logLine);
        messageBuilder.append('\n');
      }
    } catch ( IOException ioException ) {
      ioException.printStackTrace();
    } finally {
      if ( bufferedReader != null ) {
        try {
          bufferedReader.close();
        } catch ( IOException ioException) {
          ioException.printStackTrace();
        }
      }
      dialogLayer = new FrameLayout(context);
      LayoutInflater inflater = LayoutInflater.from(context);
      View dialog = inflater.inflate(R.layout.dialog_debug, null, false);
      dialog.findViewById(R.id.button_dismiss).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (dialogLayer != null && dialogLayer.isShown()) {
            windowManager.removeView(dialogLayer);
          }
        }
      });
      TextView logMessage = dialog.findViewById(R.id.log_message);
      logMessage.setText(messageBuilder);
      dialogLayer.addView(dialog);
      // false gives full screen width for the log text.
      windowManager.addView(dialogLayer, createLayoutParams(false));
    }
  }

  /**
   * Extracts the zip on a separate thread; the handler then installs the patch.
   * @param zipFile the zip file to unzip
   */
  private void unzipPatch(File zipFile) {
    showStatus(context.getString(R.string.unzip_message));
    progressBar.setProgress(0);
    // For example, files/patch.zip extracts to files/patch. That folder is emptied first, so files
    // from an earlier extraction are not installed.
    File outputDir = new File(zipFile.getParent(), zipFile.getName().replace(".zip", ""));
    extractPath = outputDir.getAbsolutePath();
    // Prune and create directory for recent zip
    patchManager.clearDirectory(outputDir, true);
    outputDir.mkdirs();
    // Created here, on the UI thread, because the extractor thread starts posting to it right
    // away.
    updateHandler = new UpdateHandler(PatchOverlayView.this);
    new Thread( new ZipExtractor(zipFile, extractPath)).start();
  }

  /**
   * Reports root as available when su can be started. An IOException from exec, such as no su
   * binary, counts as no root.
   */
  private boolean hasRootAccess() {
    try {
      // closing its input ends the shell
      Runtime.getRuntime().exec("su").getOutputStream().close();
      return true;
    } catch ( IOException ioException ) {
      ioException.printStackTrace();
      showStatus(context.getString(R.string.root_required));
      return false;
    }
  }

  private void installPatch(String localVersion) {
    // The argument is a directory path: the extraction folder, or the result passed on by the
    // backup task.
    PatchInstallTask installTask = new PatchInstallTask(activity, patchManager);
    installTask.setListener(new PatchInstallTask.PatchInstallListener() {
      @Override
      public void onStart() {
        showStatus(context.getString(R.string.install_message));
      }
      @Override
      public void onFinish(final String result) {
        // Skip saving last modified for downloads that asked to skip the timestamp
        if (!skipTimestamp && lastModified != null) {
          prefs.edit().putLong("lastModified" + patchManager.getRegionSuffix(), lastModified).apply();
        }
        // An empty remoteVersion means the XML fetch failed, and the previously stored version is
        // kept.
        if (!remoteVersion.equals("")) {
          prefs.edit().putString("patchVersion" + patchManager.getRegionSuffix(), remoteVersion).apply();
        }
        // Deletes the extracted files once they have been installed.
        patchManager.clearDirectory(new File(extractPath), true);
        showStatus(context.getString(R.string.patch_complete));
        logoImage.setImageResource(R.drawable.blackdesertlogo);
        snackbar = showSnackbar(context.getString(R.string.complete_snackbar), Snackbar.LENGTH_LONG);
        setInstallEnabled(true);
      }
    });
    installTask.execute(localVersion);
  }

  /**
   * Runs delete, then backup, then install, each started from the previous task's onFinish. The
   * delete result feeds the backup, and the backup result feeds the install.
   */
  private void replaceAndInstall(final String localVersion) {
    PatchDeleteTask deleteTask = new PatchDeleteTask(patchManager);
    deleteTask.setListener(new PatchDeleteTask.PatchDeleteListener() {
      @Override
      public void onStart() {
        showStatus(context.getString(R.string.delete_message));
      }
      @Override
      public void onFinish(final String result) {
        showStatus(context.getString(R.string.delete_complete));
        // Backup the previous client
        PatchBackupTask backupTask = new PatchBackupTask(activity, patchManager);
        backupTask.setListener(new PatchBackupTask.PatchBackupListener() {
          @Override
          public void onFinish(String result) {
            // Backup is switched off and the current client version is saved, so refreshStatus
            // sees no change until the client version moves again.
            backupSwitch.setChecked(false);
            prefs.edit().putString("versionName" + patchManager.getRegionSuffix(),
              patchManager.getInstalledVersion()).apply();
            installPatch(result);
          }
        });
        backupTask.execute(result);
      }
    });
    deleteTask.execute(localVersion);
  }

  /**
   * Compares local and remote versions and prompts user to install when patch is outdated.
   * @param localVersion path to the extracted patch
   */
  private void checkOutdatedPatch(final String localVersion) {
    try {
      // The patch file in the extraction folder holds the patch version on its first line.
      File versionFile = new File(localVersion, "patch");
      BufferedReader bufferedReader = new BufferedReader(
        new FileReader(versionFile));
      String patchVersion = bufferedReader.readLine();
      bufferedReader.close();
      // compare the version of the downloaded patch with the remote version
      if (patchVersion.equals(remoteVersion)) {
        if (backupSwitch.isChecked()) {
          replaceAndInstall(localVersion);
        } else {
          installPatch(localVersion);
        }
      } else {
        // Display alert dialog when patch doesn't match expected version
        dialogLayer = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog = inflater.inflate(R.layout.dialog_outdated, null, false);
        final Switch backupCheck = dialog.findViewById(R.id.backup_switch);
        // The dialog's switch starts from the panel's backup switch, and only the dialog's value
        // decides which path runs.
        backupCheck.setChecked(backupSwitch.isChecked());
        dialog.findViewById(R.id.app_logo).setVisibility(View.VISIBLE);
        TextView warningMessage = dialog.findViewById(R.id.warning_message);
        warningMessage.setText(context.getString(R.string.no_match_patch, remoteVersion, patchVersion));
        dialog.findViewById(R.id.button_accept).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            if (backupCheck.isChecked()) {
              replaceAndInstall(localVersion);
            } else {
              installPatch(localVersion);
            }
            if (dialogLayer != null && dialogLayer.isShown()) {
              windowManager.removeView(dialogLayer);
            }
          }
        });
        dialog.findViewById(R.id.button_reject).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            // enable install button
            setInstallEnabled(true);
            if (dialogLayer != null && dialogLayer.isShown()) {
              windowManager.removeView(dialogLayer);
            }
            showStatus(context.getString(R.string.update_message, lastUpdateText,
              maintenance ? context.getString(R.string.game_maintenance) :
                            context.getString(R.string.install_ready)));
          }
        });
        dialogLayer.addView(dialog);
        windowManager.addView(dialogLayer, createLayoutParams(true));
      }
    } catch (IOException ioException) {
      ioException.printStackTrace();
      showStatus(context.getString(R.string.error_message, ioException.getMessage()));
    }
  }

  /**
   * Downloads the update apk and prompts the package installer.
   * @param downloadUrl of the apk
   */
  private void installApk(String downloadUrl) {
    // Uses the same DownloadTask, so the apk lands in the internal files directory.
    DownloadTask downloadTask = new DownloadTask(PatchOverlayView.this);
    showStatus(context.getString(R.string.updating_message));
    downloadTask.setCallback(new DownloadTask.DownloadCallback() {
      @SuppressLint("SetWorldReadable")
      @Override
      public void onFileReady(File result) {
        if (result != null) {
          try {
            // Made world-readable so the installer can open a file URI from private storage on
            // older versions. Failures are ignored.
            result.setReadable(true, false);
          } catch (Exception ignored) {
          }
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // Nougat and later need a content URI plus a read grant instead of a file URI.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri =
            FileProvider.getUriForFile(activity, "com.sellaro.bdmpatch.provider", result);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
          } else {
            intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
          }
          activity.startActivity(intent);
        } else {
          showStatus(context.getString(R.string.broken_link));
        }
      }
    });
    downloadTask.execute(downloadUrl);
  }

  /**
   * Uses DownloadManager to download zip file.
   * @param downloadUrl of the file
   */
  private void downloadWithManager(String downloadUrl) {
    // The name is everything after the last slash; for example, .../files/a.zip gives a.zip, saved
    // in the app's external files directory.
    final String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalFilesDir(context,null, fileName);
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    final long downloadId;
    if (manager != null) {
      downloadId = manager.enqueue(request);
    } else {
      return;
    }
    // The receiver ignores other downloads, unregisters itself after the matching one, marks
    // install as busy and unzips from the same path the request targeted.
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
          return;
        }
        PatchOverlayView.this.context.unregisterReceiver(this);
        installImage.setEnabled(false);
        installImage.setImageResource(R.drawable.blackspirit_run);
        restoreLayout.setEnabled(false);
        unzipPatch(
          new File(PatchOverlayView.this.context.getExternalFilesDir(null), fileName));
      }
    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  /**
   * Displays a web page or raw HTML in an overlay window.
   * @param downloadUrl the url, or the html when isHtml is set
   */
  @SuppressLint("SetJavaScriptEnabled")
  public void showWebPage(String downloadUrl, boolean isHtml) {
    // do not fire if there is already a dialog open
    if (dialogLayer != null && dialogLayer.isShown()) {
      return;
    }
    // Each call creates a new web window and replaces the reference to any earlier one.
    webLayer = new FrameLayout(context);
    WebView webView = new WebView(context);
    webView.setBackgroundResource(R.drawable.layout_webview);
    webView.setScrollbarFadingEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // Scale 1 together with wide viewport and overview mode starts the page zoomed out to fit.
    webView.setInitialScale(1);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // The chrome client keeps the original argument, a URL or HTML, for its fullscreen reload.
    webView.setWebChromeClient(new FullscreenChromeClient(webView, downloadUrl));
    // For HTML, the argument is the page markup, as DownloadTask passes for server error pages.
    if (isHtml)
      webView.loadData(downloadUrl, "text/html; charset=UTF-8", null);
    else
      webView.loadUrl(downloadUrl);
    webLayer.addView(webView);
    windowManager.addView(webLayer, createLayoutParams(true));
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("https://play.google.com/store/apps/")) {
          String packageId = url.substring(url.lastIndexOf('/') + 1, url.length());
          try {
            Intent marketIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + packageId));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(marketIntent, requestCode);
            hideOverlays();
            return true;
          } catch (Exception exception) {
            // App not on device, continue to load URL
          }
        }
        // All other links, and store links with no app to handle them, load inside this view.
        view.loadUrl(url);
        return true;
      }

      // The same routing for API 24 and up, where the request form of the callback is called.
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("https://play.google.com/store/apps/")) {
          String packageId = url.substring(url.lastIndexOf('/') + 1, url.length());
          try {
            Intent marketIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + packageId));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(marketIntent, requestCode);
            hideOverlays();
            return true;
          } catch (Exception exception) {
            // App not on device, continue to load URL
          }
        }
        view.loadUrl(url);
        return true;
      }
      @Override
      public void onLoadResource(WebView view, String url) {
        // Runs for every resource the page loads, so each matching apk URL starts its own download
        // and install prompt.
        if (url.endsWith(".apk")) {
          installApk(url);
        }
        // Zip links are only acted on when root is available, and the web window is closed first.
        if (url.endsWith(".zip") && rootAvailable) {
          if (webLayer != null && webLayer.isShown()) {
            windowManager.removeView(webLayer);
          }
          // Do not skip timestamps when downloaded from secure host
          if (url.startsWith("https://")) {
            // For https, the zip waits for the page's download event and goes to the system
            // DownloadManager, whose receiver later unzips it.
            view.setDownloadListener( new DownloadListener() {
              @Override
              public void onDownloadStart(String url, String userAgent,
                  String contentDisposition, String mimetype,
                  long contentLength) {
                // use default system download manager
                downloadWithManager(url);
              }});
          } else {
            // use internal downloader to skip timestamp
            downloadPatch(url, true);
            // Marks install as busy while the internal download runs.
            installImage.setEnabled(false);
            installImage.setImageResource(R.drawable.blackspirit_run);
            restoreLayout.setEnabled(false);
          }
        }
      }
    });
  }

  /**
   * Each sub array represents a group of child elements whose index number
   * corresponds to group index.
   */
  private void buildMenu() {
    menuItems = new ArrayList<>();
    menuChildren = new HashMap<>();
    DrawerMenuItem clientLocale = new DrawerMenuItem();
    clientLocale.setTitle(context.getString(R.string.menu_client_locale));
    clientLocale.setIcon(R.mipmap.arrow_right);
    DrawerMenuItem clientKorea = new DrawerMenuItem();
    clientKorea.setTitle(context.getString(R.string.menu_locale_korea));
    clientKorea.setIcon(R.mipmap.client_korea);
    DrawerMenuItem clientTaiwan = new DrawerMenuItem();
    clientTaiwan.setTitle(context.getString(R.string.menu_locale_taiwan));
    clientTaiwan.setIcon(R.mipmap.client_taiwan);
    menuItems.add(clientLocale);
    List<DrawerMenuItem> locales = new ArrayList<>();
    locales.add(clientKorea);
    locales.add(clientTaiwan);
    menuChildren.put(clientLocale, locales);
    DrawerMenuItem worldBossToggle = new DrawerMenuItem();
    if (prefs.getBoolean(patchManager.getWorldBossNotifyChannel(), false)) {
      worldBossToggle.setTitle(context.getString(R.string.menu_boss_spawns_disable));
    } else {
      worldBossToggle.setTitle(context.getString(R.string.menu_boss_spawns));
    }
    worldBossToggle.setIcon(R.mipmap.btn_calpheon);
    DrawerMenuItem exportCustom = new DrawerMenuItem();
    exportCustom.setTitle(context.getString(R.string.menu_export_custom));
    exportCustom.setIcon(R.mipmap.btn_valentine);
    DrawerMenuItem importCustom = new DrawerMenuItem();
    importCustom.setTitle(context.getString(R.string.menu_import_custom));
    importCustom.setIcon(R.mipmap.btn_valentine);
    DrawerMenuItem abyssLogs = new DrawerMenuItem();
    abyssLogs.setTitle(context.getString(R.string.menu_abyss_logs));
    abyssLogs.setIcon(R.mipmap.btn_andyspirit);
    DrawerMenuItem toolKit = new DrawerMenuItem();
    toolKit.setTitle(context.getString(R.string.menu_toolkit_category));
    toolKit.setIcon(R.mipmap.arrow_right);
    menuItems.add(toolKit);
    List<DrawerMenuItem> tools = new ArrayList<>();
    tools.add(worldBossToggle);
    tools.add(exportCustom);
    tools.add(importCustom);
    tools.add(abyssLogs);
    menuChildren.put(toolKit, tools);
    DrawerMenuItem donateDollar = new DrawerMenuItem();
    donateDollar.setTitle(context.getString(R.string.menu_donate_dollar));
    donateDollar.setIcon(R.mipmap.btn_donations);
    DrawerMenuItem donateFiver = new DrawerMenuItem();
    donateFiver.setTitle(context.getString(R.string.menu_donate_fiver));
    donateFiver.setIcon(R.mipmap.btn_donations);
    DrawerMenuItem donations = new DrawerMenuItem();
    donations.setTitle(context.getString(R.string.menu_donate_category));
    donations.setIcon(R.mipmap.arrow_right);
    menuItems.add(donations);
    List<DrawerMenuItem> donateList = new ArrayList<>();
    donateList.add(donateDollar);
    donateList.add(donateFiver);
    menuChildren.put(donations, donateList);
    DrawerMenuItem alphaLevel = new DrawerMenuItem();
    alphaLevel.setTitle(context.getString(R.string.menu_float_alpha));
    alphaLevel.setIcon(R.mipmap.btn_alphalevel);
    DrawerMenuItem floatingOption = new DrawerMenuItem();
    floatingOption.setTitle(context.getString(R.string.menu_float_window_disable));
    floatingOption.setIcon(R.mipmap.btn_ducky);
    DrawerMenuItem floating = new DrawerMenuItem();
    floating.setTitle(context.getString(R.string.menu_float_category));
    floating.setIcon(R.mipmap.arrow_right);
    menuItems.add(floating);
    List<DrawerMenuItem> confs = new ArrayList<>();
    confs.add(alphaLevel);
    confs.add(floatingOption);
    menuChildren.put(floating, confs);
    DrawerMenuItem patchSite = new DrawerMenuItem();
    if (webLayer != null && webLayer.isShown()) {
      patchSite.setTitle(context.getString(R.string.menu_patch_website_disable));
    } else {
      patchSite.setTitle(context.getString(R.string.menu_patch_website));
    }
    patchSite.setIcon(R.mipmap.btn_sellaro);
    DrawerMenuItem reloadClient = new DrawerMenuItem();
    reloadClient.setTitle(context.getString(R.string.menu_reload_client));
    reloadClient.setIcon(R.mipmap.btn_valentine);
    DrawerMenuItem linkPatch = new DrawerMenuItem();
    linkPatch.setTitle(context.getString(R.string.menu_system_category));
    linkPatch.setIcon(R.mipmap.arrow_right);
    menuItems.add(linkPatch);
    List<DrawerMenuItem> pages = new ArrayList<>();
    pages.add(patchSite);
    pages.add(reloadClient);
    menuChildren.put(linkPatch, pages);
    DrawerMenuItem exitApp = new DrawerMenuItem();
    exitApp.setTitle(context.getString(R.string.menu_close_app));
    exitApp.setIcon(R.mipmap.btn_power_pad);
    // The exit group gets no child list; onGroupClick handles it at position 5.
    menuItems.add(exitApp);
  }

  /**
   * Dialogs take half the screen width, while web and log windows take the full width; all are
   * panelHeight tall. END gravity sets them at the right edge, at the same y as the minimize
   * window. For example, a 1080 px wide display gives 540 for a dialog.
   */
  private WindowManager.LayoutParams createLayoutParams(boolean isDialog) {
    int width;
    if (isDialog) {
      width = screenWidth / 2;
    } else {
      width = screenWidth;
    }
    WindowManager.LayoutParams windowParams =
      new WindowManager.LayoutParams(width, panelHeight,
      !prefs.getBoolean("enableFloating", true) ? WindowManager.LayoutParams.TYPE_APPLICATION :
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    windowParams.gravity = Gravity.END;
    windowParams.x = 0;
    windowParams.y = overlayParams.y;
    return windowParams;
  }

  /**
   * Built inside the panel's main layout. Its action stops and relaunches the game, then closes
   * the patcher.
   */
  private Snackbar showSnackbar(String message, int length) {
    LinearLayout mainLayout = overlayView.findViewById(R.id.main_layout);
    Snackbar snackbar = patchManager.makeSnackbar(mainLayout, message, length);
    snackbar.setAction(R.string.btn_exit, new OnClickListener() {
      @Override
      public void onClick(View view) {
        patchManager.forceStopGame();
        patchManager.launchGame();
        closeAndFinish();
      }
    });
    return snackbar;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /*
   * Hide the drawer and web overlays unless a dialog is shown
   */
  public void hideOverlays() {
    if (dialogLayer != null && dialogLayer.isShown()) {
      return;
    }
    if (webLayer != null && webLayer.isShown()) {
      windowManager.removeView(webLayer);
    }
    if (overlayView != null && overlayView.isShown()) {
      overlayContainer.removeView(overlayView);
    }
  }

  /*
   * Close any open windows and stop activity
   */
  public void closeAndFinish() {
    if (dialogLayer != null && dialogLayer.isShown()) {
      windowManager.removeView(dialogLayer);
    }
    if (webLayer != null && webLayer.isShown()) {
      windowManager.removeView(webLayer);
    }
    if (overlayContainer != null && overlayContainer.isShown()) {
      // Child views are removed before the container window itself.
      overlayContainer.removeAllViews();
      windowManager.removeView(overlayContainer);
    }
    activity.finish();
  }

  /**
   * Extracts all files into the destination directory.
   */
  private class ZipExtractor implements Runnable {
    File zipFile;
    String destDir;

    ZipExtractor(File zipFile, String destDir) {
      this.zipFile = zipFile;
      this.destDir = destDir;
    }

    @Override
    public void run() {
      ZipFile inFile = null;
      try {
        inFile = new ZipFile(zipFile);
        int extracted = 0;
        for (Enumeration<? extends ZipEntry> entries = inFile.entries();
             entries.hasMoreElements(); ) {
          ZipEntry entry = entries.nextElement();
          Message msg = new Message();
          msg.what = 0;
          // update progress bar via handler
          msg.obj = (100 * ++extracted) / inFile.size();
          updateHandler.sendMessage(msg);
          extractEntry(inFile, entry, destDir);
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = destDir;
        updateHandler.sendMessage(msg);
      } catch (Exception ex) {
        ex.printStackTrace();
        Message msg = new Message();
        msg.what = 2;
        msg.obj = ex.getMessage();
        updateHandler.sendMessage(msg);
      } finally {
        try {
          if (inFile != null) inFile.close();
        } catch (IOException ignored) {
        }
        zipFile.delete();
      }
    }
    private void extractEntry(ZipFile inFile, ZipEntry entry, String destDir)
        throws IOException {
      // Directory entries only create folders. For files, any missing parent folders are made
      // first and then the contents are copied through buffers.
      if (entry.isDirectory()) {
        makeDirectory(resolveEntry(destDir, entry.getName()));
        return;
      }
      File outputFile = resolveEntry(destDir, entry.getName());
      if (!outputFile.getParentFile().exists()) {
        makeDirectory(outputFile.getParentFile());
      }
      BufferedInputStream inputStream = new BufferedInputStream(inFile.getInputStream(entry));
      BufferedOutputStream outputStream =
              new BufferedOutputStream(new FileOutputStream(outputFile));
      try {
        StreamUtils.copyStream(inputStream, outputStream);
      } catch (InterruptedException interruptedException) {
        interruptedException.printStackTrace();
        // showStatus posts to the UI thread, so it can be called from this extractor thread.
        showStatus(context.getString(R.string.error_message, interruptedException.getMessage()));
      } finally {
        outputStream.close();
        inputStream.close();
      }
    }
    /**
     * Canonical paths resolve .. and links, so an entry such as ../x that lands outside destDir
     * throws. The separator suffix stops a sibling such as /d/patch2 from matching the base
     * /d/patch.
     */
    private File resolveEntry(String destDir, String entryName) throws IOException {
      File baseDir = new File(destDir).getCanonicalFile();
      File target = new File(baseDir, entryName).getCanonicalFile();
      if (!target.equals(baseDir)
          && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
        throw new IOException("Zip entry outside of target directory: " + entryName);
      }
      return target;
    }
    private void makeDirectory(File dir) {
      // mkdirs returns false when the directory already exists, so isDirectory tells that case
      // apart from a real failure.
      if (!dir.mkdirs() && !dir.isDirectory()) {
        throw new RuntimeException("Cannot create dir " + dir);
      }
    }
  }

  /**
   * Built with the default constructor on the UI thread, so it handles messages there. Once the
   * view is collected, messages are dropped.
   */
  private static class UpdateHandler extends Handler {
    // avoid warning about the handler leaking the parent view
    private final WeakReference<PatchOverlayView> ownerRef;

    UpdateHandler(PatchOverlayView owner) {
      ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      PatchOverlayView owner = ownerRef.get();
      if (owner != null) {
        switch (msg.what) {
          case 0: // update progressbar
            owner.progressBar.setProgress((int) msg.obj);
            break;
          case 1: // install the extracted patch
            // msg.obj holds the extraction directory
            if (new File((String) msg.obj, "patch").exists()) {
              owner.checkOutdatedPatch((String) msg.obj);
            } else if (owner.backupSwitch.isChecked()) {
              owner.replaceAndInstall((String) msg.obj);
            } else {
              owner.installPatch((String) msg.obj);
            }
            break;
          case 2:
            owner.showStatus(owner.context.getString(R.string.error_message, (String) msg.obj));
            break;
          default:
            break;
        }
        super.handleMessage(msg);
      }
    }
  }

  /**
   * Handles download on worker thread, delivers the downloaded file back to the UI thread.
   */
  private static class DownloadTask extends AsyncTask<String, Integer, File> {
    private DownloadCallback callback;
    private WeakReference<PatchOverlayView> ownerRef;

    DownloadTask(PatchOverlayView owner) {
      ownerRef = new WeakReference<>(owner);
    }

    public interface DownloadCallback {
      void onFileReady(File result);
    }

    @Override
    protected File doInBackground(String... urls) {
      return downloadFile(urls);
    }
    @Override
    protected void onProgressUpdate(Integer... percentComplete) {
      reportProgress(percentComplete);
    }
    @Override
    protected void onPreExecute() {
      ownerRef.get().progressBar.setProgress(0);
    }
    @Override
    protected void onPostExecute(File result) {
      deliverResult(result);
    }
    /* Downloads file into the internal files directory and updates the ProgressBar. */
    protected File downloadFile(String... downloadUrl) {
      File file = null;
      String fileName =
          downloadUrl[0].substring(
              downloadUrl[0].lastIndexOf('/') + 1, downloadUrl[0].length());
      HttpURLConnection urlConnection = null;
      FileOutputStream fileOutput = null;
      try {
        URL url = new URL(downloadUrl[0]);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Referer", "https://patcher.example/bdm/");
        // Disable caching
        urlConnection.setUseCaches(false);
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        // show the server's error page instead of saving it
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          // below 400 (a redirect not followed) the page is the response body
          InputStream errorStream = urlConnection.getErrorStream();
          BufferedReader errorReader = new BufferedReader(new InputStreamReader(
            errorStream != null ? errorStream : urlConnection.getInputStream(), "UTF-8"));
          final StringBuilder buffer = new StringBuilder();
          String line;
          while ((line = errorReader.readLine()) != null) {
            buffer.append(line);
          }
          // The error page is shown in a web window posted to the UI thread. Returning null makes
          // the callback report a broken link.
          ownerRef.get().overlayView.findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
              ownerRef.get().showWebPage(buffer.toString(), true);
            }
          });
          errorReader.close();
          return file;
        }
        file = new File(ownerRef.get().context.getFilesDir(), fileName);
        try {
          file.createNewFile();
        } catch (Exception ignored) {
        }
        fileOutput = new FileOutputStream(file);
        InputStream inputStream = urlConnection.getInputStream();

        int totalSize = urlConnection.getContentLength();
        byte[] buffer = new byte[1024];
        int bufferLength;
        int lastPublishedProgress = 0;
        int downloadedSize = 0;

        while ((bufferLength = inputStream.read(buffer)) > 0) {
          downloadedSize += bufferLength;
          // update progress bar
          int progress = (int) ((downloadedSize * 100L) / totalSize);
          if (progress > lastPublishedProgress) {
            lastPublishedProgress = progress;
            publishProgress(progress);
          }
          fileOutput.write(buffer, 0, bufferLength);
        }
        fileOutput.close();
        inputStream.close();
      } catch (FileNotFoundException fileNotFound) {
        fileNotFound.printStackTrace();
        // showStatus posts to the UI thread, so error messages can be shown from this background
        // thread.
        ownerRef.get().showStatus(
            ownerRef.get().context.getString(R.string.error_message, fileNotFound.getMessage()));
      } catch (MalformedURLException malformedUrl) {
        malformedUrl.printStackTrace();
        ownerRef.get().showStatus(
            ownerRef.get().context.getString(R.string.error_message, malformedUrl.getMessage()));
      } catch (IOException ioException) {
        ioException.printStackTrace();
        ownerRef.get().showStatus(
            ownerRef.get().context.getString(R.string.error_message, ioException.getMessage()));
      } finally {
        try {
          if (fileOutput != null) fileOutput.close();
        } catch (IOException ignored) {
        }
        // Closes the response stream too.
        if (urlConnection != null) urlConnection.disconnect();
      }
      return file;
    }
    protected void reportProgress(Integer... percentComplete) {
      ownerRef.get().progressBar.setProgress(percentComplete[0]);
    }
    /**
     * Runs on the UI thread via onPostExecute and hands the file, or null on failure, to the
     * callback set by the caller.
     */
    protected void deliverResult(File result) {
      super.onPostExecute(result);
      if (callback != null) {
        callback.onFileReady(result);
      }
    }
    void setCallback(DownloadCallback callback) {
      this.callback = callback;
    }
  }

  /* Moves the web view to fill its frame on fullscreen requests and opens the YouTube app. */
  private class FullscreenChromeClient extends WebChromeClient {
    private String url;
    private WebView webView;

    FullscreenChromeClient(WebView webView, String url) {
      this.webView = webView;
      this.url = url;
    }

    /**
     * Acts only when the custom view is a FrameLayout. When the web view's grandparent is a
     * FrameLayout, the web view is moved out of its frame into that grandparent, replacing its
     * children, and then reloads the stored argument.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      super.onShowCustomView(view, callback);
      if (view instanceof FrameLayout) {
        if (webView.getParent().getParent() instanceof FrameLayout) {
          FrameLayout frame = (FrameLayout) webView.getParent().getParent();
          ((FrameLayout) webView.getParent()).removeView(webView);
          frame.removeAllViews();
          frame.addView(webView);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Use zoomBy on API level 21 or greater
            view.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              view.zoomBy(.25f);
            } else {
              view.zoomOut();
            }
          }
        });
        // launch the vnd.youtube app
        String youtubeUrl = "vnd.youtube:__kFdhVf1Jc";
        Intent youtubeApp = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
        try {
          youtubeApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // hideOverlays runs only after the intent has started, so the panels remain when no app
          // handles it.
          activity.startActivityForResult(youtubeApp, requestCode);
          hideOverlays();
        } catch (ActivityNotFoundException activityNotFound) {
          // YouTube app not on device, keep the web view
        }
      }
    }

    @Override
    public void onHideCustomView() {
      super.onHideCustomView();
    }
  }
}
