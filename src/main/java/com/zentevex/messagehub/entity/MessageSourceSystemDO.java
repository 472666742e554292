package com.zentevex.messagehub.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 消息来源系统
 */
@Data
@TableName("message_source_system")
public class MessageSourceSystemDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String systemCode;

    private String systemName;

    private Integer enabled;

    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String remark;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime createTime;

    @TableField(insertStrategy = FieldStrategy.NEVER, updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime updateTime;
}
