package com.zentevex.messagehub.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 推送模板
 */
@Data
@TableName("push_template")
public class PushTemplateDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String templateCode;

    private String templateName;

    private String channelType;

    private Integer msgType;

    private Integer msgCategory;

    /**
     * Bound channel; null means the template fits any channel.
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private Long channelId;

    /**
     * Template id on the provider side, e.g. Spug's.
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String externalId;

    private String contentPattern;

    private Integer isEnable;

    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String description;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime createTime;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime updateTime;
}
