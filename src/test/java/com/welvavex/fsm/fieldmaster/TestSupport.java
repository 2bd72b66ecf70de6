package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.welvavex.fsm.fieldmaster.activity.LoginActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskClosePhotoActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderSignatureActivity;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.volly.VollyServerCallService;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server on a free port of this machine and points the region hosts at it,
 * signs in through the login screen, and runs the main looper while background calls finish.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer startServer() throws Exception {
        // The file provider keeps the files folder of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        StubServer server = new StubServer(Paths.get(StubServer.DEFAULT_SEED), 0);
        server.start();
        Context context = ApplicationContextProvider.getContext();
        new ObscuredSharedPreferences(context, context.getSharedPreferences("region_pref", Context.MODE_PRIVATE)).edit()
                .putString("region", context.getString(R.string.europe))
                .putString("HOSTNAME", "https://eugm.fsm-host.example:" + server.getPort())
                .putString("TID_HOSTNAME", "https://api.fsm-api.example:" + server.getPort() + "/t/fsm-api.example/gm/eu")
                .commit();
        return server;
    }

    /**
     * Waits until the app's background calls have finished, then stops the server: a call still
     * running when the test ends would report to an application that is gone.
     */
    public static void stop(StubServer server) throws Exception {
        waitForCalls();
        // Volley's calls end when their answer has been handed to the main thread.
        Field queue = VollyServerCallService.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            waitFor(() -> {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        }
        server.stop();
    }

    /** Waits until every provider's queue of background calls is idle and empty. */
    public static void waitForCalls() throws Exception {
        Field executors = ServiceHelperBase.class.getDeclaredField("EXECUTORS");
        executors.setAccessible(true);
        Map<?, ?> queues = (Map<?, ?>) executors.get(null);
        waitFor(() -> {
            for (Object each : queues.values()) {
                ThreadPoolExecutor calls = (ThreadPoolExecutor) each;
                if (calls.getActiveCount() > 0 || !calls.getQueue().isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Signs in through LoginActivity and returns the intent it opens the main menu with. */
    public static Intent signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent next = nextStarted(login);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the next activity that the given one starts by class (permission requests aside). */
    public static Intent nextStarted(Activity activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Takes a photo with the camera app and crops it, as the photo screens ask. */
    public static void takePhoto(Activity screen) throws Exception {
        screen.findViewById(R.id.task_close_takepicture).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme()); // the camera app writes through the provider
        try (OutputStream out = screen.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropping = nextStarted(screen);
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
        shadowOf(screen).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Draws a stroke on the signature pad and saves it. */
    public static void sign(WorkOrderSignatureActivity signature) {
        View pad = ((ViewGroup) signature.findViewById(R.id.signature_pad_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.signature_pad_save).performClick();
    }

    /** Has the customer sign from the close screen. */
    public static void signTask(TaskCloseActivity close) {
        close.findViewById(R.id.task_close_signature).performClick();
        sign(Robolectric.buildActivity(WorkOrderSignatureActivity.class, nextStarted(close)).setup().get());
    }

    /** Takes a closure photo with these notes from the close screen. */
    public static void takeClosePhoto(TaskCloseActivity close, String notes) throws Exception {
        close.findViewById(R.id.task_close_add_photo).performClick();
        TaskClosePhotoActivity photo = Robolectric.buildActivity(TaskClosePhotoActivity.class, nextStarted(close)).setup().get();
        takePhoto(photo);
        ((EditText) photo.findViewById(R.id.task_close_photonotes)).setText(notes);
        photo.findViewById(R.id.task_close_photocapture).performClick();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
