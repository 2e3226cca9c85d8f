package com.calnelor.tower.fileclientsdk.config;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * SDKConfig.
 */

@EnableFeignClients
@ComponentScan("com.calnelor.tower")
@Configuration
public class SDKConfig {
}
