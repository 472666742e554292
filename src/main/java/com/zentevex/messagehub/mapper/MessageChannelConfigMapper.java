package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zentevex.messagehub.entity.MessageChannelConfigDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * 消息渠道配置数据访问层
 */
@Mapper
public interface MessageChannelConfigMapper extends BaseMapper<MessageChannelConfigDO> {
}
