/*
 * Caches the wall-clock time in milliseconds so callers read an atomic value instead of calling
 * System.currentTimeMillis on every use, while a daemon scheduled thread rewrites that value. The
 * holder class creates one instance with a 500 ms period when currentTimeMillis first touches it,
 * so readings may trail real time by about one period.
 */
package com.jk.project.limiter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 由后台线程定时刷新的毫秒时钟缓存
 */

public class UnstableTimer {



    private long precision;

    private final AtomicLong now = new AtomicLong();


    private UnstableTimer(long precision){

        this.precision = precision;
        // Seeded before scheduling because the first refresh runs only after a 1 ms delay; without
        // this, an early read would return 0.
        now.set(System.currentTimeMillis());
        initWatch();

    }


    public static class WatchHolder{

        private static volatile UnstableTimer instance = new UnstableTimer(500);

    }


    void initWatch(){

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r->{

            Thread t = new Thread(r,"system.currentTimeMillis");
            // A daemon thread, so this never-cancelled refresh task does not keep the JVM alive.
            t.setDaemon(true);
            return t;

        });

        scheduler.scheduleAtFixedRate(()->{

            now.set(System.currentTimeMillis());

        },1,precision,TimeUnit.MILLISECONDS);

    }

    public static long currentTimeMillis(){

        return WatchHolder.instance.now.get();


    }

    public static void main(String[] args) {


        currentTimeMillis();
    }
}
