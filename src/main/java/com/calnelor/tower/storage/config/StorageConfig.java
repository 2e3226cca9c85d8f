/*
 * Builds the process-wide Unirest HTTP setup at startup: an Apache HttpClient with a narrow retry
 * rule and keep-alive, fastjson for body mapping, timeouts from properties, and an interceptor
 * that adds the app token from the injected GatewayClient to outgoing requests. Because
 * Unirest.config() is static, these settings apply to every Unirest call made anywhere in the
 * process once this bean method has run.
 */
package com.calnelor.tower.storage.config;

import com.alibaba.fastjson.JSON;
import com.calnelor.tower.storage.client.GatewayClient;

import kong.unirest.Config;
import kong.unirest.GenericType;
import kong.unirest.HttpRequest;
import kong.unirest.Interceptor;
import kong.unirest.ObjectMapper;
import kong.unirest.Unirest;
import kong.unirest.apache.ApacheClient;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan("com.calnelor.tower.storage")
@Configuration
public class StorageConfig {

    @Autowired
    private GatewayClient gatewayClient;
    /**
     * Milliseconds; defaults to 1000 for connecting and 3000 for socket reads when the properties
     * are absent.
     */
    @Value("${tower.http.connectTimeout:1000}")
    private int connectTimeout;
    @Value("${tower.http.socketTimeout:3000}")
    private int socketTimeout;

    @Bean
    public Unirest init() {
        // useSystemProperties lets JVM settings such as proxy properties shape the client.
        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().useSystemProperties();
        // retry up to 3 times, only when the server gave no response or the connect timed out
        httpClientBuilder.setRetryHandler((exception, executionCount, context) -> {
            // executionCount is 1 on the first failure, so failures 1, 2 and 3 are retried and the
            // fourth (count 4) is given up, for at most four attempts.
            if (executionCount > 3) {
                return false;
            }

            // Any other IOException, such as a read timeout, is not retried.
            if (exception instanceof NoHttpResponseException || exception instanceof ConnectTimeoutException) {
                return true;
            }

            return false;
        }).setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        HttpClient httpClient = httpClientBuilder.build();
        Unirest.config()
                .httpClient(ApacheClient.builder(httpClient))
                .setObjectMapper(new ObjectMapper() {
                    // JSON text is parsed and written with fastjson; the GenericType variant
                    // passes the full generic type so collections deserialize with their element
                    // type.
                    public <T> T readValue(String value, Class<T> valueType) {
                        return JSON.parseObject(value, valueType);
                    }

                    public String writeValue(Object value) {
                        return JSON.toJSONString( value );
                    }

                    @Override
                    public <T> T readValue(String value, GenericType<T> genericType) {
                        return JSON.parseObject(value, genericType.getType());
                    }
                })
                .connectTimeout(connectTimeout)
                .socketTimeout(socketTimeout)
                .interceptor(new Interceptor() {
                    @Override
                    public void onRequest(HttpRequest<?> request, Config config) {
                        // Runs before each request is sent; the check is a plain substring match
                        // on the full URL, so any URL containing that path goes out without the
                        // header.
                        String url = request.getUrl();
                        // the login request itself is sent without the app token
                        if (!url.contains(gatewayClient.GET_TOKEN_PATH)) {
                            request.header("x-app-token", gatewayClient.getToken());
                        }
                    }
                });

        return null;
    }
}
