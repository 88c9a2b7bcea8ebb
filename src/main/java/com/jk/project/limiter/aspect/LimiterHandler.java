/*
 * Wraps every method annotated with Limiter in around advice. The advice builds a rate-limit key
 * from the annotation's pattern and its SpEL expressions evaluated over the call arguments. It
 * then looks up the LimiterService bean registered under the annotation's provider class. The
 * method runs only if that service's tryAcquire grants a permit; otherwise a RuntimeException
 * naming the key and the timeout is thrown. A blank pattern skips limiting entirely.
 */
package com.jk.project.limiter.aspect;

import com.jk.project.limiter.annotation.Limiter;
import com.jk.project.limiter.service.LimiterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 *  限流切面
 *
 */
@Aspect
public class LimiterHandler {

	private static final Logger log = LoggerFactory.getLogger(LimiterHandler.class);

	@Autowired
	private Map<Class<? extends LimiterService>, LimiterService> providerRefs;

	@Around("@annotation(annotation)")
	public Object aroundWithInvokeLimiter(ProceedingJoinPoint point, Limiter annotation)
			throws Throwable {

		Object[] arguments = point.getArgs();

		// Synthesizing the annotation makes the AliasFor pairing take effect, so a pattern given
		// only through value is still returned by keyPattern.
		String keyPattern = AnnotationUtils.synthesizeAnnotation(annotation, null).keyPattern();
		if (null == keyPattern || keyPattern.trim().isEmpty()) {
			return point.proceed();
		}

		String[] keyParmeters = annotation.keyParmeters();
		final String identityKey = buildKey(keyPattern, keyParmeters, arguments);

		Class<? extends LimiterService> provider = annotation.provider();
		// The map is keyed by each bean's concrete class, so provider must name the exact
		// implementation class of a registered bean.
		LimiterService limiterService = providerRefs.get(provider);

		int times = annotation.times();

		TimeUnit unit = annotation.unit();
		long timeOut = annotation.timeOut();
		int duration = annotation.duration();

		Object result = null;
		if (limiterService.tryAcquire(identityKey, times, timeOut, unit, duration)) {
			result = point.proceed();
		} else {
			throw new RuntimeException(
				MessageFormatter.arrayFormat("限流器{}限流触发等待时间{}超时", new Object[] { identityKey, timeOut }).getMessage());
		}

		return result;
	}

	public static String buildKey(String pattern, String[] keyParmeters, Object[] arguments) {

		if (null == keyParmeters || keyParmeters.length < 1) {
			return pattern;
		}

		// 解析 SpEL 表达式
		SpelExpressionParser parser = new SpelExpressionParser();

		List<Object> list = new ArrayList<>();

		// 创建一个标准计算环境
		// setVariable可以在上下文中设定变量。 #name
		StandardEvaluationContext ctx = new StandardEvaluationContext();
		// The whole argument array becomes the variable p, so the expression "#p[0]" yields the
		// first argument.
		ctx.setVariable("p", arguments);

		for (String parameter : keyParmeters) {

			// 解析表达式
			Expression parseExpression = parser.parseExpression(parameter);

			// 在上下文中求值
			Object value = parseExpression.getValue(ctx);

			list.add(value);

		}
		String key = null;
		try {
			// SLF4J fills each {} in order, so pattern "user:{}:{}" with values 7 and "a" gives
			// "user:7:a"; extra values are ignored, and unmatched placeholders stay as {}.
			key = MessageFormatter.arrayFormat(pattern, list.toArray()).getMessage();
			key = key.trim();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			key = pattern;
		}
		return key;
	}

}
