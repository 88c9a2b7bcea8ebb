package com.jk.project.limiter.annotation;

import com.jk.project.limiter.aspect.LimiterHandler;
import com.jk.project.limiter.config.LimiterAutoConfiguration;
import com.jk.project.limiter.config.LimiterRedisAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 激活限流
 *  @see com.jk.project.limiter.annotation.Limiter
 *  @see com.jk.project.limiter.service.LimiterService
 *
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ LimiterAutoConfiguration.class,
		LimiterHandler.class, LimiterRedisAutoConfiguration.class })
public @interface EnableLimiterComponent {}
