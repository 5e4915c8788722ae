package pcloud.streamcache;

public final class ReentrantGate {
  private boolean locked = false;
  private int depth = 0;
  
  public final long acquire(long waitTimeout) {
    
    synchronized(this) {
      depth += 1;
      if (depth <= 0) {
        return 100;
      }
      
      /* the given timeout is not applied; the gate always waits until it is released */
      long timeout = 0L;
      if (timeout == 0L) {
        locked = true;
        while (locked == true) {
          try {
            this.wait();
          } catch(java.lang.InterruptedException ie) {
            
          }
        }
        return 100;
      }
      
      long nTime = System.currentTimeMillis();
      long oTime = nTime;
      
      while (true) {
        try {
          do {
            this.wait(timeout);
            nTime = System.currentTimeMillis();
          } while ((nTime - oTime) < timeout);
          return 1001L;
        } catch(java.lang.InterruptedException ie) {
          
        }  
      }
    }
  }
  
  public final void release() {
    /* Within a synchronized block of this object (the lock) */
    synchronized(this) {
      this.depth -= 1;
      if (this.depth > 0) {
        /* do nothing */
      } else {
        locked = false;

        this.notifyAll();
      }
    }
  }
}
