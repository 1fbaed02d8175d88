package com.sylevo.app;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as Android would. It starts MainActivity with the deep link
 * start.link (or none), then plays the web shell for one plugin call, start.method with the JSON
 * options start.options, and prints the script that the host pushed into the page and the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Running this class through JUnit lets the Robolectric runner set up Android. Any failure
     * prints its trace and exits with 1.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String link = System.getProperty("start.link", "");
        // An empty start.link means a plain launch without a deep link.
        MainActivity activity = WebShell.launch(link.isEmpty() ? null : link);
        System.out.println("Pushed into the page: " + WebShell.lastScript(activity));
        String method = System.getProperty("start.method", "getStartupSession");
        String options = System.getProperty("start.options", "{}");
        // An empty start.options falls back to {}, since the JSONObject constructor rejects an
        // empty string.
        System.out.println(method + " answered: " + WebShell.call(activity, method, options.isEmpty() ? "{}" : options).toString(2));
    }
}
