package com.zentevex.messagehub.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 消息通道配置
 */
@Data
@TableName("message_channel_config")
public class MessageChannelConfigDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String channelType;

    private String providerCode;

    private String channelName;

    private String configJson;

    /**
     * Encrypted by ChannelCryptoService.
     */
    private String secretJson;

    private Integer enabled;

    private Integer isDefault;

    private String healthStatus;

    private String healthMessage;

    private LocalDateTime lastHealthCheckTime;

    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String remark;

    /**
     * Both times are kept by the database.
     */
    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime createTime;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime updateTime;
}
