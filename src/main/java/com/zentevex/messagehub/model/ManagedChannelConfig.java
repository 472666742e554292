package com.zentevex.messagehub.model;

import com.zentevex.messagehub.entity.MessageChannelConfigDO;

import java.util.Map;

/**
 * 通道实体与其解析后的配置、解密后的密钥配置。
 *
 * <p>Values come from stored JSON or the admin form, so a number or boolean may arrive as text.
 */
public record ManagedChannelConfig(MessageChannelConfigDO entity,
                                   Map<String, Object> config,
                                   Map<String, Object> secretConfig) {

    public String getStringConfig(String key) {
        return text(config.get(key));
    }

    public String getStringSecret(String key) {
        return text(secretConfig.get(key));
    }

    public int getIntConfig(String key, int defaultValue) {
        Object value = config.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        String text = text(value);
        return text == null || text.isBlank() ? defaultValue : Integer.parseInt(text.trim());
    }

    public boolean getBooleanConfig(String key, boolean defaultValue) {
        Object value = config.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        String text = text(value);
        return text == null || text.isBlank() ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
