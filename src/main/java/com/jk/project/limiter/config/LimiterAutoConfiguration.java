/*
 * Registers the sliding-window LimiterService and its processor as beans. It also builds
 * providerRefs, the map the limiter aspect uses to find a service by the class named in
 * Limiter.provider.
 */
package com.jk.project.limiter.config;

import com.jk.project.limiter.processor.SlidingWindowLimiterProcessor;
import com.jk.project.limiter.service.LimiterService;
import com.jk.project.limiter.service.impl.SlidingWindowLimiterService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * 限流器的 bean 配置
 *
 */
public class LimiterAutoConfiguration {



	@Bean
	public LimiterService slidingWLimiter(){
		return new SlidingWindowLimiterService();
	}


	@Bean
	public SlidingWindowLimiterProcessor slidingWindowLimiterProcessor(){
		return new SlidingWindowLimiterProcessor();
	}

	@Bean
	@Lazy
	public Map<Class<? extends LimiterService>, LimiterService> providerRefs(List<LimiterService> providers) {

		// Keys come from getClass of each bean; two beans of the same concrete class would make
		// toMap throw IllegalStateException.
		return providers.stream()
			.collect(Collectors.toMap(LimiterService::getClass, Function.identity()));
	}

}
