/*
 * Defines the two channel types, SMS and EMAIL, whose codes the provider enum reuses, and resolves
 * a type back from its code.
 */
package com.zentevex.messagehub.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 消息通道类型
 */
@Getter
@AllArgsConstructor
public enum ChannelTypeEnum {

    SMS("SMS", "短信"),
    EMAIL("EMAIL", "邮件");

    private final String code;
    private final String label;

    /**
     * Case-insensitive lookup: "sms" gives SMS, while null or any other code throws
     * IllegalArgumentException.
     */
    public static ChannelTypeEnum fromCode(String code) {
        for (ChannelTypeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("不支持的通道类型: " + code);
    }
}
