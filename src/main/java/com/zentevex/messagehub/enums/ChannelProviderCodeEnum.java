/*
 * Lists the providers the hub can send through, tying each provider code to the channel type code
 * it serves and to a display label. Two providers are SMS and three are email, and each type
 * includes one mock provider for development.
 */
package com.zentevex.messagehub.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 支持的通道提供方标识
 */
@Getter
@AllArgsConstructor
public enum ChannelProviderCodeEnum {

    SPUG("SPUG", ChannelTypeEnum.SMS.getCode(), "Spug短信"),
    MOCK_SMS("MOCK_SMS", ChannelTypeEnum.SMS.getCode(), "开发Mock短信"),
    GMAIL("GMAIL", ChannelTypeEnum.EMAIL.getCode(), "Gmail SMTP"),
    QQMAIL("QQMAIL", ChannelTypeEnum.EMAIL.getCode(), "QQ邮箱 SMTP"),
    MOCK_EMAIL("MOCK_EMAIL", ChannelTypeEnum.EMAIL.getCode(), "开发Mock邮件");

    private final String code;
    private final String channelType;
    private final String label;

    /**
     * Matching ignores case, so "mock_sms" resolves to MOCK_SMS; a null or unknown code never
     * matches and ends in IllegalArgumentException rather than a null return.
     */
    public static ChannelProviderCodeEnum fromCode(String code) {
        for (ChannelProviderCodeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("不支持的通道提供方: " + code);
    }
}
