/*
 * Lazily created singleton whose daemon thread blocks in a native wait until the network address
 * changes, then calls every registered AddressChangedObserver. Observers live in a static list
 * guarded by OBSERVER_LOCK, so registration and notification never interleave. The thread ends for
 * good once the native wait returns false.
 */
package sconnect.system;

import java.util.ArrayList;
import java.util.List;

public class NetworkAddress implements Runnable {

    private static List<AddressChangedObserver> observers = new ArrayList<AddressChangedObserver>();
    private static final Object OBSERVER_LOCK = new Object();

    private Thread thread;

    private static NetworkAddress instance;

    static {
        System.loadLibrary("JniSys");
    }

    /**
     * Synchronized so that concurrent first calls create exactly one instance and one monitor
     * thread.
     */
    public static synchronized NetworkAddress getInstance(){
        if(instance ==null)
            instance = new NetworkAddress();
        return instance;
    }

    private NetworkAddress(){
        initialize();
    }

    private void initialize(){
        this.thread = new Thread(this);
        this.thread.setName("AddressChangedMonitor");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public void addObserver(AddressChangedObserver observer){
        synchronized(OBSERVER_LOCK){
            observers.add(observer);
        }
    }

    public void removeObserver(AddressChangedObserver observer){
        synchronized (OBSERVER_LOCK){
            observers.remove(observer);
        }
    }

    public static void onAddressChanged() {
        synchronized (OBSERVER_LOCK) {
            // Observers run while the lock is held, so another thread adding or removing an
            // observer waits until this notification pass finishes.
            for (AddressChangedObserver observer : observers) {
                observer.addressChanged();
            }
        }
    }

    private native boolean waitForAddressChange();

    @Override
    public void run() {
        while(true) {
            boolean result = waitForAddressChange();
            if(result == false) {
                return;
            }
            onAddressChanged();
        }
    }

    private static native boolean startMonitor();
    private static native boolean stopMonitor();
}
