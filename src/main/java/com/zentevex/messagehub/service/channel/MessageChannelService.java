/*
 * Manages email and SMS channel configurations and SMS templates, and routes outgoing email and
 * SMS through the configured channels. Admin operations validate a request against the matching
 * provider, persist the row with its secret settings encrypted, and optionally run a provider
 * health check whose result is written back to the same row. Dispatch first picks a channel (an
 * explicit id, then the source system's default, then the best enabled channel of the type). SMS
 * sends then check that the template is enabled, bound to that channel or unbound, and that all
 * its placeholders have values, before handing off to the provider. Per channel type, enabling or
 * saving a channel keeps the default flag on one enabled row where the code can arrange it.
 */
package com.zentevex.messagehub.service.channel;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentevex.messagehub.config.MessageChannelProperties;
import com.zentevex.messagehub.dto.admin.ChannelConfigSaveRequest;
import com.zentevex.messagehub.dto.admin.ChannelConfigTestRequest;
import com.zentevex.messagehub.dto.admin.ChannelConfigView;
import com.zentevex.messagehub.dto.admin.ChannelSmsTemplateSaveRequest;
import com.zentevex.messagehub.dto.admin.ChannelSmsTemplateView;
import com.zentevex.messagehub.dto.admin.ChannelTemplateOptionView;
import com.zentevex.messagehub.entity.MessageChannelConfigDO;
import com.zentevex.messagehub.entity.PushTemplateDO;
import com.zentevex.messagehub.enums.ChannelHealthStatusEnum;
import com.zentevex.messagehub.enums.ChannelProviderCodeEnum;
import com.zentevex.messagehub.enums.ChannelTypeEnum;
import com.zentevex.messagehub.mapper.MessageChannelConfigMapper;
import com.zentevex.messagehub.mapper.PushTemplateMapper;
import com.zentevex.messagehub.model.ChannelHealthCheckResult;
import com.zentevex.messagehub.model.ManagedChannelConfig;
import com.zentevex.messagehub.model.SmsDispatchRequest;
import com.zentevex.messagehub.model.SmsSendResult;
import com.zentevex.messagehub.service.channel.email.EmailChannelProvider;
import com.zentevex.messagehub.service.channel.sms.SmsChannelProvider;
import com.zentevex.messagehub.service.source.MessageSourceSystemService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Stateless apart from its injected collaborators, so one instance serves all callers; every read
 * of a channel row goes back to the mapper rather than a cache.
 */
@Service
public class MessageChannelService {

    /**
     * Group 1 captures the name between "${" and "}", which may not itself contain braces; for
     * "Code ${code}, valid ${min} min" the matches yield "code" and "min".
     */
    private static final Pattern TEMPLATE_PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^{}]+)}");
    /**
     * The 52 upper- and lower-case ASCII letters, used to fill every position of a generated
     * template code after the first two.
     */
    private static final char[] TEMPLATE_CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    /**
     * Generated template codes are always exactly this many characters, including the two forced
     * letters.
     */
    private static final int TEMPLATE_CODE_LENGTH = 16;
    /**
     * One generator is shared by code generation and the shuffle step.
     */
    private static final SecureRandom TEMPLATE_CODE_RANDOM = new SecureRandom();

    private final MessageChannelConfigMapper channelConfigMapper;
    private final PushTemplateMapper pushTemplateMapper;
    private final ObjectMapper objectMapper;
    private final ChannelCryptoService cryptoService;
    private final ChannelEnvironmentService environmentService;
    private final MessageChannelProperties properties;
    /**
     * Spring injects every provider bean of each type; the resolve methods take the first whose
     * supports() accepts the code, so list order decides which provider wins if two accept the
     * same code.
     */
    private final List<EmailChannelProvider> emailProviders;
    private final List<SmsChannelProvider> smsProviders;
    private final MessageSourceSystemService sourceSystemService;

    public MessageChannelService(MessageChannelConfigMapper channelConfigMapper,
                                 PushTemplateMapper pushTemplateMapper,
                                 ObjectMapper objectMapper,
                                 ChannelCryptoService cryptoService,
                                 ChannelEnvironmentService environmentService,
                                 MessageChannelProperties properties,
                                 List<EmailChannelProvider> emailProviders,
                                 List<SmsChannelProvider> smsProviders,
                                 MessageSourceSystemService sourceSystemService) {
        this.channelConfigMapper = channelConfigMapper;
        this.pushTemplateMapper = pushTemplateMapper;
        this.objectMapper = objectMapper;
        this.cryptoService = cryptoService;
        this.environmentService = environmentService;
        this.properties = properties;
        this.emailProviders = emailProviders;
        this.smsProviders = smsProviders;
        this.sourceSystemService = sourceSystemService;
    }

    /**
     * Rows come back in ascending id order, and each goes through toView, which decrypts the
     * stored secrets only to mask them.
     */
    public List<ChannelConfigView> listChannels() {
        return listChannelEntities().stream().map(this::toView).toList();
    }

    /**
     * A blank type lists enabled templates of every channel type; otherwise the code is normalised
     * through the enum before querying, so a lower-case type reaches the mapper in canonical form.
     */
    public List<ChannelTemplateOptionView> listEnabledTemplates(String channelType) {
        List<PushTemplateDO> templates;
        if (StringUtils.hasText(channelType)) {
            String normalizedChannelType = ChannelTypeEnum.fromCode(channelType).getCode();
            templates = pushTemplateMapper.selectEnabledByChannelType(normalizedChannelType);
        } else {
            templates = pushTemplateMapper.selectEnabledTemplates();
        }
        // Sorting by id, with null ids last, gives the option list a stable order whatever order
        // the mapper returns.
        return templates.stream()
                .sorted(Comparator.comparing(PushTemplateDO::getId, Comparator.nullsLast(Long::compareTo)))
                .map(this::toTemplateOptionView)
                .toList();
    }

    /**
     * Lists SMS templates whatever their enabled flag, each with the name of its bound channel.
     */
    public List<ChannelSmsTemplateView> listSmsTemplates() {
        List<PushTemplateDO> templates = pushTemplateMapper.selectByChannelType(ChannelTypeEnum.SMS.getCode());
        // Distinct non-null channel ids are gathered so the bound channels load in one batch query
        // instead of one lookup per template.
        Set<Long> channelIds = new LinkedHashSet<>();
        for (PushTemplateDO template : templates) {
            if (template.getChannelId() != null) {
                channelIds.add(template.getChannelId());
            }
        }
        Map<Long, MessageChannelConfigDO> channelMap = fetchChannelMap(channelIds);
        return templates.stream()
                .sorted(Comparator.comparing(PushTemplateDO::getId, Comparator.nullsLast(Long::compareTo)))
                .map(template -> toSmsTemplateView(template, channelMap.get(template.getChannelId())))
                .toList();
    }

    /**
     * Throws IllegalArgumentException through requireChannel when no row has this id.
     */
    public ChannelConfigView getChannel(Long id) {
        return toView(requireChannel(id));
    }

    @Transactional
    public ChannelSmsTemplateView createSmsTemplate(ChannelSmsTemplateSaveRequest request) {
        PushTemplateDO entity = new PushTemplateDO();
        // A null currentId means any existing template with the resolved code counts as a
        // duplicate.
        applySmsTemplateRequest(entity, request, null);
        pushTemplateMapper.insert(entity);
        // The insert writes the generated key back into entity, and the row is read again so the
        // view shows what was stored.
        return buildSmsTemplateView(requireSmsTemplate(entity.getId()));
    }

    @Transactional
    public ChannelSmsTemplateView updateSmsTemplate(Long id, ChannelSmsTemplateSaveRequest request) {
        PushTemplateDO entity = requireSmsTemplate(id);
        // Passing the template's own id lets the uniqueness check accept the code the template
        // already owns.
        applySmsTemplateRequest(entity, request, id);
        pushTemplateMapper.updateById(entity);
        return buildSmsTemplateView(requireSmsTemplate(id));
    }

    @Transactional
    public ChannelSmsTemplateView updateSmsTemplateStatus(Long id, boolean enabled) {
        PushTemplateDO entity = requireSmsTemplate(id);
        // Only the enable flag changes; code, binding and pattern stay as stored.
        entity.setIsEnable(enabled ? 1 : 0);
        pushTemplateMapper.updateById(entity);
        return buildSmsTemplateView(requireSmsTemplate(id));
    }

    @Transactional
    public ChannelConfigView createChannel(ChannelConfigSaveRequest request) {
        // Rejects a provider that belongs to another channel type before anything is built or
        // written.
        validateProvider(request.getChannelType(), request.getProviderCode());

        MessageChannelConfigDO entity = new MessageChannelConfigDO();
        // With no existing entity the secret settings start empty, so only the secrets in the
        // request are stored.
        applyRequest(entity, request, null);
        channelConfigMapper.insert(entity);

        // A channel saved as disabled skips the check and keeps the UNKNOWN status applyRequest
        // gave it.
        if (Boolean.TRUE.equals(request.getEnabled())) {
            persistHealth(entity, checkHealth(buildManagedChannel(entity)));
        }
        return toView(requireChannel(entity.getId()));
    }

    @Transactional
    public ChannelConfigView updateChannel(Long id, ChannelConfigSaveRequest request) {
        MessageChannelConfigDO entity = requireChannel(id);
        validateProvider(request.getChannelType(), request.getProviderCode());
        // The loaded row doubles as existingEntity so blank secret fields in the request keep
        // their stored values.
        applyRequest(entity, request, entity);
        channelConfigMapper.updateById(entity);

        if (Boolean.TRUE.equals(request.getEnabled())) {
            persistHealth(entity, checkHealth(buildManagedChannel(entity)));
        } else {
            // markUnknown only changes fields in memory, hence the explicit second update that
            // follows.
            markUnknown(entity, "通道已停用");
            channelConfigMapper.updateById(entity);
        }
        return toView(requireChannel(id));
    }

    @Transactional
    public ChannelConfigView updateChannelStatus(Long id, boolean enabled) {
        MessageChannelConfigDO entity = requireChannel(id);
        // Disabling also drops the default flag, so a disabled row is never left as the type's
        // default.
        entity.setEnabled(enabled ? 1 : 0);
        if (!enabled) {
            entity.setIsDefault(0);
            markUnknown(entity, "通道已停用");
        } else {
            // When no other enabled row of this type is default, stale default flags on other rows
            // are cleared first, so after this step at most this channel carries the flag among
            // the type's rows.
            if (!existsEnabledDefault(entity.getChannelType(), id)) {
                clearDefaultByChannelType(entity.getChannelType(), id);
                entity.setIsDefault(1);
            }
            // persistHealth saves the whole entity, including the enabled and default changes
            // above.
            persistHealth(entity, checkHealth(buildManagedChannel(entity)));
        }
        // This write covers the disable branch, which has no persistHealth call of its own.
        channelConfigMapper.updateById(entity);
        return toView(requireChannel(id));
    }

    /**
     * Runs the check even for a disabled channel and stores the result on the row.
     */
    public ChannelConfigView runHealthCheck(Long id) {
        MessageChannelConfigDO entity = requireChannel(id);
        persistHealth(entity, checkHealth(buildManagedChannel(entity)));
        return toView(requireChannel(id));
    }

    /**
     * Checks every enabled channel of every type; each result is written as it completes, so
     * results already saved remain if a later provider call throws.
     */
    public void runStartupHealthChecks() {
        for (MessageChannelConfigDO entity : listEnabledChannelEntities()) {
            persistHealth(entity, checkHealth(buildManagedChannel(entity)));
        }
    }

    @Transactional
    public void bootstrapMockChannelsIfNecessary() {
        // Does nothing unless auto-bootstrap is switched on in the properties and the environment
        // service reports a development environment.
        if (!properties.getMock().isAutoBootstrap() || !environmentService.isDevelopmentEnvironment()) {
            return;
        }
        ensureMockChannel(ChannelTypeEnum.SMS, ChannelProviderCodeEnum.MOCK_SMS, "开发环境 Mock 短信通道");
        ensureMockChannel(ChannelTypeEnum.EMAIL, ChannelProviderCodeEnum.MOCK_EMAIL, "开发环境 Mock 邮件通道");
    }

    public String sendTest(ChannelConfigTestRequest request) {
        // Uses exactly the requested channel, enabled or not, without the source-system or
        // fallback selection used for real dispatch.
        ManagedChannelConfig channelConfig = buildManagedChannel(requireChannel(request.getChannelId()));
        ChannelTypeEnum channelType = ChannelTypeEnum.fromCode(channelConfig.entity().getChannelType());

        if (channelType == ChannelTypeEnum.EMAIL) {
            // A blank subject or body is replaced with fixed test text so a bare receiver is
            // enough for an email test.
            String subject = StringUtils.hasText(request.getSubject()) ? request.getSubject() : "MessageHub 测试邮件";
            String content = StringUtils.hasText(request.getContent()) ? request.getContent() : "这是一封来自 MessageHub 的测试邮件。";
            resolveEmailProvider(channelConfig.entity().getProviderCode())
                    .send(channelConfig, request.getReceiver(), subject, content);
            return "邮件测试发送成功";
        }

        // Any non-email channel type takes the SMS path below.
        SmsDispatchRequest smsDispatchRequest = new SmsDispatchRequest();
        smsDispatchRequest.setReceiver(request.getReceiver());
        PushTemplateDO template = requireEnabledTemplate(request.getTemplateCode());
        validateTemplateChannelBinding(template, channelConfig.entity().getId());
        // The parameters are copied so validation and rendering never change the caller's map, and
        // a null map becomes an empty one.
        Map<String, Object> templateParams = request.getTemplateParams() == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(request.getTemplateParams());
        // Must run before rendering: a pattern whose placeholder has no non-blank value is
        // rejected instead of being sent with "${...}" left in the text.
        validateTemplateParams(template, templateParams);
        smsDispatchRequest.setTemplateCode(template.getTemplateCode());
        smsDispatchRequest.setTemplateParams(templateParams);
        smsDispatchRequest.setContent(renderTemplateContent(template.getContentPattern(), templateParams));
        // The provider code is compared ignoring case; for this provider a blank template
        // externalId throws, while the other providers only pass one on when it is set.
        if (ChannelProviderCodeEnum.SPUG.getCode().equalsIgnoreCase(channelConfig.entity().getProviderCode())) {
            smsDispatchRequest.setTemplateExternalId(requireTemplateExternalId(template));
        } else if (StringUtils.hasText(template.getExternalId())) {
            smsDispatchRequest.setTemplateExternalId(template.getExternalId());
        }
        // Rendering yields an empty string when the template pattern is blank, so this fallback
        // keeps the test message from being empty.
        if (!StringUtils.hasText(smsDispatchRequest.getContent())) {
            smsDispatchRequest.setContent("这是一条来自 MessageHub 的测试短信。");
        }
        SmsSendResult sendResult = resolveSmsProvider(channelConfig.entity().getProviderCode())
                .send(channelConfig, smsDispatchRequest);
        // The reply text carries the provider's request id when there is one, otherwise its
        // message.
        return buildSmsTestSendMessage(sendResult);
    }

    public void sendEmail(String to, String subject, String content) {
        // No channel id and no source system, so the active email channel of the type is used.
        sendEmail(to, subject, content, null);
    }

    public void sendEmail(String to, String subject, String content, Long channelId) {
        ManagedChannelConfig channelConfig = resolveDispatchChannel(ChannelTypeEnum.EMAIL, channelId, null);
        resolveEmailProvider(channelConfig.entity().getProviderCode()).send(channelConfig, to, subject, content);
    }

    /**
     * A non-blank source system must be enabled, and its default email channel is preferred when
     * no channel id is given.
     */
    public void sendEmail(String to, String subject, String content, Long channelId, String sourceSystem) {
        ManagedChannelConfig channelConfig = resolveDispatchChannel(ChannelTypeEnum.EMAIL, channelId, sourceSystem);
        resolveEmailProvider(channelConfig.entity().getProviderCode()).send(channelConfig, to, subject, content);
    }

    /**
     * Changes the caller's request in place: code, parameters, external id and, when blank, the
     * content are filled in before it reaches the provider.
     */
    public void sendSms(SmsDispatchRequest request) {
        ManagedChannelConfig channelConfig = resolveDispatchChannel(ChannelTypeEnum.SMS, request.getChannelId(), request.getSourceSystem());
        // The code lookup trims and requires the template to be enabled; it does not by itself
        // confirm the template is an SMS one.
        PushTemplateDO template = requireEnabledTemplate(request.getTemplateCode());
        validateTemplateChannelBinding(template, channelConfig.entity().getId());
        Map<String, Object> templateParams = request.getTemplateParams() == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(request.getTemplateParams());
        validateTemplateParams(template, templateParams);
        request.setTemplateCode(template.getTemplateCode());
        request.setTemplateParams(templateParams);
        // Content the caller supplied wins over the rendered pattern; only a blank content is
        // replaced by the rendering.
        if (!StringUtils.hasText(request.getContent())) {
            request.setContent(renderTemplateContent(template.getContentPattern(), templateParams));
        }
        if (ChannelProviderCodeEnum.SPUG.getCode().equalsIgnoreCase(channelConfig.entity().getProviderCode())) {
            request.setTemplateExternalId(requireTemplateExternalId(template));
        } else if (StringUtils.hasText(template.getExternalId())) {
            request.setTemplateExternalId(template.getExternalId());
        }
        resolveSmsProvider(channelConfig.entity().getProviderCode()).send(channelConfig, request);
    }

    private ChannelHealthCheckResult checkHealth(ManagedChannelConfig channelConfig) {
        // Any type other than EMAIL goes to the SMS providers.
        ChannelTypeEnum channelType = ChannelTypeEnum.fromCode(channelConfig.entity().getChannelType());
        if (channelType == ChannelTypeEnum.EMAIL) {
            return resolveEmailProvider(channelConfig.entity().getProviderCode()).checkHealth(channelConfig);
        }
        return resolveSmsProvider(channelConfig.entity().getProviderCode()).checkHealth(channelConfig);
    }

    /**
     * On create target and existingEntity are both unset; on update the same row is passed as
     * both, so its id and stored secrets feed the validation and the merge.
     */
    private void applyRequest(MessageChannelConfigDO target, ChannelConfigSaveRequest request, MessageChannelConfigDO existingEntity) {
        ChannelTypeEnum channelType = ChannelTypeEnum.fromCode(request.getChannelType());
        ChannelProviderCodeEnum provider = ChannelProviderCodeEnum.fromCode(request.getProviderCode());
        boolean enabled = Boolean.TRUE.equals(request.getEnabled());
        // A channel can only be saved as default when it is also saved as enabled.
        boolean isDefault = enabled && Boolean.TRUE.equals(request.getIsDefault());
        // Plain config is replaced wholesale by the request's map, while secret settings are
        // merged with the stored ones.
        Map<String, Object> mergedConfig = request.getConfig() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(request.getConfig());
        Map<String, Object> mergedSecretConfig = mergeSecretConfig(existingEntity, request.getSecretConfig());
        // Validation runs on the merged maps and the requested type and provider (a new target has
        // none yet) before any field of target is written. A validation failure leaves the entity
        // unchanged.
        MessageChannelConfigDO candidate = new MessageChannelConfigDO();
        candidate.setId(target.getId());
        candidate.setChannelType(channelType.getCode());
        candidate.setProviderCode(provider.getCode());
        ManagedChannelConfig managedChannelConfig = new ManagedChannelConfig(candidate, mergedConfig, mergedSecretConfig);

        if (channelType == ChannelTypeEnum.EMAIL) {
            resolveEmailProvider(provider.getCode()).validate(managedChannelConfig);
        } else {
            resolveSmsProvider(provider.getCode()).validate(managedChannelConfig);
        }

        target.setChannelType(channelType.getCode());
        target.setProviderCode(provider.getCode());
        // The request must carry a channel name; it is stored trimmed.
        target.setChannelName(request.getChannelName().trim());
        target.setConfigJson(writeJson(mergedConfig));
        target.setSecretJson(writeSecretJson(mergedSecretConfig));
        target.setEnabled(enabled ? 1 : 0);
        target.setIsDefault(isDefault ? 1 : 0);
        target.setRemark(StringUtils.hasText(request.getRemark()) ? request.getRemark().trim() : null);
        // An update keeps the last recorded health; only a row with none yet starts as UNKNOWN.
        if (target.getHealthStatus() == null) {
            target.setHealthStatus(ChannelHealthStatusEnum.UNKNOWN.getCode());
        }

        // Requested default clears the flag on every other row of the type; for a new row no id is
        // excluded, which is harmless because the row is inserted only after this.
        if (isDefault) {
            clearDefaultByChannelType(channelType.getCode(), existingEntity == null ? null : existingEntity.getId());
        } else if (enabled && !existsEnabledDefault(channelType.getCode(), existingEntity == null ? null : existingEntity.getId())) {
            clearDefaultByChannelType(channelType.getCode(), existingEntity == null ? null : existingEntity.getId());
            target.setIsDefault(1);
        }
    }

    /**
     * Adds one mock channel per type and provider, idempotently.
     */
    private void ensureMockChannel(ChannelTypeEnum channelType, ChannelProviderCodeEnum providerCode, String channelName) {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageChannelConfigDO::getChannelType, channelType.getCode())
                .eq(MessageChannelConfigDO::getProviderCode, providerCode.getCode());
        // Any existing row with this type and provider, enabled or not, stops the bootstrap for
        // that pair.
        if (channelConfigMapper.selectCount(queryWrapper) > 0) {
            return;
        }

        // The mock is enabled and default only when its type has no enabled channel, so it never
        // takes the place of an enabled channel.
        boolean noEnabledChannel = countEnabledChannels(channelType.getCode()) == 0;
        MessageChannelConfigDO entity = new MessageChannelConfigDO();
        entity.setChannelType(channelType.getCode());
        entity.setProviderCode(providerCode.getCode());
        entity.setChannelName(channelName);
        // The plain config holds only an environment marker and no secrets are stored; health
        // stays UNKNOWN until a check runs.
        entity.setConfigJson(writeJson(Collections.singletonMap("environment", "dev")));
        entity.setSecretJson(null);
        entity.setEnabled(noEnabledChannel ? 1 : 0);
        entity.setIsDefault(noEnabledChannel ? 1 : 0);
        entity.setHealthStatus(ChannelHealthStatusEnum.UNKNOWN.getCode());
        entity.setHealthMessage("待检测");
        entity.setRemark("开发环境自动补齐的 Mock 通道");
        channelConfigMapper.insert(entity);
    }

    private MessageChannelConfigDO requireChannel(Long id) {
        MessageChannelConfigDO entity = channelConfigMapper.selectById(id);
        if (entity == null) {
            throw new IllegalArgumentException("通道不存在: " + id);
        }
        return entity;
    }

    /**
     * A template of another channel type is reported the same way as a missing one.
     */
    private PushTemplateDO requireSmsTemplate(Long id) {
        PushTemplateDO entity = pushTemplateMapper.selectById(id);
        if (entity == null || !ChannelTypeEnum.SMS.getCode().equalsIgnoreCase(entity.getChannelType())) {
            throw new IllegalArgumentException("短信模板不存在: " + id);
        }
        return entity;
    }

    private void applySmsTemplateRequest(PushTemplateDO target, ChannelSmsTemplateSaveRequest request, Long currentId) {
        // The code comes from the stored template when it has one, else from the generator.
        String templateCode = resolveSmsTemplateCode(request.getTemplateCode(), target.getTemplateCode());
        PushTemplateDO existing = pushTemplateMapper.selectByTemplateCode(templateCode);
        // On update a hit with the template's own id is allowed; on create any hit is a duplicate.
        if (existing != null && !Objects.equals(existing.getId(), currentId)) {
            throw new IllegalArgumentException("模板编码已存在: " + templateCode);
        }

        target.setTemplateCode(templateCode);
        target.setTemplateName(requireTrimmedText(request.getTemplateName(), "模板名称不能为空"));
        target.setChannelType(ChannelTypeEnum.SMS.getCode());
        // Message type and category default to 2 and 1 when the request leaves them null.
        target.setMsgType(request.getMsgType() == null ? 2 : request.getMsgType());
        target.setMsgCategory(request.getMsgCategory() == null ? 1 : request.getMsgCategory());
        // A null channel id leaves the template unbound, which later lets it be sent through any
        // SMS channel.
        target.setChannelId(requireSmsTemplateBoundChannel(request.getChannelId()));
        target.setExternalId(trimToNull(request.getExternalId()));
        target.setContentPattern(requireTrimmedText(request.getContentPattern(), "模板内容不能为空"));
        // The template is saved as enabled only when the request says true explicitly; null
        // disables it.
        target.setIsEnable(Boolean.TRUE.equals(request.getEnabled()) ? 1 : 0);
        target.setDescription(trimToNull(request.getDescription()));
    }

    /**
     * A template that already has a code keeps it, so codes never change across updates.
     */
    private String resolveSmsTemplateCode(String requestedTemplateCode, String existingTemplateCode) {
        if (StringUtils.hasText(existingTemplateCode)) {
            return existingTemplateCode;
        }
        return generateUniqueSmsTemplateCode();
    }

    private String generateUniqueSmsTemplateCode() {
        // Up to 20 random candidates are tried, each checked against the table; after 20
        // collisions an IllegalStateException asks the caller to retry.
        for (int attempt = 0; attempt < 20; attempt++) {
            String candidate = buildRandomSmsTemplateCode();
            if (pushTemplateMapper.selectByTemplateCode(candidate) == null) {
                return candidate;
            }
        }
        throw new IllegalStateException("短信模板 ID 生成失败，请重试");
    }

    /**
     * Forcing one upper-case and one lower-case letter into the first two slots, then shuffling,
     * guarantees both cases appear somewhere. E.g. 'Q' and 'm' plus 14 random letters end up at
     * random positions in the 16-character result.
     */
    private String buildRandomSmsTemplateCode() {
        char[] chars = new char[TEMPLATE_CODE_LENGTH];
        chars[0] = randomUppercaseLetter();
        chars[1] = randomLowercaseLetter();
        for (int index = 2; index < chars.length; index++) {
            chars[index] = TEMPLATE_CODE_ALPHABET[TEMPLATE_CODE_RANDOM.nextInt(TEMPLATE_CODE_ALPHABET.length)];
        }
        shuffle(chars);
        return new String(chars);
    }

    /**
     * Fisher-Yates shuffle: walking from the last index down to 1, each slot swaps with a uniform
     * index in [0, index], so for length 16 the first step picks from 0..15 and the last from
     * 0..1.
     */
    private void shuffle(char[] chars) {
        for (int index = chars.length - 1; index > 0; index--) {
            int swapIndex = TEMPLATE_CODE_RANDOM.nextInt(index + 1);
            char current = chars[index];
            chars[index] = chars[swapIndex];
            chars[swapIndex] = current;
        }
    }

    private char randomUppercaseLetter() {
        // nextInt(26) gives 0..25, so the result spans 'A' to 'Z'.
        return (char) ('A' + TEMPLATE_CODE_RANDOM.nextInt(26));
    }

    private char randomLowercaseLetter() {
        // Same arithmetic from 'a', giving 'a' to 'z'.
        return (char) ('a' + TEMPLATE_CODE_RANDOM.nextInt(26));
    }

    private ManagedChannelConfig buildManagedChannel(MessageChannelConfigDO entity) {
        // Secrets are decrypted on every call; bad stored JSON surfaces as an
        // IllegalStateException from readJsonMap.
        return new ManagedChannelConfig(entity, readJsonMap(entity.getConfigJson()), readSecretJson(entity.getSecretJson()));
    }

    private ManagedChannelConfig resolveDispatchChannel(ChannelTypeEnum channelType, Long channelId, String sourceSystem) {
        // The source system is checked even when an explicit channel id will be used, so a
        // disabled source system always fails.
        if (StringUtils.hasText(sourceSystem)) {
            sourceSystemService.requireEnabledSourceSystem(sourceSystem);
        }
        // An explicit channel id takes precedence over the source system default and the fallback
        // selection.
        if (channelId != null) {
            return selectSpecifiedChannel(channelType, channelId);
        }
        if (StringUtils.hasText(sourceSystem)) {
            Long sourceDefaultChannelId = sourceSystemService.resolveSystemDefaultChannelId(sourceSystem, channelType.getCode());
            if (sourceDefaultChannelId != null) {
                // A missing, wrong-type or disabled default channel is re-thrown as
                // IllegalStateException naming the source system, so it reads as a configuration
                // problem rather than bad input.
                try {
                    return selectSpecifiedChannel(channelType, sourceDefaultChannelId);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalStateException("来源系统默认通道不可用: " + sourceSystem + " / " + exception.getMessage(), exception);
                }
            }
        }
        // With no channel id and no source default, selection falls back to the type's enabled
        // channels.
        return selectActiveChannel(channelType);
    }

    private ManagedChannelConfig selectSpecifiedChannel(ChannelTypeEnum channelType, Long channelId) {
        MessageChannelConfigDO entity = requireChannel(channelId);
        // The type is compared ignoring case, so a row stored as "sms" still matches SMS.
        if (!channelType.getCode().equalsIgnoreCase(entity.getChannelType())) {
            throw new IllegalArgumentException("通道类型与 channelId 不匹配: " + channelId);
        }
        // Only an enabled value of exactly 1 passes; null counts as disabled.
        if (entity.getEnabled() == null || entity.getEnabled() != 1) {
            throw new IllegalArgumentException("通道已停用: " + channelId);
        }
        return buildManagedChannel(entity);
    }

    private ManagedChannelConfig selectActiveChannel(ChannelTypeEnum channelType) {
        // The list is ordered default first, then most recently updated, and that order is the
        // preference order below.
        List<MessageChannelConfigDO> enabledChannels = listEnabledChannelEntities(channelType.getCode());
        if (enabledChannels.isEmpty()) {
            throw new IllegalStateException(channelType.getCode() + " 通道尚未配置");
        }

        MessageChannelConfigDO selected = null;
        for (MessageChannelConfigDO entity : enabledChannels) {
            // UNKNOWN and any other non-UNHEALTHY status count as usable, so a never-checked
            // channel can be picked.
            if (!ChannelHealthStatusEnum.UNHEALTHY.getCode().equalsIgnoreCase(entity.getHealthStatus())) {
                selected = entity;
                break;
            }
        }
        // If every enabled channel is UNHEALTHY the first one is used anyway. E.g. [A default
        // unhealthy, B healthy] picks B; [A unhealthy, B unhealthy] picks A.
        if (selected == null) {
            selected = enabledChannels.get(0);
        }
        return buildManagedChannel(selected);
    }

    private EmailChannelProvider resolveEmailProvider(String providerCode) {
        return emailProviders.stream()
                .filter(provider -> provider.supports(providerCode))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("邮件提供商不存在: " + providerCode));
    }

    private SmsChannelProvider resolveSmsProvider(String providerCode) {
        return smsProviders.stream()
                .filter(provider -> provider.supports(providerCode))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("短信提供商不存在: " + providerCode));
    }

    private void validateProvider(String channelType, String providerCode) {
        // The enum lookups run first, then the provider's own channel type must equal the
        // requested type ignoring case.
        ChannelTypeEnum typeEnum = ChannelTypeEnum.fromCode(channelType);
        ChannelProviderCodeEnum providerCodeEnum = ChannelProviderCodeEnum.fromCode(providerCode);
        if (!providerCodeEnum.getChannelType().equalsIgnoreCase(typeEnum.getCode())) {
            throw new IllegalArgumentException("提供商与通道类型不匹配");
        }
    }

    /**
     * updateById writes every non-null field of the entity, so field changes the caller made
     * beforehand are saved together with the health result.
     */
    private void persistHealth(MessageChannelConfigDO entity, ChannelHealthCheckResult result) {
        entity.setHealthStatus(result.getStatus());
        entity.setHealthMessage(result.getMessage());
        entity.setLastHealthCheckTime(LocalDateTime.now());
        channelConfigMapper.updateById(entity);
    }

    /**
     * Only changes fields in memory; the caller must save the entity afterwards.
     */
    private void markUnknown(MessageChannelConfigDO entity, String message) {
        entity.setHealthStatus(ChannelHealthStatusEnum.UNKNOWN.getCode());
        entity.setHealthMessage(message);
        entity.setLastHealthCheckTime(LocalDateTime.now());
    }

    /**
     * Sets isDefault to 0 on every default row of the type except excludeId; a null excludeId
     * clears them all. The null entity means only the wrapper's set clause is applied.
     */
    private void clearDefaultByChannelType(String channelType, Long excludeId) {
        LambdaUpdateWrapper<MessageChannelConfigDO> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(MessageChannelConfigDO::getChannelType, channelType)
                .eq(MessageChannelConfigDO::getIsDefault, 1)
                .set(MessageChannelConfigDO::getIsDefault, 0);
        if (excludeId != null) {
            updateWrapper.ne(MessageChannelConfigDO::getId, excludeId);
        }
        channelConfigMapper.update(null, updateWrapper);
    }

    /**
     * Counts enabled default rows of the type other than excludeId; a disabled row still flagged
     * default does not count.
     */
    private boolean existsEnabledDefault(String channelType, Long excludeId) {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageChannelConfigDO::getChannelType, channelType)
                .eq(MessageChannelConfigDO::getEnabled, 1)
                .eq(MessageChannelConfigDO::getIsDefault, 1);
        if (excludeId != null) {
            queryWrapper.ne(MessageChannelConfigDO::getId, excludeId);
        }
        return channelConfigMapper.selectCount(queryWrapper) > 0;
    }

    private long countEnabledChannels(String channelType) {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageChannelConfigDO::getChannelType, channelType)
                .eq(MessageChannelConfigDO::getEnabled, 1);
        return channelConfigMapper.selectCount(queryWrapper);
    }

    /**
     * Covers all types, ordered default first, then by type, then most recently updated first.
     */
    private List<MessageChannelConfigDO> listEnabledChannelEntities() {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageChannelConfigDO::getEnabled, 1)
                .orderByDesc(MessageChannelConfigDO::getIsDefault)
                .orderByAsc(MessageChannelConfigDO::getChannelType)
                .orderByDesc(MessageChannelConfigDO::getUpdateTime);
        return channelConfigMapper.selectList(queryWrapper);
    }

    /**
     * The ordering here decides which channel selectActiveChannel prefers.
     */
    private List<MessageChannelConfigDO> listEnabledChannelEntities(String channelType) {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(MessageChannelConfigDO::getChannelType, channelType)
                .eq(MessageChannelConfigDO::getEnabled, 1)
                .orderByDesc(MessageChannelConfigDO::getIsDefault)
                .orderByDesc(MessageChannelConfigDO::getUpdateTime);
        return channelConfigMapper.selectList(queryWrapper);
    }

    private List<MessageChannelConfigDO> listChannelEntities() {
        LambdaQueryWrapper<MessageChannelConfigDO> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.orderByAsc(MessageChannelConfigDO::getId);
        return channelConfigMapper.selectList(queryWrapper);
    }

    /**
     * Ids with no matching row are simply absent from the map, so lookups for them return null.
     */
    private Map<Long, MessageChannelConfigDO> fetchChannelMap(Set<Long> channelIds) {
        if (channelIds == null || channelIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, MessageChannelConfigDO> channelMap = new LinkedHashMap<>();
        for (MessageChannelConfigDO channel : channelConfigMapper.selectBatchIds(channelIds)) {
            channelMap.put(channel.getId(), channel);
        }
        return channelMap;
    }

    private String requireTemplateExternalId(String templateCode) {
        return requireTemplateExternalId(requireEnabledTemplate(templateCode));
    }

    private PushTemplateDO requireEnabledTemplate(String templateCode) {
        // A null or whitespace-only code is rejected before any query.
        if (!StringUtils.hasText(templateCode)) {
            throw new IllegalArgumentException("短信测试必须选择模板编码");
        }
        PushTemplateDO template = pushTemplateMapper.selectByTemplateCode(templateCode.trim());
        // Only an enable flag of exactly 1 passes; a null flag counts as disabled.
        if (template == null || template.getIsEnable() == null || template.getIsEnable() != 1) {
            throw new IllegalArgumentException("模板不存在或已停用: " + templateCode);
        }
        return template;
    }

    /**
     * Requires the channel to exist and be an SMS channel, but not to be enabled.
     */
    private Long requireSmsTemplateBoundChannel(Long channelId) {
        if (channelId == null) {
            return null;
        }
        MessageChannelConfigDO boundChannel = requireChannel(channelId);
        if (!ChannelTypeEnum.SMS.getCode().equalsIgnoreCase(boundChannel.getChannelType())) {
            throw new IllegalArgumentException("绑定通道必须是短信通道: " + channelId);
        }
        return boundChannel.getId();
    }

    private boolean templateMatchesChannel(PushTemplateDO template, Long channelId) {
        // An unbound template matches every channel; a bound one matches only its own channel id.
        return template != null && (template.getChannelId() == null || Objects.equals(template.getChannelId(), channelId));
    }

    private void validateTemplateChannelBinding(PushTemplateDO template, Long channelId) {
        if (templateMatchesChannel(template, channelId)) {
            return;
        }

        // The error names the bound channel by name and id, or just the raw id when that channel
        // row no longer exists.
        MessageChannelConfigDO boundChannel = channelConfigMapper.selectById(template.getChannelId());
        String boundChannelText = boundChannel == null
                ? String.valueOf(template.getChannelId())
                : boundChannel.getChannelName() + " / ID:" + boundChannel.getId();
        throw new IllegalArgumentException("短信模板已绑定到其他通道: "
                + template.getTemplateCode() + " -> " + boundChannelText);
    }

    private String requireTemplateExternalId(PushTemplateDO template) {
        // A null or whitespace-only externalId is rejected.
        if (!StringUtils.hasText(template.getExternalId())) {
            throw new IllegalArgumentException("模板 externalId 为空: " + template.getTemplateCode());
        }
        return template.getExternalId();
    }

    private void validateTemplateParams(PushTemplateDO template, Map<String, Object> templateParams) {
        // A placeholder is missing when its key is absent or its value stringifies to blank. For
        // "Hi ${name}", {} and {"name": " "} both fail; a null value passes because String.valueOf
        // gives "null", and renderTemplateContent then substitutes an empty string.
        List<String> missingKeys = extractTemplatePlaceholders(template.getContentPattern()).stream()
                .filter(key -> !templateParams.containsKey(key) || !StringUtils.hasText(String.valueOf(templateParams.get(key))))
                .toList();
        if (!missingKeys.isEmpty()) {
            throw new IllegalArgumentException("短信模板缺少占位符参数: " + String.join("、", missingKeys));
        }
    }

    private String buildSmsTestSendMessage(SmsSendResult sendResult) {
        // The provider's request id is preferred, then its message, then a plain success text.
        if (sendResult != null && StringUtils.hasText(sendResult.getRequestId())) {
            return "短信测试发送成功，请求ID: " + sendResult.getRequestId();
        }
        if (sendResult != null && StringUtils.hasText(sendResult.getMessage())) {
            return "短信测试发送成功，平台响应: " + sendResult.getMessage();
        }
        return "短信测试发送成功";
    }

    private String renderTemplateContent(String contentPattern, Map<String, Object> templateParams) {
        if (!StringUtils.hasText(contentPattern)) {
            return "";
        }
        String rendered = contentPattern;
        // Each parameter replaces every literal "${key}" in the pattern; extra parameters change
        // nothing. E.g. "Code ${code}" with code=1234 renders "Code 1234".
        for (Map.Entry<String, Object> entry : templateParams.entrySet()) {
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            rendered = rendered.replace("${" + entry.getKey() + "}", value);
        }
        return rendered;
    }

    private Set<String> extractTemplatePlaceholders(String contentPattern) {
        if (!StringUtils.hasText(contentPattern)) {
            return Collections.emptySet();
        }
        // A LinkedHashSet keeps first-appearance order and drops repeats, so "${a}${b}${a}" yields
        // [a, b].
        Set<String> placeholders = new LinkedHashSet<>();
        Matcher matcher = TEMPLATE_PLACEHOLDER_PATTERN.matcher(contentPattern);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (StringUtils.hasText(key)) {
                // Names are trimmed before they are collected.
                placeholders.add(key.trim());
            }
        }
        return placeholders;
    }

    private Map<String, Object> mergeSecretConfig(MessageChannelConfigDO existingEntity, Map<String, String> updates) {
        // Starts from the decrypted stored secrets; on create there are none.
        Map<String, Object> existing = existingEntity == null ? new LinkedHashMap<>() : new LinkedHashMap<>(readSecretJson(existingEntity.getSecretJson()));
        if (updates == null || updates.isEmpty()) {
            return existing;
        }
        updates.forEach((key, value) -> {
            // Blank values are skipped, so leaving a secret field empty keeps the stored value.
            // Stored {k1: x, k2: y} merged with {k1: "", k2: " z "} gives {k1: x, k2: z}; keys are
            // only added or overwritten.
            if (StringUtils.hasText(value)) {
                existing.put(key, value.trim());
            }
        });
        return existing;
    }

    private String writeJson(Map<String, ?> value) {
        try {
            // A null map is written as "{}".
            return objectMapper.writeValueAsString(value == null ? Collections.emptyMap() : value);
        } catch (Exception exception) {
            throw new IllegalStateException("通道配置序列化失败", exception);
        }
    }

    private String writeSecretJson(Map<String, ?> secretValue) {
        // Empty secrets are stored as a null column rather than encrypted "{}"; readSecretJson
        // maps a blank column back to an empty map, so both round-trip to the same result.
        if (secretValue == null || secretValue.isEmpty()) {
            return null;
        }
        return cryptoService.encrypt(writeJson(secretValue));
    }

    private Map<String, Object> readJsonMap(String json) {
        // A blank column yields a fresh mutable empty map; unparsable JSON becomes an
        // IllegalStateException.
        if (!StringUtils.hasText(json)) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(json, new TypeReference<>() {
            });
        } catch (Exception exception) {
            throw new IllegalStateException("通道配置反序列化失败", exception);
        }
    }

    private Map<String, Object> readSecretJson(String encryptedJson) {
        if (!StringUtils.hasText(encryptedJson)) {
            return new LinkedHashMap<>();
        }
        // The stored value is decrypted first and the plain JSON is then parsed.
        return readJsonMap(cryptoService.decrypt(encryptedJson));
    }

    private ChannelConfigView toView(MessageChannelConfigDO entity) {
        ManagedChannelConfig managedChannelConfig = buildManagedChannel(entity);
        ChannelConfigView view = new ChannelConfigView();
        view.setId(entity.getId());
        view.setChannelType(entity.getChannelType());
        view.setProviderCode(entity.getProviderCode());
        view.setProviderName(providerLabel(entity.getProviderCode()));
        view.setChannelName(entity.getChannelName());
        // Plain config is returned as stored, while secrets appear only as masked values.
        view.setConfig(managedChannelConfig.config());
        view.setSecretConfigMask(maskSecrets(managedChannelConfig.secretConfig()));
        view.setEnabled(entity.getEnabled() != null && entity.getEnabled() == 1);
        view.setDefault(entity.getIsDefault() != null && entity.getIsDefault() == 1);
        view.setHealthStatus(entity.getHealthStatus());
        view.setHealthMessage(entity.getHealthMessage());
        view.setLastHealthCheckTime(entity.getLastHealthCheckTime());
        view.setRemark(entity.getRemark());
        view.setCreateTime(entity.getCreateTime());
        view.setUpdateTime(entity.getUpdateTime());
        return view;
    }

    private Map<String, String> maskSecrets(Map<String, Object> secretConfig) {
        if (secretConfig == null || secretConfig.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> masked = new LinkedHashMap<>();
        // Each value is stringified and then masked by the crypto service.
        secretConfig.forEach((key, value) -> masked.put(key, cryptoService.mask(String.valueOf(value))));
        return masked;
    }

    private ChannelTemplateOptionView toTemplateOptionView(PushTemplateDO template) {
        ChannelTemplateOptionView view = new ChannelTemplateOptionView();
        view.setId(template.getId());
        view.setTemplateCode(template.getTemplateCode());
        view.setTemplateName(template.getTemplateName());
        view.setChannelType(template.getChannelType());
        view.setContentPattern(template.getContentPattern());
        // The placeholder list reflects the pattern's names in first-appearance order.
        view.setPlaceholders(new ArrayList<>(extractTemplatePlaceholders(template.getContentPattern())));
        return view;
    }

    private ChannelSmsTemplateView buildSmsTemplateView(PushTemplateDO template) {
        // An unbound template skips the channel lookup; a deleted bound channel also leaves the
        // channel name null.
        MessageChannelConfigDO boundChannel = template.getChannelId() == null
                ? null
                : channelConfigMapper.selectById(template.getChannelId());
        return toSmsTemplateView(template, boundChannel);
    }

    private ChannelSmsTemplateView toSmsTemplateView(PushTemplateDO template, MessageChannelConfigDO boundChannel) {
        ChannelSmsTemplateView view = new ChannelSmsTemplateView();
        view.setId(template.getId());
        view.setTemplateCode(template.getTemplateCode());
        view.setTemplateName(template.getTemplateName());
        view.setChannelType(template.getChannelType());
        view.setMsgType(template.getMsgType());
        view.setMsgCategory(template.getMsgCategory());
        view.setChannelId(template.getChannelId());
        view.setChannelName(boundChannel == null ? null : boundChannel.getChannelName());
        view.setExternalId(template.getExternalId());
        view.setContentPattern(template.getContentPattern());
        view.setEnabled(template.getIsEnable() != null && template.getIsEnable() == 1);
        view.setDescription(template.getDescription());
        view.setPlaceholders(new ArrayList<>(extractTemplatePlaceholders(template.getContentPattern())));
        view.setCreateTime(template.getCreateTime());
        view.setUpdateTime(template.getUpdateTime());
        return view;
    }

    private String requireTrimmedText(String value, String message) {
        // A whitespace-only value counts as absent and raises the given message.
        String trimmed = trimToNull(value);
        if (!StringUtils.hasText(trimmed)) {
            throw new IllegalArgumentException(message);
        }
        return trimmed;
    }

    private String trimToNull(String value) {
        // Null and whitespace-only values both become null; anything else is trimmed.
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return value.trim();
    }

    private String providerLabel(String providerCode) {
        try {
            // A code the enum cannot resolve is shown upper-cased instead of failing the whole
            // view.
            return ChannelProviderCodeEnum.fromCode(providerCode).getLabel();
        } catch (IllegalArgumentException exception) {
            return providerCode.toUpperCase(Locale.ROOT);
        }
    }
}
