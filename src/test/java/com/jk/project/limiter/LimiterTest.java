package com.jk.project.limiter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jk.project.limiter.annotation.Limiter;
import com.jk.project.limiter.aspect.LimiterHandler;
import com.jk.project.limiter.example.LimiterExample;
import com.jk.project.limiter.redis.RedisFactory;
import com.jk.project.limiter.service.LimiterService;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

/**
 * 限流组件测试：注解方法、key 构造与滑动窗口
 */
@SpringBootTest(classes = { LimiterExample.class, LimiterTest.Methods.class })
class LimiterTest {

	static class Counted {

		@Limiter(keyParmeters = "#p[0]", times = 1)
		public String open(String name) {
			return name;
		}

		@Limiter(value = "hi:{}", keyParmeters = "#p[0]", times = 1)
		public String valueOnly(String name) {
			return name;
		}
	}

	static class Methods {

		@Bean
		Counted counted() {
			return new Counted();
		}
	}

	@Autowired
	LimiterExample.Greeter greeter;

	@Autowired
	Counted counted;

	@Autowired
	LimiterService limiterService;

	private static String unique() {
		return UUID.randomUUID().toString();
	}

	@Test
	void secondCallForSameKeyIsDeniedAndOtherKeysRun() {
		String name = unique();
		assertThat(greeter.greet(name)).isEqualTo("hello, " + name);
		assertThatThrownBy(() -> greeter.greet(name)).isInstanceOf(RuntimeException.class)
			.hasMessageContaining("greet:" + name)
			.hasMessageContaining("500");
		String other = unique();
		assertThat(greeter.greet(other)).isEqualTo("hello, " + other);
	}

	@Test
	void blankKeyPatternNeverLimits() {
		String name = unique();
		for (int i = 0; i < 3; i++) {
			assertThat(counted.open(name)).isEqualTo(name);
		}
	}

	@Test
	void valueAloneIsTheKeyPattern() {
		String name = unique();
		assertThat(counted.valueOnly(name)).isEqualTo(name);
		assertThatThrownBy(() -> counted.valueOnly(name)).hasMessageContaining("hi:" + name);
	}

	@Test
	void buildKeyFillsPatternFromArguments() {
		assertThat(LimiterHandler.buildKey("user:{}:{}", new String[] { "#p[0]", "#p[1]" }, new Object[] { 42, "x" }))
			.isEqualTo("user:42:x");
		assertThat(LimiterHandler.buildKey("all:{}", new String[0], new Object[] { 42 })).isEqualTo("all:{}");
	}

	@Test
	void windowAdmitsAgainOnceItHasPassed() throws InterruptedException {
		String key = "test:" + unique();
		assertThat(limiterService.tryAcquire(key, 1, 500, TimeUnit.SECONDS, 1)).isTrue();
		assertThat(limiterService.tryAcquire(key, 1, 500, TimeUnit.SECONDS, 1)).isFalse();
		// the cached clock may lag up to 500 ms behind the real one
		Thread.sleep(1600);
		assertThat(limiterService.tryAcquire(key, 1, 500, TimeUnit.SECONDS, 1)).isTrue();
	}

	@Test
	void callsWithinOneSecondAreEachCounted() {
		String key = "test:" + unique();
		int admitted = 0;
		for (int i = 0; i < 5; i++) {
			admitted += limiterService.tryAcquire(key, 2, 500, TimeUnit.MINUTES, 1) ? 1 : 0;
		}
		assertThat(admitted).isEqualTo(2);
	}

	@Test
	void lockHeldElsewherePastTimeOutDenies() {
		String key = "test:" + unique();
		RLock lock = RedisFactory.getInstance().getRedisson().getLock("rlock:" + key);
		CompletableFuture.runAsync(lock::lock).join();
		try {
			assertThat(limiterService.tryAcquire(key, 5, 100, TimeUnit.MINUTES, 1)).isFalse();
		} finally {
			lock.forceUnlock();
		}
		assertThat(limiterService.tryAcquire(key, 5, 100, TimeUnit.MINUTES, 1)).isTrue();
	}

	@Test
	void cachedClockStaysWithinItsPrecision() throws InterruptedException {
		UnstableTimer.currentTimeMillis();
		Thread.sleep(1200);
		long lag = System.currentTimeMillis() - UnstableTimer.currentTimeMillis();
		assertThat(lag).isBetween(0L, 550L);
	}
}
