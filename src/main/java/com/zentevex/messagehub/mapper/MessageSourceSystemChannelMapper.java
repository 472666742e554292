package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zentevex.messagehub.entity.MessageSourceSystemChannelDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * 消息发送方系统渠道关联数据访问层
 */
@Mapper
public interface MessageSourceSystemChannelMapper extends BaseMapper<MessageSourceSystemChannelDO> {
}
