/*
 * Three health states for a message channel, each pairing a stable code string with a display
 * label, where UNKNOWN means the channel has not been checked yet.
 */
package com.zentevex.messagehub.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 通道健康状态
 */
@Getter
@AllArgsConstructor
public enum ChannelHealthStatusEnum {

    UNKNOWN("UNKNOWN", "待检测"),
    HEALTHY("HEALTHY", "正常"),
    UNHEALTHY("UNHEALTHY", "异常");

    private final String code;
    private final String label;
}
