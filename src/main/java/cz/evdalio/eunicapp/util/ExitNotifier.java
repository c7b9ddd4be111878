/*
 * Holds one process-wide exit flag in a lazily created single instance; the flag is volatile, so a
 * value set on one thread is seen by readers on other threads.
 */
package cz.evdalio.eunicapp.util;

public class ExitNotifier {

    private static ExitNotifier instance;
    volatile boolean exit = false;

    private ExitNotifier(){}

    public static ExitNotifier getInstance(){
        if (instance == null){
            instance = new ExitNotifier();
        }
        return instance;
    }


    public boolean isExitting() {
        return exit;
    }

    public void doExit(boolean exit) {
        this.exit = exit;
    }

}
