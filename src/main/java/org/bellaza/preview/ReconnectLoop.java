/*
 * Repeats reconnection attempts on one scheduled worker thread, calling Dial.open and reporting
 * progress through Listener. Each schedule increments generation, so a task queued earlier finds a
 * mismatch and exits. attempt() dials outside the lock. On success it closes the loop and hands
 * the session to ready(). On failure it either stops as denied, stops as exhausted after 8
 * attempts, or schedules another try. The volatile fields are read by the UI without taking the
 * lock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ReconnectLoop implements AutoCloseable{interface Dial{WorldSession open(KoConnection.Operation operation)throws IOException;}
interface Listener{void changed();void ready(WorldSession session,KoConnection.Operation operation);}
/**
 * nextAt is in milliseconds on the monotonic nanoTime clock, so wall-clock changes do not shift
 * the countdown.
 */
private final Dial dial;private final Listener listener;private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();private ScheduledFuture<?>scheduled;private KoConnection.Operation operation;private int generation;volatile boolean closed;volatile boolean busy;volatile boolean denied;volatile boolean exhausted;volatile int attempts;volatile long nextAt;volatile String detail="Bağlantı kesildi. Yeniden bağlanılıyor…";
ReconnectLoop(Dial dial,Listener listener){this.dial=dial;this.listener=listener;}
/**
 * The first attempt waits 2 seconds.
 */
synchronized void start(){schedule(2000);}
private synchronized void schedule(long delay){if(closed)return;nextAt=System.nanoTime()/1_000_000+delay;int token=++generation;scheduled=worker.schedule(()->attempt(token),delay,TimeUnit.MILLISECONDS);listener.changed();}
/**
 * A manual retry does nothing while a dial is running or after a denial. An exhausted loop gets
 * its counter reset so another 8 tries are allowed.
 */
synchronized void now(){if(closed||busy||denied)return;if(scheduled!=null)scheduled.cancel(false);if(exhausted){attempts=0;exhausted=false;}schedule(0);}
/**
 * The lock is released during dial.open so that now() and close() stay responsive. If close() wins
 * the race, the new session is discarded. Delay example: after attempt 1 the wait is 2000<<1 =
 * 4000 ms, after attempt 3 it is 16000 ms, and after attempt 4 or later 2000<<4 = 32000 is capped
 * to 30000.
 */
private void attempt(int token){KoConnection.Operation current;synchronized(this){if(closed||token!=generation)return;busy=true;attempts++;current=new KoConnection.Operation();operation=current;detail="Oturum ve karakter bilgisi doğrulanıyor…";listener.changed();}WorldSession candidate=null;Exception cause;try{candidate=dial.open(current);synchronized(this){if(closed){candidate.closeTransport();current.close();return;}operation=null;closed=true;busy=false;worker.shutdown();listener.ready(candidate,current);return;}}catch(Exception exception){cause=exception;}current.close();if(candidate!=null)try{candidate.closeTransport();}catch(IOException ignored){}synchronized(this){if(closed)return;operation=null;busy=false;denied=!ReconnectContext.retryable(cause);exhausted=attempts>=8;detail=denied?"Sunucu oturumu geri yükleyemedi. Tekrar giriş yap.":exhausted?"Bağlantı kurulamadı. İnternet gelince tekrar deneyebilirsin.":"Sunucuya ulaşılamadı. Bağlantı bekleniyor…";/* exponential backoff, capped at 30 s */if(denied||exhausted)listener.changed();else schedule(Math.min(30000,2000L<<Math.min(attempts,4)));}}
/**
 * Closing the in-flight Operation lets a blocking dial end. shutdownNow interrupts the worker.
 */
@Override public synchronized void close(){closed=true;if(scheduled!=null)scheduled.cancel(false);if(operation!=null)operation.close();worker.shutdownNow();}}
