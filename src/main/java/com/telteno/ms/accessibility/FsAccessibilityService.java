/*
 * Turns accessibility events into "foreground component changed" reports for the static
 * IAccessibilityCallback. Each event is mapped to a real package/class or to the fixed
 * settingsServiceComponent marker for screens treated as protected, then sent with flags for split
 * screen, launcher power saving, user switching, time zone changes and screen pinning. Events from
 * system UI packages are dropped and counted in FsAccessibility. On creation the service posts a
 * message whose handling restores the activity that opened accessibility settings. The static
 * instance lets other code trigger back, home and clicks, and query windows.
 */
package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.applicationcontrol.SafeBrowserVisibilityService;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.BackgroundRestrictionWarningActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * When enabled by the user, this class listens for accessibility events and notifies FsAccessibilityActivityMonitor about the new activity.
 */
public class FsAccessibilityService extends AccessibilityService implements Handler.Callback {

    /**
     * The only message code handleMessage acts on.
     */
    private static final int ACTIVITY_DETECTED = 8001;
    /**
     * Shared by every instance and guarded by the class lock in setCallback, onDestroy and
     * onAccessibilityEvent.
     */
    private static IAccessibilityCallback callback = null;
    /**
     * alertDialogClasses seeds the list of accepted dialog names, while dialogClasses are the base
     * classes the reflection check in isDialogClass tests against.
     */
    private static final String[] alertDialogClasses = {"android.app.AlertDialog", "android.support.v7.app.AlertDialog"};
    private static final String[] dialogClasses = {"android.app.Dialog", "android.support.v4.app.DialogFragment", "android.app.DialogFragment"};

    /**
     * Set by a settings or launcher click whose text holds a title keyword. The next window event
     * that gets past the two fixed settings screens is then swallowed once, and the flag goes back
     * to false. Most other events also reset it.
     */
    private boolean ignoreEvents;

    /**
     * Matched as case-sensitive substrings of the event text by containsTitleKeyword.
     */
    private List<String> titleKeywords;
    private List<String> allowedDialogClasses;
    private Set<String> systemUiPackages;
    private String browserActivityName;
    private String appPackage;
    private Handler handler;

    private final String huaweiLauncherPackage = "com.huawei.android.launcher";
    private final String userPictureViewId = "com.android.systemui:id/user_picture";
    private final String manageUserViewId = "com.android.settings:id/manage_user";
    private final String quickSettingsDetailViewId = "com.android.systemui:id/qs_detail";
    private final String pinningDescViewId = "com.android.systemui:id/pinning_desc_optional";
    private final String userSettingsActivityName = "UserSettingsActivity";
    private final String miuiSecurityPackage = "com.miui.securitycenter";
    private final String gmtPlusPrefix = "GMT+";
    private final String gmtMinusPrefix = "GMT-";
    private final String utcPlusPrefix = "UTC+";
    private final String utcMinusPrefix = "UTC-";

    /**
     * Uses the same class lock as the readers of callback, so a swap cannot happen in the middle
     * of a delivery.
     */
    static void setCallback(final IAccessibilityCallback cb) {
        synchronized (FsAccessibilityService.class) {
            callback = cb;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.titleKeywords = new ArrayList<>();
        this.titleKeywords.add("Security");
        this.titleKeywords.add("Acme Guard Suite");
        this.titleKeywords.add("Safe Browser");

        this.appPackage = MobileSecurityApplication.getInstance().getPackageName();
        this.browserActivityName = BrowserActivity.class.getName();

        // Kept mutable because isDialogClass appends each class name it confirms by reflection.
        this.allowedDialogClasses = new ArrayList<>();

        this.allowedDialogClasses.addAll(Arrays.asList(alertDialogClasses));

        // The handler binds to the looper of the thread running onCreate, so handleMessage runs
        // only after onCreate has returned.
        this.handler = new Handler(this);
        initSuppressedPackages();

        // ActivityControlService is started with a fixed action string each time the service is
        // created.
        Intent receiverCaller = new Intent(this, ActivityControlService.class);
        receiverCaller.setAction("action_hjrg45eds_8wmn");
        startService(receiverCaller);
        // Warn the user if the app is restricted from running in the background
        Context context = getApplicationContext();
        // The background-restriction check is made only on API level P and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isLimitedToBackground = ResultReceiver.ReceiverUtils.Companion.isBackgroundRestricted(am).booleanValue();
            if (isLimitedToBackground) {
                Intent warningIntent = new Intent(getApplicationContext(), BackgroundRestrictionWarningActivity.class);
                warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(warningIntent);
            }
        }

        // Return to the activity that opened the accessibility settings
        handler.sendEmptyMessage(FsAccessibilityService.ACTIVITY_DETECTED);
        // Static helpers such as goBack and isPackageInWindows do nothing until this assignment is
        // made.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the callback is notified, so the static helpers stop using this service
        // first.
        instance = null;
        synchronized (FsAccessibilityService.class) {
            if (callback != null) {
                callback.onServiceDestroyed();
            }
        }
        super.onDestroy();
    }

    private static FsAccessibilityService instance;

    public static FsAccessibilityService getInstance() {
        return instance;
    }

    /* Creates FsAccessibilityService instance */
    public FsAccessibilityService() {
        super();
    }

    public interface IAccessibilityCallback {

        void onActivityChanged(ComponentName activity, boolean isScreenSplit, boolean isHuaweiLauncherEvent, boolean isUserSwitchEvent, boolean isTimeZoneChangeEvent, boolean isPinned);

        void onServiceDestroyed();
    }

    /**
     * No activity is behind this component. It is a marker for settings or protective screens,
     * built from the settings package and this service's class name.
     */
    public static final ComponentName settingsServiceComponent = new ComponentName("com.android.settings", FsAccessibilityService.class.getName());

    /**
     * Resolves the event to a component in one of two ways. It can take the event's own package
     * and class, or it can prefer the input-focused node's. For protected screens it uses
     * settingsServiceComponent instead. The event is reported only if that component's package is
     * not suppressed, and any exception on the reporting path discards the event.
     */
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        ComponentName active = null;
        if (event == null) {
            return;
        }
        AccessibilityNodeInfo info = null;
        try {
            // The focus lookup happens before any filtering. If it throws, info stays null and the
            // event's own names are used later.
            info = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        } catch (Exception ignored) {}
        // TYPE_WINDOWS_CHANGED is let through even when it has no package or class name, because
        // the focused node may supply them.
        if ((event.getEventType() != AccessibilityEvent.TYPE_WINDOWS_CHANGED) && (TextUtils.isEmpty(event.getPackageName()) || TextUtils.isEmpty(event.getClassName()))) {
            return;
        }
        // A click is marked as protected only when it comes from settings or is a launcher
        // power-save event and its text contains a title keyword. Other clicks are still reported
        // if they look like a user switch or a time zone pick.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if ((!"com.android.settings".equals(event.getPackageName()) && !isHuaweiLauncherEvent(event)) || !containsTitleKeyword(event)) {
                if(isUserSwitchEvent(event)) {
                   active = settingsServiceComponent;
                } else if (isTimeZoneEvent(event)) {
                    active = settingsServiceComponent;
                } else {
                    ignoreEvents = false;
                }
            } else {
                // Setting this makes the window change that follows the click get swallowed, so
                // the marker is not immediately replaced by the real settings activity.
                ignoreEvents = true;
                active = FsAccessibilityService.settingsServiceComponent;
            }
        } else if(isUserSwitchEvent(event)) {
            active = settingsServiceComponent;
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            // These two screens are always reported as the marker, even while ignoreEvents is set.
            if ("com.android.settings".equals(event.getPackageName()) && event.getClassName().equals("com.android.settings.Settings$PrivacySettingsActivity")) {
                active = FsAccessibilityService.settingsServiceComponent;
            } else if (event.getClassName() != null && event.getClassName().equals("com.android.packageinstaller.permission.ui.ManagePermissionsActivity")) {
                active = FsAccessibilityService.settingsServiceComponent;
            } else {
                CharSequence packageName;
                CharSequence className;
                // The focused node wins when there is one. On a TYPE_WINDOWS_CHANGED event it is
                // often the only source of names.
                if (info != null) {
                    className = info.getClassName();
                    packageName = info.getPackageName();
                } else {
                    packageName = event.getPackageName();
                    className = event.getClassName();
                }
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                    if (!ignoreEvents) {
                        // A dialog of another app showing one of our titles is reported as the settings component
                        if (!getPackageName().equals(packageName) && isDialogClass(className.toString())) {
                            if (containsTitleKeyword(event)) {
                                if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                                    // Only child profiles are sent back out of such a dialog, but
                                    // the marker is reported either way.
                                    performGlobalAction(GLOBAL_ACTION_BACK);
                                }
                                active = FsAccessibilityService.settingsServiceComponent;
                            } else {
                                ignoreEvents = false;
                            }
                        } else {
                            // Activities of our app are reported as the browser activity while the safe browser is visible
                            if (packageName.equals(appPackage) && !className.equals(browserActivityName) && SafeBrowserVisibilityService.isVisible()) {
                                new StringBuilder("Changed ").append(className).append(" to point our browser activity.");
                                active = new ComponentName(packageName.toString(), browserActivityName);
                            } else if (packageName.equals(miuiSecurityPackage) && containsTitleKeyword(event)) {
                                active = FsAccessibilityService.settingsServiceComponent;
                            } else {
                                active = new ComponentName(packageName.toString(), className.toString());
                            }
                        }
                    } else {
                        ignoreEvents = false;
                    }
                }
            }
        } else {
            // Any event type not handled above clears the one-shot skip.
            ignoreEvents = false;
        }
        if (active != null) {
            // Suppress events from system packages
            if (checkSuppressedPackage(active.getPackageName())) {
                return;
            }
            try {
                boolean isScreenSplit = false;
                // Split screen is checked only for TYPE_WINDOW_STATE_CHANGED. It counts as split
                // when the source node's bounds in its parent differ from its bounds on screen.
                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    if (nodeInfo != null) {
                        Rect bounds = new Rect();
                        nodeInfo.getBoundsInParent(bounds);
                        Rect screen = new Rect();
                        nodeInfo.getBoundsInScreen(screen);
                        isScreenSplit = !bounds.equals(screen);
                    }
                }
                // These flags are computed again for every reported event, whichever branch chose
                // the component.
                boolean isHuaweiLauncherEvent = isHuaweiLauncherEvent(event);
                boolean isUserSwitchEvent = isUserSwitchEvent(event);
                boolean isTimeZoneEvent = isTimeZoneEvent(event);
                boolean isPinnedEvent = false;
                // The pinning description view is looked for only when Build.MANUFACTURER matches
                // the fixed maker name, ignoring case.
                if(Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
                    isPinnedEvent = hasNodeWithViewId(pinningDescViewId);
                }
                // The class lock keeps setCallback from swapping or clearing the callback during
                // delivery.
                synchronized (FsAccessibilityService.class) {
                    if (callback != null) {
                        callback.onActivityChanged(active, isScreenSplit, isHuaweiLauncherEvent, isUserSwitchEvent, isTimeZoneEvent, isPinnedEvent);
                    }
                }
            } catch (Exception ignored) {
                // The event is discarded on failure
            }
        }
    }

    /**
     * All four conditions must hold: a click event, the launcher package, a title keyword in the
     * text, and the power-save view being present in the active window.
     */
    private boolean isHuaweiLauncherEvent(final AccessibilityEvent event) {
        return (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED)
                && event.getPackageName() != null && event.getPackageName().equals(huaweiLauncherPackage)
                && containsTitleKeyword(event)
                && hasNodeWithViewId("com.huawei.android.launcher:id/power_save_mode_leave_edit_state");
    }

    /**
     * && binds tighter than ||, so this is true if any one of four cases holds. The first is
     * system UI showing at least two user picture views. The second is settings showing the
     * manage-user view. The third is a settings class name containing userSettingsActivityName.
     * The fourth is system UI showing the quick settings detail view.
     */
    private boolean isUserSwitchEvent(final AccessibilityEvent event) {
        return (event.getPackageName() != null && event.getPackageName().equals("com.android.systemui") && hasMultipleNodesById(userPictureViewId))
                || ((event.getPackageName() != null) && event.getPackageName().equals("com.android.settings") && hasNodeWithViewId(manageUserViewId) ||
                (event.getPackageName() != null && event.getPackageName().equals("com.android.settings") && (event.getClassName() != null) && event.getClassName().toString().contains(userSettingsActivityName))
                || ((event.getPackageName() != null) && event.getPackageName().equals("com.android.systemui") && hasNodeWithViewId(quickSettingsDetailViewId)));
    }

    /**
     * The text list is turned into one string, so a click in settings whose text reads "GMT+05:30"
     * matches the "GMT+" test.
     */
    private static boolean isTimeZoneEvent(final AccessibilityEvent event) {
        return (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED)
                && event.getPackageName() != null && event.getPackageName().equals("com.android.settings")
                && (event.getText().toString().contains("GMT-") || event.getText().toString().contains("GMT+") ||
                event.getText().toString().contains("UTC-") || event.getText().toString().contains("UTC+"));
    }

    /**
     * At least two matching nodes are required; one user picture alone does not count as a user
     * switch screen.
     */
    private boolean hasMultipleNodesById(final String viewId) {
        List<AccessibilityNodeInfo> nodeList = null;
        try {
            AccessibilityNodeInfo rootNode = getRootInActiveWindow();
            if(rootNode != null) {
                nodeList = rootNode.findAccessibilityNodeInfosByViewId(viewId);
            }
        } catch (Exception e) {
            nodeList = null;
        }
        return (nodeList != null) && nodeList.size() >= 2;
    }

    /**
     * A missing root window or any exception during the lookup counts as not found.
     */
    private boolean hasNodeWithViewId(final String viewId) {
        List<AccessibilityNodeInfo> nodeList = null;
        try {
            AccessibilityNodeInfo rootNode = getRootInActiveWindow();
            if(rootNode != null) {
                nodeList = rootNode.findAccessibilityNodeInfosByViewId(viewId);
            }
        } catch (Exception ignored) {
            nodeList = null;
        }
        return (nodeList != null) && nodeList.size() > 0;
    }

    /**
     * While no instance exists, the NullPointerException is caught inside the try and nothing is
     * clicked. Otherwise it clicks nodes in order and stops at the first click that succeeds.
     */
    public static void performClickOnViewId(final String viewId) {
        List<AccessibilityNodeInfo> nodeList = null;
        try {
            AccessibilityNodeInfo rootNode = instance.getRootInActiveWindow();
            if (rootNode != null) {
                nodeList = rootNode.findAccessibilityNodeInfosByViewId(viewId);
            }
        } catch (Exception ignored) {
            nodeList = null;
        }
        if (nodeList != null) {
            for (AccessibilityNodeInfo node : nodeList) {
                if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    break;
                }
            }
        }
    }

    public static void goBack() {
        if (instance != null) {
            instance.performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    public static void goHome() {
        if (instance != null) {
            instance.performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    /**
     * Returns false when the service is not running. Otherwise it returns true as soon as any
     * window's root node belongs to the given package.
     */
    public static boolean isPackageInWindows(final String packageName) {
        // Windows are only listed if the service has the windows flag.
        final FsAccessibilityService service = instance;
        if (service == null) {
            return false;
        }
        List<AccessibilityWindowInfo> windowList = service.getWindows();
        for (AccessibilityWindowInfo window : windowList) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null && packageName.equals(root.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The split-screen divider window type is only checked on API level N and above.
     */
    public static boolean hasSplitScreenWindow() {
        final boolean isNougatDevice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        if (isNougatDevice && instance != null) {
            List<AccessibilityWindowInfo> windowList = instance.getWindows();
            for (AccessibilityWindowInfo window : windowList) {
                if (window.getType() == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
        // ignored
    }

    /**
     * A null or empty text list gives false, and null entries are skipped. Any keyword found
     * anywhere in any entry gives true.
     */
    private boolean containsTitleKeyword(final AccessibilityEvent event) {
        List<CharSequence> textList = event.getText();
        if (textList == null || textList.isEmpty()) {
            return false;
        }
        for (CharSequence chars : textList) {
            if (chars == null) {
                continue;
            }
            String text = chars.toString();
            for (String keyword : titleKeywords) {
                if (text.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact names are checked first. Unknown names are loaded with a null class loader, which
     * means the bootstrap loader, and a name is accepted if it extends one of dialogClasses. A
     * class that cannot be loaded gives false.
     */
    private boolean isDialogClass(final String classString) {
        // Known dialog classes are kept in a list so they need no reflection later.
        for (String className : allowedDialogClasses) {
            if (className.equals(classString)) {
                return true;
            }
        }
        // If the class is not found in our list, then it is still possible that its an arbitrary dialog class. In this case we use reflection to check if it extends a
        // dialog class. If so, we store the name in the list, and next time we have to handle it again, we don't have to analyze it again.
        Class<?> componentClass;
        try {
            componentClass = Class.forName(classString, false, null);
        } catch (ClassNotFoundException e) {
            // the class cannot be loaded, so it cannot be checked
            return false;
        }
        for (String dialogClassName : dialogClasses) {
            try {
                Class<?> dialogClass = Class.forName(dialogClassName, false, null);
                if (dialogClass.isAssignableFrom(componentClass)) {
                    // Only positive results are cached, so a class that is not a dialog goes
                    // through reflection again on every call.
                    allowedDialogClasses.add(classString);
                    return true;
                }
                // else try next class
            } catch (ClassNotFoundException ignored) {
                continue;
            }
        }
        // not derived from any known dialog class
        return false;
    }

    /**
     * Returns true for a suppressed package after incrementing that package's counter, so each
     * dropped event is counted once.
     */
    private boolean checkSuppressedPackage(final String packageName) {
        if (systemUiPackages == null) {
            initSuppressedPackages();
        }
        for (String components : systemUiPackages) {
            if (components.equals(packageName)) {
                if (packageName.equals("com.android.systemui")) {
                    FsAccessibility.incrementSystemUiCount();
                } else if (packageName.equals("com.samsung.android.app.cocktailbarservice")) {
                    FsAccessibility.incrementCocktailBarCount();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any existing set with the two suppressed system packages.
     */
    private void initSuppressedPackages() {
        systemUiPackages = new HashSet<>();
        systemUiPackages.add("com.android.systemui");
        systemUiPackages.add("com.samsung.android.app.cocktailbarservice");
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Returning true marks ACTIVITY_DETECTED as handled; any other code returns false so the
        // handler falls back to its default handling.
        switch (msg.what) {
            case ACTIVITY_DETECTED:
                FsAccessibility.restoreActivity(this);
                return true;
            default:
                break;
        }
        return false;
    }
}
