package com.jk.project.limiter.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.jk.project.limiter.annotation.EnableLimiterComponent;
import com.jk.project.limiter.redis.RedisFactory;
import com.jk.project.limiter.service.LimiterService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * spring.redis 配置测试
 */
class LimiterRedisAutoConfigurationTest {

	@EnableLimiterComponent
	static class App {
	}

	private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

	@Test
	void sentinelNodeWithoutPortFailsTheStart() {
		runner.withPropertyValues("spring.redis.sentinel.master=m", "spring.redis.sentinel.nodes=127.0.0.1")
			.run(context -> assertThat(ExceptionUtils.getThrowableList(context.getStartupFailure()))
				.anyMatch(e -> e instanceof IllegalStateException && e.getMessage().contains("'127.0.0.1'")));
	}

	@Test
	void malformedUrlFailsTheStart() {
		runner.withPropertyValues("spring.redis.url=redis://bad host:6379")
			.run(context -> assertThat(ExceptionUtils.indexOfThrowable(context.getStartupFailure(),
					IllegalArgumentException.class)).isNotNegative());
	}

	@Test
	void urlAndTimeoutReachTheStandaloneFactory() {
		runner.withPropertyValues("spring.redis.url=redis://user:secret@127.0.0.1:6379", "spring.redis.timeout=1234")
			.run(context -> {
				assertThat(context).hasNotFailed();
				JedisConnectionFactory factory = (JedisConnectionFactory) RedisFactory.getInstance()
					.getStringRedisTemplate()
					.getConnectionFactory();
				assertThat(factory.getHostName()).isEqualTo("127.0.0.1");
				assertThat(factory.getPort()).isEqualTo(6379);
				assertThat(factory.getPassword()).isEqualTo("secret");
				assertThat(factory.getTimeout()).isEqualTo(1234);
			});
	}

	@Test
	void passwordReachesRedisInClusterAndStandaloneModes() {
		// a single-node cluster with requirepass secret on port 7000, started as .ci/run does
		for (String mode : new String[] { "spring.redis.cluster.nodes=127.0.0.1:7000", "spring.redis.port=7000" }) {
			runner.withPropertyValues(mode, "spring.redis.password=secret").run(context -> {
				String key = "test:" + UUID.randomUUID();
				assertThat(context.getBean(LimiterService.class).tryAcquire(key, 1, 500, TimeUnit.MINUTES, 1)).isTrue();
				assertThat(RedisFactory.getInstance().getRedisson().getKeys().countExists(key)).isEqualTo(1);
			});
		}
	}
}
