package com.zentevex.messagehub.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 来源系统的默认通道，每个系统每种通道类型一条
 */
@Data
@TableName("message_source_system_channel")
public class MessageSourceSystemChannelDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long systemId;

    private String channelType;

    private Long channelId;
}
