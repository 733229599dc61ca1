/*
 * Stand-in for libsuperuser's Shell (eu.chainfire.libsuperuser), a device stand-in: the rooted
 * phone's shell is this machine's /bin/sh, and root means "id -u" prints 0 there. The root shell's
 * output includes its error messages, which the app reads to pick its fallbacks. The system
 * property device.bin names a folder standing for the phone's /system/bin (tools such as toybox),
 * put first on PATH.
 */
package eu.chainfire.libsuperuser;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /** Result callback; for {@link Builder#open} an exitCode of SHELL_RUNNING means a root shell is open. */
    public interface OnCommandResultListener {
        int SHELL_RUNNING = 0, SHELL_EXEC_FAILED = -3, SHELL_WRONG_UID = -4;

        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    /** Feeds the commands to one sh process; returns its output lines, or null if it can't start. */
    private static List<String> sh(String[] commands, boolean withErrors) {
        try {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh");
            if (withErrors) pb.redirectErrorStream(true);
            else pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            String bin = System.getProperty("device.bin");
            if (bin != null) pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
            Process p = pb.start();
            try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
                for (String c : commands) w.write(c + "\n");
                w.write("exit\n");
            }
            List<String> out = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) out.add(line);
            }
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** The plain (non-root) shell. */
    public static class SH {
        /** Runs one command; returns its stdout lines, or null if the shell can't start. */
        public static List<String> run(String command) {
            return sh(new String[]{command}, false);
        }
    }

    public static class SU {
        /** True when the shell answers and runs as uid 0. */
        public static boolean available() {
            List<String> out = run(new String[]{"id -u"});
            return out != null && out.contains("0");
        }

        /** Runs the commands in one root shell; returns its output lines, or null if it can't start. */
        public static List<String> run(String[] commands) {
            // Merges stderr into the output, unlike libsuperuser's SU.run, which leaves stderr
            // out.
            return sh(commands, true);
        }

        /** Same as {@link #run(String[])}. */
        public static List<String> run(List<String> commands) {
            return run(commands.toArray(new String[0]));
        }
    }

    /** Builds an interactive root shell; the options are accepted, the stand-in shell keeps its defaults. */
    public static class Builder {
        public Builder useSU() { return this; }

        public Builder setWantSTDERR(boolean want) { return this; }

        public Builder setWatchdogTimeout(int seconds) { return this; }

        public Builder setMinimalLogging(boolean minimal) { return this; }

        /** Runs the root check and reports it to the listener (through the caller's looper, if any). */
        public Interactive open(final OnCommandResultListener listener) {
            final List<String> out = SU.run(new String[]{"id -u"});
            final int code = out == null ? OnCommandResultListener.SHELL_EXEC_FAILED : out.contains("0")
                    ? OnCommandResultListener.SHELL_RUNNING : OnCommandResultListener.SHELL_WRONG_UID;
            Runnable report = () -> listener.onCommandResult(0, code, out);
            if (Looper.myLooper() != null) new Handler().post(report);
            else report.run();
            // The returned session can run no commands, unlike libsuperuser's Interactive.
            return new Interactive();
        }
    }

    /** An open shell session. */
    public static class Interactive {
    }
}
