package com.zentevex.messagehub.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * MessageHub 消息通道安全与 mock 开关。
 */
@Data
@Component
@ConfigurationProperties(prefix = "messagehub.channel")
public class MessageChannelProperties {

    private Security security = new Security();

    private Mock mock = new Mock();

    @Data
    public static class Security {

        /**
         * Has no default: channel secrets can be saved or read only once
         * messagehub.channel.security.encryption-key is set.
         */
        private String encryptionKey;
    }

    @Data
    public static class Mock {

        private boolean autoBootstrap = true;

        /**
         * A mutable list so property binding can replace or extend it.
         */
        private List<String> profiles = new ArrayList<>(List.of("dev", "local", "test"));
    }
}
