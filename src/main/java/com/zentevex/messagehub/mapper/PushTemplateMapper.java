package com.zentevex.messagehub.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zentevex.messagehub.entity.PushTemplateDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 推送模板数据访问层
 */
@Mapper
public interface PushTemplateMapper extends BaseMapper<PushTemplateDO> {
    
    /**
     * 根据模板代码查询推送模板
     */
    @Select("SELECT * FROM push_template WHERE template_code = #{templateCode}")
    PushTemplateDO selectByTemplateCode(@Param("templateCode") String templateCode);
    
    /**
     * 根据渠道类型查询推送模板列表
     */
    @Select("SELECT * FROM push_template WHERE channel_type = #{channelType} ORDER BY create_time DESC")
    List<PushTemplateDO> selectByChannelType(@Param("channelType") String channelType);
    
    /**
     * 查询启用状态的推送模板列表
     */
    @Select("SELECT * FROM push_template WHERE is_enable = 1 ORDER BY create_time DESC")
    List<PushTemplateDO> selectEnabledTemplates();
    
    /**
     * 根据渠道类型查询启用的推送模板列表
     */
    @Select("SELECT * FROM push_template WHERE channel_type = #{channelType} AND is_enable = 1 ORDER BY create_time DESC")
    List<PushTemplateDO> selectEnabledByChannelType(@Param("channelType") String channelType);
    
    /**
     * 更新模板启用状态
     */
    @Update("UPDATE push_template SET is_enable = #{isEnable} WHERE id = #{id}")
    int updateEnableStatus(@Param("id") Long id, @Param("isEnable") Integer isEnable);
    
    /**
     * 根据渠道类型统计模板数量
     */
    @Select("SELECT COUNT(*) FROM push_template WHERE channel_type = #{channelType}")
    long countByChannelType(@Param("channelType") String channelType);
    
    /**
     * 统计启用的模板数量
     */
    @Select("SELECT COUNT(*) FROM push_template WHERE is_enable = 1")
    long countEnabledTemplates();
    
    /**
     * 分页查询推送模板列表
     */
    @Select("SELECT * FROM push_template ORDER BY create_time DESC")
    IPage<PushTemplateDO> selectPage(Page<PushTemplateDO> page);
    
    /**
     * 根据渠道类型分页查询
     */
    @Select("SELECT * FROM push_template WHERE channel_type = #{channelType} ORDER BY create_time DESC")
    IPage<PushTemplateDO> selectPageByChannelType(Page<PushTemplateDO> page, @Param("channelType") String channelType);
    
    /**
     * 根据模板名称或描述模糊查询
     */
    @Select("SELECT * FROM push_template WHERE template_name LIKE CONCAT('%', #{keyword}, '%') OR description LIKE CONCAT('%', #{keyword}, '%')")
    List<PushTemplateDO> searchByKeyword(@Param("keyword") String keyword);
}
