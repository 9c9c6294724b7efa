/*
 * Tests the crash screen by throwing from a background thread and checking the screen, the crash
 * log file and the mail offered on close. The class runs under ExitRecordingRunner, which adds the
 * SystemExit interceptor to Robolectric's own. With the crash package instrumented, its
 * System.exit calls land in SystemExit.exit, which only stores the status. That status is static
 * and outlives a test, so the first test clears it before it starts.
 */
package com.siemens.configapp.activity.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.configapp.AppDriver;
import com.siemens.configapp.MainActivity;
import com.siemens.configapp.R;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * The crash screen ends the app with System.exit(1). So that the test JVM lives on, its package
 * is instrumented and that call is recorded here instead (the app's code is unchanged).
 */
@RunWith(MyCrashActivityTest.ExitRecordingRunner.class)
@Config(instrumentedPackages = "com.siemens.configapp.activity.crash")
public class MyCrashActivityTest {

    /**
     * Robolectric uses the interceptors returned by findInterceptors to redirect calls made by
     * instrumented code; this keeps its defaults and appends SystemExit.
     */
    public static class ExitRecordingRunner extends RobolectricTestRunner {
        public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // The defaults are copied into a new list so one more interceptor can be added.
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new SystemExit());
            return all;
        }
    }

    /** Records System.exit(status) made by instrumented code (loaded again inside the sandbox). */
    public static class SystemExit extends Interceptor {
        /**
         * Last status passed to exit, or null when none was recorded since it was last cleared.
         */
        static Integer status;

        public SystemExit() {
            // Matches calls to System.exit by class and method name.
            super(new MethodRef(System.class, "exit"));
        }

        static void exit(int code) {
            status = code;
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(SystemExit.class, "exit", type);
        }
    }

    /** A worker thread of the app fails: the runtime hands the exception to the default handler. */
    private static void crash(RuntimeException e) throws InterruptedException {
        // The exception leaves run(), so the JVM passes it to the default uncaught exception
        // handler on this thread; join waits until that handler has returned.
        Thread worker = new Thread(() -> {
            throw e;
        });
        worker.start();
        worker.join();
    }
    /** An uncaught exception writes the crash log and shows the crash screen; close mails the report and exits. */
    @Test
    public void uncaughtExceptionShowsTheCrashScreenAndMailsTheReport() throws Exception {
        // Cleared because an earlier test in the same JVM may have left a status.
        SystemExit.status = null;
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        crash(new IllegalStateException("worker failed", new ArithmeticException("/ by zero")));
        app.settle();
        app.print();
        assertTrue(app.current() instanceof MyCrashActivity);
        // The cause view shows the message of the thrown exception, not of its nested cause.
        assertEquals("worker failed", ((TextView) app.find("crashview_cause")).getText().toString());
        ListView stack = app.find("crashview_stacktrace_list");
        assertTrue(stack.getAdapter().getCount() > 0);

        // The crash log is looked for as the only file in the crash_log folder under external
        // storage.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "SIDRIVE_IQ_Config/crash_log").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The log holds the thrown message followed by a "Cause:" line with the nested exception's
        // message.
        assertTrue(log, log.contains("worker failed\nCause: / by zero\n"));
        assertTrue(log, log.contains("pkg_name=com.siemens.configapp\n"));

        app.click("crashview_btn_close");
        // app.external collects intents sent out of the app; the last one is taken as the chooser
        // started by close.
        Intent chooser = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail's body is the full crash log as written to the file.
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
        // exit(1) was recorded instead of ending the test JVM.
        assertEquals(Integer.valueOf(1), SystemExit.status);
    }

    /** A crash within 2 s of the last one opens no second crash screen (no restart loop). */
    @Test
    public void crashRightAfterACrashOpensNoSecondScreen() throws Exception {
        AppDriver app = AppDriver.bootToDeviceList(System.out, "MOTOR01");
        crash(new IllegalStateException("first"));
        // No settle runs between the two crashes, so the second falls inside the window and the
        // screen keeps the first cause.
        crash(new IllegalStateException("again"));
        app.settle();
        assertEquals("first", ((TextView) app.find("crashview_cause")).getText().toString());
        // Back from the crash screen leads to the device list, not to a second crash screen.
        app.back();
        assertTrue(app.current() instanceof MainActivity);
    }
}
