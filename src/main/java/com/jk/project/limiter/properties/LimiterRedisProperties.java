package com.jk.project.limiter.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 限流器的 Redis 连接配置
 */
@ConfigurationProperties(prefix = "spring.redis")
public class LimiterRedisProperties {

	private String url;

	private String host = "localhost";

	private int port = 6379;

	private String password;

	private int database = 0;

	private boolean ssl = false;

	/**
	 * 超时时间（毫秒）
	 */
	private int timeout = 2000;

	private Pool pool;

	private Sentinel sentinel;

	private Cluster cluster;

	private Standalone standalone;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDatabase() {
		return database;
	}

	public void setDatabase(int database) {
		this.database = database;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Pool getPool() {
		return pool;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
	}

	public Sentinel getSentinel() {
		return sentinel;
	}

	public void setSentinel(Sentinel sentinel) {
		this.sentinel = sentinel;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public Standalone getStandalone() {
		return standalone;
	}

	public void setStandalone(Standalone standalone) {
		this.standalone = standalone;
	}

	/**
	 * 连接池配置
	 */
	public static class Pool {

		private int maxActive = 8;

		private int maxIdle = 8;

		private int minIdle = 0;

		/**
		 * 获取连接的最长等待时间（毫秒），负数表示一直等待
		 */
		private long maxWait = -1;

		public int getMaxActive() {
			return maxActive;
		}

		public void setMaxActive(int maxActive) {
			this.maxActive = maxActive;
		}

		public int getMaxIdle() {
			return maxIdle;
		}

		public void setMaxIdle(int maxIdle) {
			this.maxIdle = maxIdle;
		}

		public int getMinIdle() {
			return minIdle;
		}

		public void setMinIdle(int minIdle) {
			this.minIdle = minIdle;
		}

		public long getMaxWait() {
			return maxWait;
		}

		public void setMaxWait(long maxWait) {
			this.maxWait = maxWait;
		}
	}

	/**
	 * 哨兵模式配置
	 */
	public static class Sentinel {

		private String master;

		/**
		 * 哨兵节点，每项为 host:port
		 */
		private List<String> nodes;

		public String getMaster() {
			return master;
		}

		public void setMaster(String master) {
			this.master = master;
		}

		public List<String> getNodes() {
			return nodes;
		}

		public void setNodes(List<String> nodes) {
			this.nodes = nodes;
		}
	}

	/**
	 * 集群模式配置
	 */
	public static class Cluster {

		/**
		 * 集群节点，每项为 host:port
		 */
		private List<String> nodes;

		private Integer maxRedirects;

		public List<String> getNodes() {
			return nodes;
		}

		public void setNodes(List<String> nodes) {
			this.nodes = nodes;
		}

		public Integer getMaxRedirects() {
			return maxRedirects;
		}

		public void setMaxRedirects(Integer maxRedirects) {
			this.maxRedirects = maxRedirects;
		}
	}

	/**
	 * 单机模式配置
	 */
	public static class Standalone {

		/**
		 * 主机名
		 */
		private String node;

		private int port = 6379;

		private String password;

		public String getNode() {
			return node;
		}

		public void setNode(String node) {
			this.node = node;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
}
