package com.jk.project.limiter.example;

import com.jk.project.limiter.annotation.EnableLimiterComponent;
import com.jk.project.limiter.annotation.Limiter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 限流组件示例：每个名字一分钟内只问候一次
 */
@SpringBootApplication
@EnableLimiterComponent
public class LimiterExample {

	public static class Greeter {

		@Limiter(keyPattern = "greet:{}", keyParmeters = "#p[0]", times = 1)
		public String greet(String name) {
			return "hello, " + name;
		}
	}

	@Bean
	public Greeter greeter() {
		return new Greeter();
	}

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(LimiterExample.class, args);
		Greeter greeter = context.getBean(Greeter.class);
		for (String name : args) {
			if (name.startsWith("--")) {
				continue;
			}
			try {
				System.out.println(greeter.greet(name));
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
			}
		}
		System.exit(SpringApplication.exit(context));
	}
}
