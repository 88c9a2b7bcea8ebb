package com.jk.project.limiter.redis;

import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 进程内唯一的 Redis 客户端持有者
 */
public class RedisFactory {

	private static final RedisFactory INSTANCE = new RedisFactory();

	private volatile RedissonClient redisson;

	private volatile RedisTemplate<byte[], byte[]> redisTemplate;

	private volatile StringRedisTemplate stringRedisTemplate;

	private RedisFactory() {
	}

	public static RedisFactory getInstance() {
		return INSTANCE;
	}

	public RedissonClient getRedisson() {
		return redisson;
	}

	public void setRedisson(RedissonClient redisson) {
		this.redisson = redisson;
	}

	public void setRedisTemplate(RedisTemplate<byte[], byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public StringRedisTemplate getStringRedisTemplate() {
		return stringRedisTemplate;
	}

	public void setStringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
		this.stringRedisTemplate = stringRedisTemplate;
	}
}
