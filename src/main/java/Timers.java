/**
 * Keeps fourteen countdown slots, each an absolute deadline in triggerTimes plus a running flag.
 * start stores the current time plus the delay and marks the slot running. isActive stays true
 * until the clock passes the deadline, then clears the flag on that first late check. start
 * ignores slots of 14 or more, and isActive reports them inactive; the constructor and reset clear
 * every slot.
 */
public class Timers {

  public long[] triggerTimes = null;

  public boolean[] running = null;
  
  public static final byte timerSlot0 = 0;

  public static final byte timerSlot1 = 1;

  public static final byte timerSlot2 = 2;

  public static final byte timerSlot3 = 3;

  public static final byte timerSlot4 = 4;

  public static final byte timerSlot5 = 5;

  public static final byte timerSlot6 = 6;

  public static final byte timerSlot7 = 7;

  public static final byte timerSlot8 = 8;

  public static final byte timerSlot9 = 9;

  public static final byte timerSlot10 = 10;

  public static final byte timerSlot11 = 11;

  public static final byte timerSlot12 = 12;

  public static final byte timerSlot13 = 13;

  public static final byte timerSlot14 = 14;
  
  public Timers() {
    reset();
  }

  public void reset() {
    triggerTimes = new long[14];
    running = new boolean[14];

    for (byte i=0; i<14; i++) {
      triggerTimes[i] = 0;
      running[i] = false;
    }
  }
  
  public boolean isActive(byte slot) {
    if(slot >= 14 ) return false;
    if(running[slot] == false ) return false;
    long now = System.currentTimeMillis();
    if(now > triggerTimes[slot]){
      running[slot] = false;
      return false;
    }else
      return true;
  }

  public void start(byte slot,long delay) {
    if(slot >= 14 ) return;
    triggerTimes[slot] =  System.currentTimeMillis()+delay;
    running[slot] = true;
  }
}
