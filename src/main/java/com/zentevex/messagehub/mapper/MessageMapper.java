package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zentevex.messagehub.entity.MessageDO;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 消息数据访问层
 */
@Mapper
public interface MessageMapper extends BaseMapper<MessageDO> {
    
    /**
     * 根据业务标识查询消息列表
     */
    @Select("SELECT * FROM message WHERE topic = #{topic} AND deleted = 0 ORDER BY create_time DESC LIMIT #{limit}")
    List<MessageDO> selectByTopicWithLimit(@Param("topic") String topic, @Param("limit") int limit);
    
    /**
     * 根据状态查询消息列表
     */
    @Select("SELECT * FROM message WHERE status = #{status} AND deleted = 0 ORDER BY create_time DESC LIMIT #{limit}")
    List<MessageDO> selectByStatusWithLimit(@Param("status") Integer status, @Param("limit") int limit);
    
    /**
     * 根据业务标识和状态查询消息列表
     */
    @Select("SELECT * FROM message WHERE topic = #{topic} AND status = #{status} AND deleted = 0 ORDER BY create_time DESC")
    List<MessageDO> selectByTopicAndStatus(@Param("topic") String topic, @Param("status") Integer status);
    
    /**
     * 批量更新消息状态
     */
    @Update({"<script>",
            "UPDATE message SET status = #{status}, update_time = #{updateTime} WHERE id IN",
            "<foreach collection='ids.replace(\" \", \"\").split(\",\")' item='item' open='(' separator=',' close=')'>#{item}</foreach>",
            "AND deleted = 0",
            "</script>"})
    int batchUpdateStatus(@Param("ids") String ids, @Param("status") Integer status, @Param("updateTime") LocalDateTime updateTime);
    
    /**
     * 根据业务标识统计消息数量
     */
    @Select("SELECT COUNT(*) FROM message WHERE topic = #{topic} AND deleted = 0")
    long countByTopic(@Param("topic") String topic);
    
    /**
     * 根据状态统计消息数量
     */
    @Select("SELECT COUNT(*) FROM message WHERE status = #{status} AND deleted = 0")
    long countByStatus(@Param("status") Integer status);
    
    /**
     * 分页查询消息列表
     */
    @Select("SELECT * FROM message WHERE deleted = 0 ORDER BY create_time DESC")
    IPage<MessageDO> selectPage(Page<MessageDO> page);
    
    /**
     * 根据业务标识分页查询
     */
    @Select("SELECT * FROM message WHERE topic = #{topic} AND deleted = 0 ORDER BY create_time DESC")
    IPage<MessageDO> selectPageByTopic(Page<MessageDO> page, @Param("topic") String topic);
    
    /**
     * 查询指定时间范围内的消息
     */
    @Select("SELECT * FROM message WHERE create_time >= #{startTime} AND create_time <= #{endTime} AND deleted = 0 ORDER BY create_time DESC")
    List<MessageDO> selectByTimeRange(@Param("startTime") LocalDateTime startTime, @Param("endTime") LocalDateTime endTime);
    
    /**
     * 根据消息内容模糊查询
     */
    @Select("SELECT * FROM message WHERE content LIKE CONCAT('%', #{keyword}, '%') AND deleted = 0 ORDER BY create_time DESC LIMIT #{limit}")
    List<MessageDO> searchByContent(@Param("keyword") String keyword, @Param("limit") int limit);
}
