package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zentevex.messagehub.entity.PushLogDO;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 推送日志数据访问层
 */
@Mapper
public interface PushLogMapper extends BaseMapper<PushLogDO> {
    
    /**
     * 根据发送系统查询推送日志列表
     */
    @Select("SELECT * FROM push_log WHERE source_system = #{sourceSystem} ORDER BY create_time DESC LIMIT #{limit}")
    List<PushLogDO> selectBySourceSystemWithLimit(@Param("sourceSystem") String sourceSystem, @Param("limit") int limit);
    
    /**
     * 根据接收者查询推送日志列表
     */
    @Select("SELECT * FROM push_log WHERE receiver = #{receiver} ORDER BY create_time DESC LIMIT #{limit}")
    List<PushLogDO> selectByReceiverWithLimit(@Param("receiver") String receiver, @Param("limit") int limit);
    
    /**
     * 根据渠道类型查询推送日志列表
     */
    @Select("SELECT * FROM push_log WHERE channel_type = #{channelType} ORDER BY create_time DESC LIMIT #{limit}")
    List<PushLogDO> selectByChannelTypeWithLimit(@Param("channelType") String channelType, @Param("limit") int limit);
    
    /**
     * 根据状态查询推送日志列表
     */
    @Select("SELECT * FROM push_log WHERE status = #{status} ORDER BY create_time DESC LIMIT #{limit}")
    List<PushLogDO> selectByStatusWithLimit(@Param("status") Integer status, @Param("limit") int limit);
    
    /**
     * 根据发送系统和状态查询推送日志列表
     */
    @Select("SELECT * FROM push_log WHERE source_system = #{sourceSystem} AND status = #{status} ORDER BY create_time DESC")
    List<PushLogDO> selectBySourceSystemAndStatus(@Param("sourceSystem") String sourceSystem, @Param("status") Integer status);
    
    /**
     * 根据唯一标识查询推送日志
     */
    @Select("SELECT * FROM push_log WHERE unique_id = #{uniqueId}")
    PushLogDO selectByUniqueId(@Param("uniqueId") String uniqueId);
    
    /**
     * 更新推送重试状态
     */
    @Update("UPDATE push_log SET status = #{status}, retry_count = retry_count + 1, fail_reason = #{failReason} WHERE id = #{id}")
    int updateRetryStatus(@Param("id") String id, @Param("status") Integer status, @Param("failReason") String failReason);
    
    /**
     * 更新最终推送内容
     */
    @Update("UPDATE push_log SET final_content = #{finalContent} WHERE id = #{id}")
    int updateFinalContent(@Param("id") String id, @Param("finalContent") String finalContent);
    
    /**
     * 更新推送发送时间
     */
    @Update("UPDATE push_log SET send_time = #{sendTime} WHERE id = #{id}")
    int updateSendTime(@Param("id") String id, @Param("sendTime") LocalDateTime sendTime);
    
    /**
     * 根据发送系统统计推送数量
     */
    @Select("SELECT COUNT(*) FROM push_log WHERE source_system = #{sourceSystem}")
    long countBySourceSystem(@Param("sourceSystem") String sourceSystem);
    
    /**
     * 根据状态统计推送数量
     */
    @Select("SELECT COUNT(*) FROM push_log WHERE status = #{status}")
    long countByStatus(@Param("status") Integer status);
    
    /**
     * 分页查询推送日志列表
     */
    @Select("SELECT * FROM push_log ORDER BY create_time DESC")
    IPage<PushLogDO> selectPage(Page<PushLogDO> page);
    
    /**
     * 根据发送系统分页查询
     */
    @Select("SELECT * FROM push_log WHERE source_system = #{sourceSystem} ORDER BY create_time DESC")
    IPage<PushLogDO> selectPageBySourceSystem(Page<PushLogDO> page, @Param("sourceSystem") String sourceSystem);
    
    /**
     * 查询指定时间范围内的推送日志
     */
    @Select("SELECT * FROM push_log WHERE create_time >= #{startTime} AND create_time <= #{endTime} ORDER BY create_time DESC")
    List<PushLogDO> selectByTimeRange(@Param("startTime") LocalDateTime startTime, @Param("endTime") LocalDateTime endTime);
    
    /**
     * 根据推送内容模糊查询
     */
    @Select("SELECT * FROM push_log WHERE final_content LIKE CONCAT('%', #{keyword}, '%') ORDER BY create_time DESC LIMIT #{limit}")
    List<PushLogDO> searchByContent(@Param("keyword") String keyword, @Param("limit") int limit);
}
