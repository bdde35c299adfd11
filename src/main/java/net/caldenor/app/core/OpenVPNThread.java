/*
 * Starts the OpenVPN program as a child process with the given arguments, putting the native
 * library dir on LD_LIBRARY_PATH and setting TMPDIR. Once the process has started, its stdin is
 * available through getOpenVPNStdin. A helper thread logs its combined output while run waits for
 * it to exit. Afterwards the process is destroyed, and unless setReplaceConnection was called
 * first, the NOPROCESS state is reported and the service is told.
 */
package net.caldenor.app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.caldenor.app.R;

/**
 * Runs the OpenVPN process until it ends or the thread is interrupted. Its output goes to the log.
 */
public class OpenVPNThread implements Runnable {
    private final OpenVPNService mService;
    private final String[] mArgv;
    private final String mNativeDir;
    private final String mTmpDir;
    /**
     * Completed with the process's stdin after a successful start, or exceptionally when starting
     * fails; getOpenVPNStdin blocks until one of the two happens.
     */
    private final CompletableFuture<OutputStream> mStdin = new CompletableFuture<>();
    /**
     * Written by another thread and read in run's finally block, hence volatile.
     */
    private volatile boolean mNoProcessExitStatus = false;

    public OpenVPNThread(OpenVPNService service, String[] argv, String nativelibdir, String tmpdir) {
        mService = service;
        mArgv = argv;
        mNativeDir = nativelibdir;
        mTmpDir = tmpdir;
    }

    /**
     * A replaced connection ends without reporting that no process runs: the new one is starting.
     */
    public void setReplaceConnection() {
        mNoProcessExitStatus = true;
    }

    /**
     * Waits until the process has started.
     */
    public OutputStream getOpenVPNStdin() throws ExecutionException, InterruptedException {
        return mStdin.get();
    }

    @Override
    public void run() {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(mArgv);
            Map<String, String> env = pb.environment();
            String libraryPath = env.get("LD_LIBRARY_PATH");
            env.put("LD_LIBRARY_PATH", libraryPath == null ? mNativeDir : mNativeDir + ":" + libraryPath);
            env.put("TMPDIR", mTmpDir);
            // Merging stderr into stdout lets one reader drain both, so neither pipe fills up and
            // stalls the process.
            pb.redirectErrorStream(true);
            process = pb.start();
            mStdin.complete(process.getOutputStream());

            Process output = process;
            Thread logger = new Thread(() -> logOutput(output), "OpenVPNProcessOutput");
            logger.start();

            int exitvalue = process.waitFor();
            // Joining first means every output line is logged before the exit value and the
            // NOPROCESS state.
            logger.join();
            if (exitvalue != 0)
                VpnStatus.logError("OpenVPN exited with exit value " + exitvalue);
        } catch (IOException e) {
            VpnStatus.logException("Error starting OpenVPN", e);
            mStdin.completeExceptionally(e);
        } catch (InterruptedException e) {
            VpnStatus.logInfo("OpenVPN process stopped");
        } finally {
            if (process != null)
                process.destroy();
            if (!mNoProcessExitStatus) {
                VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
                mService.openvpnStopped();
            }
        }
    }

    private void logOutput(Process process) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null)
                VpnStatus.logInfo("P:" + line);
        } catch (IOException e) {
            // the stream closes with the process
        }
    }
}
