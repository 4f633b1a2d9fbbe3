// Stand-in for Chaquopy's Python class (its runtime is Android-native and not served for the JVM):
// it runs the app's Python modules for real in one python3 process per JVM, with the module
// folders on PYTHONPATH. Each call goes to that process as a line of JSON and comes back as one.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class Python {
    private static final String DRIVER = String.join("\n",
            "import sys, json, importlib",
            "out, sys.stdout = sys.stdout, sys.stderr",
            "for line in sys.stdin:",
            "    module, attr, args = json.loads(line)",
            "    try:",
            "        reply = {'value': str(getattr(importlib.import_module(module), attr)(*args))}",
            "    except Exception as e:",
            "        reply = {'error': type(e).__name__ + ': ' + str(e)}",
            "    print(json.dumps(reply), file=out, flush=True)");

    private static Python instance;
    private final PrintWriter requests;
    private final BufferedReader replies;

    private Python(Process process) {
        requests = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null)
            throw new IllegalStateException("Python already started");
        try {
            instance = new Python(new ProcessBuilder("python3", "-u", "-c", DRIVER)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start());
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not be started", e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null)
            throw new IllegalStateException("Python is not started");
        return instance;
    }

    /**
     * In this stub the module is not imported here, only on the first call made through it, so a
     * missing module shows up as a PyException from that call. Chaquopy's getModule imports at
     * once and throws on the spot.
     */
    public PyObject getModule(String name) {
        return new PyObject(this, name, "<module '" + name + "'>");
    }

    synchronized String call(String module, String attr, Object[] args) {
        try {
            requests.println(new JSONArray().put(module).put(attr).put(new JSONArray(args)));
            String line = replies.readLine();
            if (line == null)
                throw new IllegalStateException("python3 has exited");
            JSONObject reply = new JSONObject(line);
            if (reply.has("error"))
                throw new PyException(reply.getString("error"));
            // This stub returns only the str() of a result, not the value itself as Chaquopy does.
            return reply.getString("value");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
