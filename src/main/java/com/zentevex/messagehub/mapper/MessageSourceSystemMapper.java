package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zentevex.messagehub.entity.MessageSourceSystemDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * 消息发送方系统数据访问层
 * 继承BaseMapper提供基础的CRUD操作，无需手写SQL
 */
@Mapper
public interface MessageSourceSystemMapper extends BaseMapper<MessageSourceSystemDO> {
    
    // 基础的CRUD操作由BaseMapper自动提供
}
