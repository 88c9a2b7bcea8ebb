package com.jk.project.limiter.service;

import java.util.concurrent.TimeUnit;

/**
 * Returns true when a request under key is within the window's limit.
 */
public interface LimiterService {
	
	/**
	 * 限流控制接口
	 * @param key  redis key
	 * @param times  限制的流控大小
	 * @param timeOut  获取redis 锁的超时时间（毫秒）
	 * @param unit   时间窗口的时间单位
	 * @param duration  时间窗口的间隔长度
	 */
	boolean tryAcquire(String key, int times, long timeOut, TimeUnit unit,int duration);
}
