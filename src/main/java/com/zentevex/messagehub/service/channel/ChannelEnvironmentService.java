/*
 * Decides whether the app counts as a development environment by comparing the Spring active
 * profiles with the mock profile list from the channel properties. The mock email provider uses
 * this check to switch itself on or off.
 */
package com.zentevex.messagehub.service.channel;

import com.zentevex.messagehub.config.MessageChannelProperties;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 通道环境判断服务
 */
@Service
public class ChannelEnvironmentService {

    private final Environment environment;
    private final MessageChannelProperties properties;

    public ChannelEnvironmentService(Environment environment, MessageChannelProperties properties) {
        this.environment = environment;
        this.properties = properties;
    }

    public boolean isDevelopmentEnvironment() {
        String[] activeProfiles = environment.getActiveProfiles();
        // When no profile is active, the app is treated as development, so the mock channel stays
        // usable.
        if (activeProfiles == null || activeProfiles.length == 0) {
            return true;
        }
        // Both sides are lowercased with Locale.ROOT, so an active profile "DEV" matches a
        // configured "dev" whatever the default locale.
        Set<String> devProfiles = properties.getMock().getProfiles().stream()
                .map(profile -> profile.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return Arrays.stream(activeProfiles)
                .map(profile -> profile.toLowerCase(Locale.ROOT))
                .anyMatch(devProfiles::contains);
    }
}
