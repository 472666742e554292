package com.zentevex.messagehub.model;

import com.zentevex.messagehub.enums.ChannelHealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 通道健康检查结果，status 为 ChannelHealthStatusEnum 的 code。
 */
@Data
@AllArgsConstructor
public class ChannelHealthCheckResult {

    private String status;

    private String message;

    public static ChannelHealthCheckResult healthy(String message) {
        return new ChannelHealthCheckResult(ChannelHealthStatusEnum.HEALTHY.getCode(), message);
    }

    public static ChannelHealthCheckResult unhealthy(String message) {
        return new ChannelHealthCheckResult(ChannelHealthStatusEnum.UNHEALTHY.getCode(), message);
    }
}
