package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host example: it plays AIR's part for one extension and prints what happens.
 *
 * mvn -q test -Dtest=AirHost -Dext=com.zalvolio.udid.MyExtension -Dcalls='[["getUUID"],["isTestVersion"]]'
 *
 * It starts the AIR application's activity under Robolectric, loads the extension by class name,
 * creates its context and makes each call to "command" (a JSON string is an AS3 String, an integer
 * an int, another number a Number, a boolean a Boolean). After each call it lets the main looper and background tasks run,
 * then prints the return value, each dispatched event, each activity started and each dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
    /** Events dispatched to AS3, as "code level". */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public Activity activity;
    public FREExtension extension;
    public FREContext context;
    /**
     * Null when the context offers no "command" function; call checks this.
     */
    private FREFunction command;
    /**
     * An index into ShadowDialog's shown list, so dialogs shown while the activity was set up are
     * never reported.
     */
    private int dialogsSeen;

    /** Starts the AIR activity, then loads the extension and creates its context. */
    public static AirHost start(String extensionClass) throws Exception {
        AirHost host = new AirHost();
        // The user granted the phone-state permission that the manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The activity must be set up before the extension is created: AppEntry's onCreate makes
        // it the AIR activity and clears the result listeners, which would drop any the extension
        // had added.
        host.activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        // The listener is static, so a later start takes the events away from an earlier host.
        FREContext.setStatusEventListener((code, level) -> host.events.add(code + " " + level));
        host.dialogsSeen = ShadowDialog.getShownDialogs().size();

        // The extension class needs a no-argument constructor.
        host.extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        host.extension.initialize();
        host.context = host.extension.createContext("");
        host.command = host.context.getFunctions().get("command");
        return host;
    }

    /** Calls "command" with these arguments, then lets the app run; returns what it returned. */
    public FREObject call(Object... args) {
        if (command == null) throw new IllegalStateException("the extension offers no function \"command\"");
        // An argument of another type, such as null, leaves its slot null.
        FREObject[] params = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof String) params[i] = FREObject.newObject((String) arg);
            else if (arg instanceof Integer) params[i] = FREObject.newObject((Integer) arg);
            else if (arg instanceof Number) params[i] = FREObject.newObject(((Number) arg).doubleValue());
            else if (arg instanceof Boolean) params[i] = FREObject.newObject((Boolean) arg);
        }
        FREObject result = command.call(context, params);
        // Status events are posted to the main looper, so they reach events only once this has
        // run.
        idle();
        return result;
    }

    /** Runs the main looper and the background tasks until both are quiet. */
    public static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Three quiet rounds in a row are needed, since work handed between the pool and the main
        // looper can look finished for a moment; while work keeps coming this never returns.
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 10 : 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Android fires the next alarm: its PendingIntent's broadcast reaches the receiver the manifest
     * declares, a new instance for each broadcast as Android makes (Robolectric would reuse one).
     */
    public static void fireNextAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // An alarm must be scheduled and its intent must name the receiver's component, or this
        // throws a NullPointerException.
        Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        for (ShadowApplication.Wrapper declared : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = declared.getBroadcastReceiver();
            if (receiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                // A new instance for each broadcast needs a no-argument constructor.
                receiver.getClass().getDeclaredConstructor().newInstance().onReceive(app, intent);
                idle();
                return;
            }
        }
        throw new IllegalStateException("no receiver declared for " + intent);
    }

    /** The activities started since the last look, as their intents. */
    public List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<Intent>();
        // getNextStartedActivity takes each intent off the queue, so each is reported once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** The dialogs shown since the last look, as "title: message". */
    public List<String> shownDialogs() {
        List<String> shown = new ArrayList<String>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog instanceof AlertDialog) {
                // Only an AlertDialog has a message; any other dialog gives its title, which may
                // print as "null".
                shown.add(shadowOf(dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                shown.add(String.valueOf(shadowOf(dialog).getTitle()));
            }
        }
        return shown;
    }

    @Test
    public void run() throws Exception {
        String ext = System.getProperty("ext"), calls = System.getProperty("calls");
        // Both system properties are required.
        if (ext == null || calls == null) {
            throw new IllegalArgumentException("usage: mvn -q test -Dtest=AirHost -Dext=<MyExtension class> -Dcalls='<JSON array of calls>'");
        }
        // A new host is started for the run, not this test instance.
        AirHost host = start(ext);
        System.out.println("loaded " + ext);
        JSONArray list = new JSONArray(calls);
        for (int i = 0; i < list.length(); i++) {
            JSONArray call = list.getJSONArray(i);
            Object[] args = new Object[call.length()];
            for (int j = 0; j < args.length; j++) args[j] = call.get(j);
            FREObject result = host.call(args);
            System.out.println("call " + call + " -> " + result);
            for (String event : host.events) System.out.println("  event " + event);
            // Cleared after each call so each event is printed under the call that caused it.
            host.events.clear();
            for (Intent intent : host.startedActivities()) System.out.println("  activity started " + intent);
            for (String dialog : host.shownDialogs()) System.out.println("  dialog " + dialog);
        }
    }
}
