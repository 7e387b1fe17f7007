package t3.utils;

/**
 * A daemon worker thread with a name, so background work never keeps the program alive after the
 * main window closes and shows up readably in thread dumps and logs.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable runnable, String name) {
        super(runnable, name);
        setDaemon(true);
    }
}
