package com.jk.project.limiter.processor;

import com.jk.project.limiter.UnstableTimer;
import com.jk.project.limiter.redis.RedisFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;

public class SlidingWindowLimiterProcessor {

	private static final Logger logger = LoggerFactory.getLogger(SlidingWindowLimiterProcessor.class);
	private static final ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
 
	/**
	 * 检查当前请求是否允许通过
	 * 
	 * @param key      redis key
	 * @param timeOut  获取redis 锁的超时时间（毫秒）
	 * @param unit     时间窗口的时间单位
	 * @param duration 时间窗口的间隔长度
	 * @param times    允许范围内的请求量
	 */
	public boolean tryAcquire(String key, int times, long timeOut, TimeUnit unit, int duration) {
		
		String lockKey = String.format("rlock:%s", key);
		RLock lock = RedisFactory.getInstance().getRedisson().getLock(lockKey);

		try {
			// A lock not obtained within timeOut milliseconds is treated as a denial, not a wait.
			if (!lock.tryLock(timeOut, TimeUnit.MILLISECONDS)) {
				return false;
			}

			return check(key, duration, times, unit);

		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			// 只释放当前线程持有的锁
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}

	}

	/**
	 * 计算请求量，并判断是否超限
	 */
	private boolean check(String key, int duration, int times, TimeUnit unit) {

		boolean acquire = false;
		long now = UnstableTimer.currentTimeMillis();
		StringRedisTemplate template = RedisFactory.getInstance().getStringRedisTemplate();
		ZSetOperations<String, String> opsForZSet = template.opsForZSet();

		// 窗口时长转为毫秒
		long durationOfMill = unit.toMillis(duration);

		Date d = new Date(now);
		// 移除窗口之外的记录
		opsForZSet.removeRangeByScore(key, 0, now - durationOfMill);
		// 请求量
		Long count = opsForZSet.zCard(key);
		// Added even when denied. Members are the time to the second plus a random id, so each
		// request has its own entry.
		opsForZSet.add(key, df.get().format(d) + ":" + UUID.randomUUID(),now);

		// An idle key expires one window after its latest request.
		template.expire(key, durationOfMill, TimeUnit.MILLISECONDS);
		// count excludes this request: with times 3 and three entries, 3 > 3 fails.
		if (times > count) {
			acquire = true;
		}

		return acquire;

	}

}
