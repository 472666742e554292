package com.zentevex.messagehub.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 推送日志，status: 0 待发送，1 发送成功，2 发送失败
 */
@Data
@TableName("push_log")
public class PushLogDO {

    /**
     * The AMQP message id, set by the caller.
     */
    @TableId(type = IdType.INPUT)
    private String id;

    private String sourceSystem;

    private String uniqueId;

    private String receiver;

    private String channelType;

    private String msgType;

    private String templateCode;

    private String templateParams;

    private String finalContent;

    private Integer status;

    private String failReason;

    private Integer retryCount;

    private LocalDateTime sendTime;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime createTime;
}
