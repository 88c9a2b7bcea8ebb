/*
 * Builds all Redis access for the limiter during construction. A Jedis connection factory is
 * created first, taking a sentinel setup over a cluster setup over a standalone one. A Redisson
 * client is then created with the same precedence, read from properties alone. A
 * StringRedisTemplate and a byte-array RedisTemplate are made on the Jedis factory. The client and
 * both templates are then published through the RedisFactory singleton for code outside Spring.
 * When the context closes, destroy releases the Redisson client and the Jedis factory.
 */
package com.jk.project.limiter.config;

import com.jk.project.limiter.properties.LimiterRedisProperties;
import com.jk.project.limiter.redis.RedisFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.util.Assert;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 为限流器创建 Jedis 连接、Redisson 客户端及 RedisTemplate，并注册到 RedisFactory
 *
 */
@EnableConfigurationProperties(LimiterRedisProperties.class)
public class LimiterRedisAutoConfiguration implements DisposableBean {

    private final LimiterRedisProperties properties;

    /**
     * Injected sentinel setup, or null when no such bean exists; when present, it wins over the
     * sentinel properties.
     */
    private final RedisSentinelConfiguration sentinelConfiguration;

    private final RedisClusterConfiguration clusterConfiguration;

    private final JedisConnectionFactory connectionFactory;

    /**
     * Null when a sentinel or cluster section is configured with no nodes.
     */
    private final RedissonClient client;

    public LimiterRedisAutoConfiguration(LimiterRedisProperties properties,
            ObjectProvider<RedisSentinelConfiguration> sentinelConfiguration,
            ObjectProvider<RedisClusterConfiguration> clusterConfiguration) {
        this.properties = properties;
        this.sentinelConfiguration = sentinelConfiguration.getIfAvailable();
        this.clusterConfiguration = clusterConfiguration.getIfAvailable();
        this.connectionFactory = createJedisConnectionFactory();
        // Initializes the factory's connection setup, which must be done before the templates
        // below can use it.
        connectionFactory.afterPropertiesSet();
        this.client = createRedissonClient();

        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate(connectionFactory);

        RedisTemplate<byte[], byte[]> redisTemplate = new RedisTemplate<>();
        // Every slot uses the pass-through serializer, so keys, values and hash entries travel as
        // the exact byte arrays callers supply.
        redisTemplate.setKeySerializer(ByteSerializer.Instance);
        redisTemplate.setValueSerializer(ByteSerializer.Instance);
        redisTemplate.setHashKeySerializer(ByteSerializer.Instance);
        redisTemplate.setHashValueSerializer(ByteSerializer.Instance);
        redisTemplate.setDefaultSerializer(ByteSerializer.Instance);
        redisTemplate.setConnectionFactory(connectionFactory);

        // Must follow setConnectionFactory; it checks the template's setup and finishes
        // initializing it.
        redisTemplate.afterPropertiesSet();

        // May publish null, matching the case where createRedissonClient found an empty node list.
        RedisFactory.getInstance().setRedisson(client);
        RedisFactory.getInstance().setRedisTemplate(redisTemplate);
        RedisFactory.getInstance().setStringRedisTemplate(stringRedisTemplate);

    }

    /**
     * Shuts down the clients built here when the context closes.
     */
    @Override
    public void destroy() {
        // Guards the case where no Redisson client was built.
        if (this.client != null) {
            this.client.shutdown();
        }
        this.connectionFactory.destroy();
    }

    private JedisConnectionFactory createJedisConnectionFactory() {
        // Sentinel is checked first, then cluster; standalone is used only when neither yields a
        // configuration.
        JedisClientConfiguration jedisConfig = getJedisClientConfiguration(clientConfigBuilder());

        RedisSentinelConfiguration sentinelConfig = getSentinelConfig();
        if (sentinelConfig != null) {
            return new JedisConnectionFactory(sentinelConfig, jedisConfig);
        }

        RedisClusterConfiguration clusterConfig = getClusterConfig();
        if (clusterConfig != null) {
            return new JedisConnectionFactory(clusterConfig, jedisConfig);
        }

        RedisStandaloneConfiguration standaloneConfig = getStandaloneConfig();
        return new JedisConnectionFactory(standaloneConfig, jedisConfig);
    }

    private JedisClientConfiguration getJedisClientConfiguration(
            JedisClientConfiguration.JedisClientConfigurationBuilder builder) {
        return builder.build();
    }
    private JedisClientConfiguration.JedisClientConfigurationBuilder clientConfigBuilder() {
        JedisPoolConfig config = new JedisPoolConfig();
        LimiterRedisProperties.Pool props = this.properties.getPool();
        JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
        if (null != props) {
            config.setMaxTotal(props.getMaxActive());
            config.setMaxIdle(props.getMaxIdle());
            config.setMinIdle(props.getMinIdle());
            config.setMaxWaitMillis(props.getMaxWait());

            builder.usePooling().poolConfig(config);
        }

        if (this.properties.isSsl()) {
            builder.useSsl();
        }

        if (this.properties.getTimeout() != 0) {
            int timeout = this.properties.getTimeout();
            // For example, a timeout of 2000 sets both the read and the connect timeout to 2
            // seconds.
            builder.readTimeout(Duration.ofMillis(timeout)).connectTimeout(Duration.ofMillis(timeout));
        }

        String url = this.properties.getUrl();
        if(null!=url && !url.isEmpty()) {
        	if(url.startsWith("rediss://")) {
        		builder.useSsl();
        	}
        }

        return builder;
    }
    /**
     * Settings are layered. Top-level host, port and password come first. A standalone section
     * then replaces all three, and a url finally replaces host and port, and the password when the
     * url carries user info.
     */
    private RedisStandaloneConfiguration getStandaloneConfig() {
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration(this.properties.getHost(),
                this.properties.getPort());
        config.setPassword(this.properties.getPassword());
        if (null != this.properties.getStandalone()) {
            config.setHostName(this.properties.getStandalone().getNode());
            config.setPort(this.properties.getStandalone().getPort());
            config.setPassword(this.properties.getStandalone().getPassword());
        }
        configureConnectionFromUrl(config);
        return config;
    }

    private void configureConnectionFromUrl(RedisStandaloneConfiguration config) {
        String url = this.properties.getUrl();
        if (null == url || url.isEmpty()) {
            return;
        }

    	try {
			URI uri = new URI(url);
	        config.setHostName(uri.getHost());
	        config.setPort(uri.getPort());
	        if (uri.getUserInfo() != null) {
	            String password = uri.getUserInfo();
	            // User info "user:secret" yields "secret"; user info with no colon is used whole
	            // as the password.
	            int index = password.lastIndexOf(":");
	            if (index >= 0) {
	                password = password.substring(index + 1);
	            }
	            config.setPassword(password);
	          }

		}catch (URISyntaxException ex) {
            // The exception propagates out of the constructor, so a malformed url stops this bean
            // from being created.
            throw new IllegalArgumentException("Malformed 'spring.redis.url' " + url, ex);
      }

    }

    private final RedisSentinelConfiguration getSentinelConfig() {
        if (this.sentinelConfiguration != null) {
            return this.sentinelConfiguration;
        }
        LimiterRedisProperties.Sentinel sentinelProperties = this.properties.getSentinel();
        if (sentinelProperties != null) {
            RedisSentinelConfiguration config = new RedisSentinelConfiguration();
            // The master name and the sentinel nodes come from properties, while the password is
            // the top-level one.
            config.master(sentinelProperties.getMaster());
            config.setSentinels(createSentinels(sentinelProperties));
            config.setPassword(this.properties.getPassword());
            return config;
        }
        return null;
    }

    private final RedisClusterConfiguration getClusterConfig() {
        if (this.clusterConfiguration != null) {
            return this.clusterConfiguration;
        }
        if (this.properties.getCluster() == null) {
            return null;
        }
        LimiterRedisProperties.Cluster clusterProperties = this.properties.getCluster();
        RedisClusterConfiguration config = new RedisClusterConfiguration(
                clusterProperties.getNodes());
        // Set only when configured, so otherwise the library default number of redirects applies.
        if (clusterProperties.getMaxRedirects() != null) {
            config.setMaxRedirects(clusterProperties.getMaxRedirects());
        }
        config.setPassword(this.properties.getPassword());
        return config;
    }
    private List<RedisNode> createSentinels(LimiterRedisProperties.Sentinel sentinel) {
        List<RedisNode> nodes = new ArrayList<>();
        for (String node : sentinel.getNodes()) {
            try {
                String[] parts = StringUtils.split(node, ":");
                // Each entry must be "host:port". For example, "sentinel-a:26379" becomes a
                // RedisNode for sentinel-a on port 26379. A wrong part count or a non-numeric port
                // is rethrown with the offending entry in the message.
                Assert.state(parts.length == 2, "Must be defined as 'host:port'");
                nodes.add(new RedisNode(parts[0], Integer.valueOf(parts[1])));
            } catch (RuntimeException ex) {
                throw new IllegalStateException(
                        "Invalid redis sentinel " + "property '" + node + "'", ex);
            }
        }
        return nodes;
    }
    
    
    private RedissonClient createRedissonClient() {

		// The property value is passed to Redisson as the connect timeout in milliseconds.
		final int timeout = properties.getTimeout();
		Config config = new Config();

		if (this.properties.getSentinel() != null) {
			List<String> sentinels = this.properties.getSentinel().getNodes();
			if(null==sentinels || sentinels.isEmpty()) {
				return null;
			}else {
				
				StringBuilder prefix = new StringBuilder();
				if(properties.isSsl()) {
					prefix.append("rediss");
				}else {
					prefix.append("redis");
				}
				
				sentinels = sentinels.stream().map(n-> String.format("%s://%s", prefix,n)).collect(Collectors.toList());				
				String[] nodes = sentinels.toArray(new String[sentinels.size()]);

			  config.useSentinelServers()
					.setMasterName(this.properties.getSentinel().getMaster())
					.addSentinelAddress(nodes)
					.setDatabase(this.properties.getDatabase())
					.setConnectTimeout(timeout)
					.setPassword(this.properties.getPassword());

			// The pool's maxActive sizes both the master and the slave pools, and minIdle sets the
			// idle minimum for both.
			if (null != this.properties.getPool()) {
				config.useSentinelServers().setMasterConnectionPoolSize(this.properties.getPool().getMaxActive())
						.setSlaveConnectionPoolSize(this.properties.getPool().getMaxActive())
						.setMasterConnectionMinimumIdleSize(this.properties.getPool().getMinIdle())
						.setSlaveConnectionMinimumIdleSize(this.properties.getPool().getMinIdle());
			}
			
			}
		}else if(this.properties.getCluster()!=null) {
			
			List<String> cluster = this.properties.getCluster().getNodes();
			if(null==cluster || cluster.isEmpty()) {
				return null;
			}
			
			StringBuilder prefix = new StringBuilder();
			if(properties.isSsl()) {
				prefix.append("rediss");
			}else {
				prefix.append("redis");
			}
			// Same scheme prefixing as in the sentinel branch, applied to each cluster node.
			cluster = cluster.stream().map(n-> String.format("%s://%s", prefix,n)).collect(Collectors.toList());
			String[] nodes = cluster.toArray(new String[cluster.size()]);
			
			config = new Config();
			config.useClusterServers().addNodeAddress(nodes).setConnectTimeout(timeout)
			.setPassword(this.properties.getPassword());
			
			if (null != this.properties.getPool()) {
				config.useClusterServers().setMasterConnectionPoolSize(this.properties.getPool().getMaxActive())
						.setSlaveConnectionPoolSize(this.properties.getPool().getMaxActive())
						.setMasterConnectionMinimumIdleSize(this.properties.getPool().getMinIdle())
						.setSlaveConnectionMinimumIdleSize(this.properties.getPool().getMinIdle());
			}
			
			
		}else {
			
			String prefix = "redis://";

			if (this.properties.isSsl()) {
				prefix = "rediss://";
			}
			config.useSingleServer().setAddress(prefix + this.properties.getHost() + ":" + this.properties.getPort())
					.setConnectTimeout(timeout).setDatabase(this.properties.getDatabase())
					.setPassword(this.properties.getPassword());

			if (null != this.properties.getPool()) {
				config.useSingleServer().setConnectionPoolSize(this.properties.getPool().getMaxActive())
						.setConnectionMinimumIdleSize(this.properties.getPool().getMinIdle());
			}
			
		}
		
		return Redisson.create(config);
	}


    
    /**
     * Identity serializer: serialize and deserialize hand back the same array, so bytes reach
     * Redis unchanged. Because it holds no state, the single Instance is shared by every slot of
     * the template.
     */
    public final static class ByteSerializer implements RedisSerializer<byte[]> {

		public final static ByteSerializer Instance = new ByteSerializer();

		@Override
		public byte[] serialize(byte[] bytes) throws SerializationException {
			return bytes;
		}

		@Override
		public byte[] deserialize(byte[] bytes) throws SerializationException {
			return bytes;
		}
	}
}
