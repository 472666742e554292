/*
 * Manages the registry of source systems that may submit messages, along with each system's
 * default SMS and EMAIL channels. Systems live in one table, and the defaults live in a separate
 * mapping table with one row per system and channel type that points at a channel config. System
 * codes are trimmed and lower-cased before every save and lookup, so they are unique
 * case-insensitively. Create and update write the system row first and then the defaults inside
 * one transaction, so a rejected default channel rolls back the system write too. The message
 * validation path calls requireEnabledSourceSystem, and resolveSystemDefaultChannelId reads the
 * stored defaults.
 */
package com.zentevex.messagehub.service.source;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.zentevex.messagehub.dto.admin.SourceSystemSaveRequest;
import com.zentevex.messagehub.dto.admin.SourceSystemView;
import com.zentevex.messagehub.entity.MessageChannelConfigDO;
import com.zentevex.messagehub.entity.MessageSourceSystemChannelDO;
import com.zentevex.messagehub.entity.MessageSourceSystemDO;
import com.zentevex.messagehub.enums.ChannelTypeEnum;
import com.zentevex.messagehub.mapper.MessageChannelConfigMapper;
import com.zentevex.messagehub.mapper.MessageSourceSystemChannelMapper;
import com.zentevex.messagehub.mapper.MessageSourceSystemMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class MessageSourceSystemService {

    private final MessageSourceSystemMapper sourceSystemMapper;
    private final MessageSourceSystemChannelMapper sourceSystemChannelMapper;
    private final MessageChannelConfigMapper channelConfigMapper;

    public MessageSourceSystemService(MessageSourceSystemMapper sourceSystemMapper,
                                      MessageSourceSystemChannelMapper sourceSystemChannelMapper,
                                      MessageChannelConfigMapper channelConfigMapper) {
        this.sourceSystemMapper = sourceSystemMapper;
        this.sourceSystemChannelMapper = sourceSystemChannelMapper;
        this.channelConfigMapper = channelConfigMapper;
    }

    /**
     * Orders enabled systems first, then by code ascending, then by latest update time.
     */
    public List<SourceSystemView> listSourceSystems() {
        LambdaQueryWrapper<MessageSourceSystemDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.orderByDesc(MessageSourceSystemDO::getEnabled)
                .orderByAsc(MessageSourceSystemDO::getSystemCode)
                .orderByDesc(MessageSourceSystemDO::getUpdateTime);
        List<MessageSourceSystemDO> systems = sourceSystemMapper.selectList(queryWrapper);
        return toViews(systems);
    }

    public SourceSystemView getSourceSystem(Long id) {
        return toView(requireSourceSystem(id));
    }

    /**
     * The uniqueness check runs before the insert. The insert fills the generated id into the
     * entity, and the default-channel rows then use that id. A failed channel check throws
     * IllegalArgumentException, which rolls back the insert.
     */
    @Transactional
    public SourceSystemView createSourceSystem(SourceSystemSaveRequest request) {
        ensureUniqueSystemCode(request.getSystemCode(), null);
        MessageSourceSystemDO entity = new MessageSourceSystemDO();
        applySourceSystem(entity, request);
        sourceSystemMapper.insert(entity);
        persistDefaultChannel(entity.getId(), ChannelTypeEnum.SMS.getCode(), request.getDefaultSmsChannelId());
        persistDefaultChannel(entity.getId(), ChannelTypeEnum.EMAIL.getCode(), request.getDefaultEmailChannelId());
        return getSourceSystem(entity.getId());
    }

    /**
     * Loads the row first, so an unknown id fails before any check. The code-uniqueness check
     * passes the row's own id as the exclusion, so keeping the same code does not count as a
     * clash.
     */
    @Transactional
    public SourceSystemView updateSourceSystem(Long id, SourceSystemSaveRequest request) {
        MessageSourceSystemDO entity = requireSourceSystem(id);
        ensureUniqueSystemCode(request.getSystemCode(), id);
        applySourceSystem(entity, request);
        sourceSystemMapper.updateById(entity);
        persistDefaultChannel(id, ChannelTypeEnum.SMS.getCode(), request.getDefaultSmsChannelId());
        persistDefaultChannel(id, ChannelTypeEnum.EMAIL.getCode(), request.getDefaultEmailChannelId());
        return getSourceSystem(id);
    }

    /**
     * Changes only the enabled flag of an existing system and returns the reloaded view.
     */
    @Transactional
    public SourceSystemView updateSourceSystemStatus(Long id, boolean enabled) {
        MessageSourceSystemDO entity = requireSourceSystem(id);
        entity.setEnabled(enabled ? 1 : 0);
        sourceSystemMapper.updateById(entity);
        return getSourceSystem(id);
    }

    /**
     * Throws IllegalArgumentException when the code is blank, unregistered or disabled;
     * MessageHandleService turns that message into a fail reason.
     */
    public void requireEnabledSourceSystem(String systemCode) {
        requireEnabledSourceSystemEntity(systemCode);
    }

    /**
     * Returns null when the system has no default for this channel type. The type is matched
     * against the stored code, which persistDefaultChannel writes from ChannelTypeEnum, and a
     * missing or disabled system throws.
     */
    public Long resolveSystemDefaultChannelId(String systemCode, String channelType) {
        MessageSourceSystemDO entity = requireEnabledSourceSystemEntity(systemCode);
        LambdaQueryWrapper<MessageSourceSystemChannelDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageSourceSystemChannelDO::getSystemId, entity.getId())
                .eq(MessageSourceSystemChannelDO::getChannelType, channelType);
        MessageSourceSystemChannelDO mapping = sourceSystemChannelMapper.selectOne(queryWrapper);
        return mapping == null ? null : mapping.getChannelId();
    }

    /**
     * Builds all views with two extra queries, one for every mapping of the listed systems and one
     * for every referenced channel, instead of querying per system. The result keeps the input
     * order.
     */
    private List<SourceSystemView> toViews(List<MessageSourceSystemDO> systems) {
        if (systems.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Long, MessageSourceSystemDO> systemMap = systems.stream()
                .collect(Collectors.toMap(MessageSourceSystemDO::getId, Function.identity()));
        LambdaQueryWrapper<MessageSourceSystemChannelDO> mappingQuery = new LambdaQueryWrapper<>();
        mappingQuery.in(MessageSourceSystemChannelDO::getSystemId, systemMap.keySet());
        List<MessageSourceSystemChannelDO> mappings = sourceSystemChannelMapper.selectList(mappingQuery);

        Set<Long> channelIds = mappings.stream()
                .map(MessageSourceSystemChannelDO::getChannelId)
                .collect(Collectors.toSet());
        Map<Long, MessageChannelConfigDO> channelMap = fetchChannelMap(channelIds);

        Map<Long, Map<String, MessageSourceSystemChannelDO>> mappingMap = new LinkedHashMap<>();
        for (MessageSourceSystemChannelDO mapping : mappings) {
            // Groups mappings by system and then by channel type; a later row for the same pair
            // replaces an earlier one.
            mappingMap.computeIfAbsent(mapping.getSystemId(), key -> new LinkedHashMap<>())
                    .put(mapping.getChannelType(), mapping);
        }

        return systems.stream()
                .map(system -> toView(system, mappingMap.get(system.getId()), channelMap))
                .toList();
    }

    /**
     * Reuses the batch path for a single entity, so single and listed views are filled the same
     * way.
     */
    private SourceSystemView toView(MessageSourceSystemDO entity) {
        return toViews(List.of(entity)).get(0);
    }

    private SourceSystemView toView(MessageSourceSystemDO entity,
                                    Map<String, MessageSourceSystemChannelDO> mappingByType,
                                    Map<Long, MessageChannelConfigDO> channelMap) {
        SourceSystemView view = new SourceSystemView();
        view.setId(entity.getId());
        view.setSystemCode(entity.getSystemCode());
        view.setSystemName(entity.getSystemName());
        // Only the value 1 counts as enabled; null or any other value shows as disabled.
        view.setEnabled(entity.getEnabled() != null && entity.getEnabled() == 1);
        view.setRemark(entity.getRemark());
        view.setCreateTime(entity.getCreateTime());
        view.setUpdateTime(entity.getUpdateTime());

        // The map is null when the system has no default channels, and the view's default fields
        // then stay unset.
        if (mappingByType != null) {
            fillDefaultChannel(view, ChannelTypeEnum.SMS.getCode(), mappingByType.get(ChannelTypeEnum.SMS.getCode()), channelMap);
            fillDefaultChannel(view, ChannelTypeEnum.EMAIL.getCode(), mappingByType.get(ChannelTypeEnum.EMAIL.getCode()), channelMap);
        }
        return view;
    }

    private void fillDefaultChannel(SourceSystemView view,
                                    String channelType,
                                    MessageSourceSystemChannelDO mapping,
                                    Map<Long, MessageChannelConfigDO> channelMap) {
        if (mapping == null) {
            return;
        }
        // The channel can be absent from the map if its config row no longer exists. The id is
        // still shown, but the name is left null.
        MessageChannelConfigDO channel = channelMap.get(mapping.getChannelId());
        if (ChannelTypeEnum.SMS.getCode().equals(channelType)) {
            view.setDefaultSmsChannelId(mapping.getChannelId());
            view.setDefaultSmsChannelName(channel == null ? null : channel.getChannelName());
        } else {
            view.setDefaultEmailChannelId(mapping.getChannelId());
            view.setDefaultEmailChannelName(channel == null ? null : channel.getChannelName());
        }
    }

    /**
     * Skips the batch query when no mappings reference a channel.
     */
    private Map<Long, MessageChannelConfigDO> fetchChannelMap(Set<Long> channelIds) {
        if (channelIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return channelConfigMapper.selectBatchIds(channelIds).stream()
                .collect(Collectors.toMap(MessageChannelConfigDO::getId, Function.identity()));
    }

    /**
     * Normalizes the code and trims the name. Enabled becomes 1 only for an explicit TRUE, so null
     * means disabled, and a blank remark is stored as null.
     */
    private void applySourceSystem(MessageSourceSystemDO entity, SourceSystemSaveRequest request) {
        entity.setSystemCode(normalizeSystemCode(request.getSystemCode()));
        entity.setSystemName(request.getSystemName().trim());
        entity.setEnabled(Boolean.TRUE.equals(request.getEnabled()) ? 1 : 0);
        entity.setRemark(StringUtils.hasText(request.getRemark()) ? request.getRemark().trim() : null);
    }

    /**
     * Compares normalized codes, so creating " CRM" when "crm" exists fails. excludeId is null on
     * create and is the system's own id on update.
     */
    private void ensureUniqueSystemCode(String systemCode, Long excludeId) {
        LambdaQueryWrapper<MessageSourceSystemDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageSourceSystemDO::getSystemCode, normalizeSystemCode(systemCode));
        if (excludeId != null) {
            queryWrapper.ne(MessageSourceSystemDO::getId, excludeId);
        }
        if (sourceSystemMapper.selectCount(queryWrapper) > 0) {
            throw new IllegalArgumentException("系统标识已存在: " + normalizeSystemCode(systemCode));
        }
    }

    /**
     * Acts as an upsert per system and channel type. A null channelId deletes any existing
     * default. Otherwise the channel is validated and the mapping row is inserted or repointed to
     * the new channel.
     */
    private void persistDefaultChannel(Long systemId, String channelType, Long channelId) {
        LambdaQueryWrapper<MessageSourceSystemChannelDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageSourceSystemChannelDO::getSystemId, systemId)
                .eq(MessageSourceSystemChannelDO::getChannelType, channelType);
        MessageSourceSystemChannelDO existing = sourceSystemChannelMapper.selectOne(queryWrapper);

        if (channelId == null) {
            if (existing != null) {
                sourceSystemChannelMapper.deleteById(existing.getId());
            }
            return;
        }

        validateChannelForDefault(channelId, channelType);
        if (existing == null) {
            MessageSourceSystemChannelDO entity = new MessageSourceSystemChannelDO();
            entity.setSystemId(systemId);
            entity.setChannelType(channelType);
            entity.setChannelId(channelId);
            sourceSystemChannelMapper.insert(entity);
            return;
        }

        existing.setChannelId(channelId);
        sourceSystemChannelMapper.updateById(existing);
    }

    /**
     * Checks in order that the channel exists, that its type matches ignoring case, and that its
     * enabled flag is exactly 1. Each failure throws with the channel id.
     */
    private void validateChannelForDefault(Long channelId, String channelType) {
        MessageChannelConfigDO channel = channelConfigMapper.selectById(channelId);
        if (channel == null) {
            throw new IllegalArgumentException("默认通道不存在: " + channelId);
        }
        if (!channelType.equalsIgnoreCase(channel.getChannelType())) {
            throw new IllegalArgumentException("默认通道类型不匹配: " + channelId);
        }
        if (channel.getEnabled() == null || channel.getEnabled() != 1) {
            throw new IllegalArgumentException("默认通道未启用: " + channelId);
        }
    }

    private MessageSourceSystemDO requireSourceSystem(Long id) {
        MessageSourceSystemDO entity = sourceSystemMapper.selectById(id);
        if (entity == null) {
            throw new IllegalArgumentException("来源系统不存在: " + id);
        }
        return entity;
    }

    /**
     * Returns null when no system has this code; a blank code throws from normalizeSystemCode
     * before any query.
     */
    private MessageSourceSystemDO findBySystemCode(String systemCode) {
        LambdaQueryWrapper<MessageSourceSystemDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageSourceSystemDO::getSystemCode, normalizeSystemCode(systemCode));
        return sourceSystemMapper.selectOne(queryWrapper);
    }

    /**
     * Missing and disabled systems throw the same message, so callers cannot tell the two cases
     * apart.
     */
    private MessageSourceSystemDO requireEnabledSourceSystemEntity(String systemCode) {
        MessageSourceSystemDO entity = findBySystemCode(systemCode);
        if (entity == null || entity.getEnabled() == null || entity.getEnabled() != 1) {
            throw new IllegalArgumentException("来源系统未登记或已停用: " + normalizeSystemCode(systemCode));
        }
        return entity;
    }

    /**
     * Example: " CRM-App " becomes "crm-app". Locale.ROOT keeps the lower-casing independent of
     * the server's default locale.
     */
    private String normalizeSystemCode(String systemCode) {
        if (!StringUtils.hasText(systemCode)) {
            throw new IllegalArgumentException("来源系统标识不能为空");
        }
        return systemCode.trim().toLowerCase(Locale.ROOT);
    }
}
