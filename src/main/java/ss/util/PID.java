package ss.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Process id, pid lock file and single-instance port lock. */
public class PID {
    private static ServerSocket portLock;
    private final File file;

    public PID(File f) {
        file = f;
    }

    public static int getPID() {
        return (int) ProcessHandle.current().pid();
    }

    /** Binds 127.0.0.1:port as a single-instance lock; throws when another instance holds it. */
    public static void setPortLock(String name, int port) {
        try {
            portLock = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(name + " already running: lock port " + port + " is in use", e);
        }
    }

    public static void releasePortLock() {
        try {
            if (portLock != null)
                portLock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        portLock = null;
    }

    /** The pid recorded in the lock file when that process is still alive, else 0. */
    public int checkLock() {
        try {
            if (!file.exists())
                return 0;
            long pid = Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false) ? (int) pid : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes our pid to the lock file. */
    public void createLock() {
        try {
            Files.write(file.toPath(), (getPID() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write lock file " + file.getAbsolutePath(), e);
        }
    }

    public void releaseLock() {
        file.delete();
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
