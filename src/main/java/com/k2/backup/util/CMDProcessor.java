package com.k2.backup.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import eu.chainfire.libsuperuser.Shell;

/**
 * Tool checks through the shell, and plain (non-root) shell commands through sh.
 */
public class CMDProcessor {

    public final SH sh = new SH();

    /**
     * Path of the busybox binary, or null when it is not on the PATH.
     */
    public static String busybox() {
        return which("busybox");
    }

    public static boolean isBusyBoxInstalled() {
        return busybox() != null;
    }

    public static boolean isToyBoxInstalled() {
        return which("toybox") != null;
    }

    public static boolean isSELinuxEnforcing() {
        List<String> out = Shell.SH.run("getenforce");
        // getenforce prints one word. No output at all, or a null result, counts as not enforcing.
        return out != null && !out.isEmpty() && out.get(0).trim().equalsIgnoreCase("Enforcing");
    }

    private static String which(String tool) {
        // command -v prints the path when the tool exists and prints nothing when it does not. An
        // empty list therefore means the tool is not installed.
        List<String> out = Shell.SH.run("command -v " + tool);
        return out == null || out.isEmpty() ? null : out.get(0).trim();
    }

    public static class CommandResult {
        public final String stdout;

        CommandResult(String stdout) {
            this.stdout = stdout;
        }
    }

    public static class SH {
        /**
         * Runs command with /bin/sh and waits; stdout is "" when it cannot start.
         */
        public CommandResult runWaitFor(String command) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                Process process = new ProcessBuilder("/bin/sh", "-c", command).start();
                InputStream in = process.getInputStream();
                byte[] buf = new byte[4096];
                int len;
                // Only stdout is collected. Anything the command writes to stderr never appears in
                // CommandResult.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            // After a failed or interrupted run, this holds whatever was read so far, which may be
            // nothing.
            return new CommandResult(out.toString());
        }
    }
}
