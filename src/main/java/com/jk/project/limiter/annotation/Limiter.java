package com.jk.project.limiter.annotation;

import com.jk.project.limiter.service.LimiterService;
import com.jk.project.limiter.service.impl.SlidingWindowLimiterService;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

import org.springframework.core.annotation.AliasFor;

/**
 * 方法级限流注解
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Limiter {

	/**
	 * key的模板，{} 占位符依次由 keyParmeters 的求值结果填充
	 */
	@AliasFor(value = "keyPattern")
	String value() default "";

	/**
	 * key的模板，{} 占位符依次由 keyParmeters 的求值结果填充
	 */
	@AliasFor(value = "value")
	String keyPattern() default "";

	/**
	 *  SpEL 表达式，方法参数数组可通过 #p 访问，如 "#p[0]"
	 */
	String[] keyParmeters();

	/**
	 * 限制的时间段内访问的次数
	 */
	int times() default -1;

	/**
	 * 超时时间，获取不到限流许可超时抛异常
	 */
	long timeOut() default 500;

	/**
	 * 限制时间范围,默认1分钟
	 */
	int duration() default 1;

	/**
	 * 时间的时间单位
	 */
	TimeUnit unit() default TimeUnit.MINUTES;

	/**
	 * 限流实现提供方,默认滑动窗口实现
	 */
	Class<? extends LimiterService> provider()
			default SlidingWindowLimiterService.class;

}
