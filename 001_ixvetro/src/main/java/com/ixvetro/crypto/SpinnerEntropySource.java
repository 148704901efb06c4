package com.ixvetro.crypto;

/**
 * A simple class to get entropy from the uncertainty of thread
 * scheduling.  A separate thread is started and allowed to count for
 * the number of milliseconds specified by <i>sleepTime</i>.  The count
 * is then returned.
 */
public class SpinnerEntropySource extends EntropySource
					  implements Runnable  {
  
  private int count;
  private volatile boolean stop;
  private int sleepTime;
  private static final int DEFAULT_SLEEP_TIME = 100;
  
  public SpinnerEntropySource() { 
    this(DEFAULT_SLEEP_TIME);
  }
  
  public SpinnerEntropySource(int sleepTime) {  
    setSleepTime(sleepTime);
  }
  
  /**
   * @param sleepTime   the number of milliseconds to sleep
   *                    each time a byte is generated (must be at least 1)
   */
  public synchronized void setSleepTime(int sleepTime) {
    if (sleepTime < 1) 
      throw new IllegalArgumentException("sleepTime=" + sleepTime);
    this.sleepTime = sleepTime;
  }
  
  public int getSleepTime() { return sleepTime; }
 
  /**
   * @return  the lowest eight bits of the number count obtained during the
   *          last period of time specified by sleepTime.
   * @see #setSleepTime
   */
  public synchronized byte generateByte() { 
    // count is never negative, so % 256 keeps its low eight bits. For example, a count of 1000
    // gives 232, which is -24 as a byte.
    return (byte) (getCount() % 256) ; 

  }
  
  private synchronized int getCount() { 
    Thread t = new Thread(this);
    // Resets the flag and counter before the thread starts, so each period counts from zero.
    stop = false;
    count = 0;
    t.start();
    // An interrupted sleep ends the period early and yields a smaller count.
    try { Thread.sleep(sleepTime); } catch (InterruptedException ex) {}
    stop = true;
    // Joins repeatedly until the thread has really died, because an interrupt can end join early.
    // Interrupts are discarded.
    do { 
      try { t.join(); } catch (InterruptedException ex) {}
    } while (t.isAlive());
    return count;
  }

  public void run() { 
    while (!stop) { count++; Thread.yield();}  
  }
  
  public void clear() {} 
  
  public String toString() { return "{ sleepTime = " + sleepTime + " }"; }
    
}
