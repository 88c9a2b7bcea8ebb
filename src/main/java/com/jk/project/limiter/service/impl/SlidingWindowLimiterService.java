/*
 * Implements LimiterService by passing each call unchanged to the injected processor, which counts
 * requests per key in a Redis sorted-set window guarded by a lock.
 */
package com.jk.project.limiter.service.impl;

import com.jk.project.limiter.processor.SlidingWindowLimiterProcessor;
import com.jk.project.limiter.service.LimiterService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class SlidingWindowLimiterService implements LimiterService{
	
	/**
	 * Filled by Spring injection; it must be set before tryAcquire is called.
	 */
	@Autowired
	SlidingWindowLimiterProcessor processor;

	@Override
	public boolean tryAcquire(String key, int times, long timeOut, TimeUnit unit, int duration) {
		 return processor.tryAcquire( key,  times,  timeOut,  unit, duration);
	}



}
