/*
 * Exposes channel configuration and SMS template administration as JSON endpoints. Each endpoint
 * hands its work to MessageChannelService and wraps the result in ApiResponse.success. Request
 * bodies are checked with @Valid before the service runs. Validation, conversion and service
 * exceptions become error envelopes in the global exception handler, so no endpoint catches
 * anything itself. Literal paths such as "/templates" and "/sms-templates" win over the "/{id}"
 * pattern in Spring's matching, so they do not collide.
 */
package com.zentevex.messagehub.controller;

import com.zentevex.messagehub.dto.admin.ChannelConfigSaveRequest;
import com.zentevex.messagehub.dto.admin.ChannelConfigTestRequest;
import com.zentevex.messagehub.dto.admin.ChannelConfigView;
import com.zentevex.messagehub.dto.admin.ChannelSmsTemplateSaveRequest;
import com.zentevex.messagehub.dto.admin.ChannelSmsTemplateStatusUpdateRequest;
import com.zentevex.messagehub.dto.admin.ChannelSmsTemplateView;
import com.zentevex.messagehub.dto.admin.ChannelStatusUpdateRequest;
import com.zentevex.messagehub.dto.admin.ChannelTemplateOptionView;
import com.zentevex.messagehub.dto.common.ApiResponse;
import com.zentevex.messagehub.service.channel.MessageChannelService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * MessageHub 通道管理接口。
 */
@Validated
@RestController
@RequestMapping("/admin/api/channels")
public class MessageChannelAdminController {

    private final MessageChannelService messageChannelService;

    public MessageChannelAdminController(MessageChannelService messageChannelService) {
        this.messageChannelService = messageChannelService;
    }

    @GetMapping
    public ApiResponse<List<ChannelConfigView>> listChannels() {
        return ApiResponse.success(messageChannelService.listChannels());
    }

    @GetMapping("/templates")
    public ApiResponse<List<ChannelTemplateOptionView>> listTemplates(@RequestParam(required = false) String channelType) {
        // channelType is optional; when absent, null is passed on and the service decides how to
        // filter.
        return ApiResponse.success(messageChannelService.listEnabledTemplates(channelType));
    }

    @GetMapping("/sms-templates")
    public ApiResponse<List<ChannelSmsTemplateView>> listSmsTemplates() {
        return ApiResponse.success(messageChannelService.listSmsTemplates());
    }

    @PostMapping("/sms-templates")
    public ApiResponse<ChannelSmsTemplateView> createSmsTemplate(@Valid @RequestBody ChannelSmsTemplateSaveRequest request) {
        // Create and update share ChannelSmsTemplateSaveRequest, so its constraints apply to both;
        // on update the path id selects the record.
        return ApiResponse.success("模板创建成功", messageChannelService.createSmsTemplate(request));
    }

    @PutMapping("/sms-templates/{id}")
    public ApiResponse<ChannelSmsTemplateView> updateSmsTemplate(@PathVariable Long id,
                                                                 @Valid @RequestBody ChannelSmsTemplateSaveRequest request) {
        return ApiResponse.success("模板更新成功", messageChannelService.updateSmsTemplate(id, request));
    }

    @PostMapping("/sms-templates/{id}/status")
    public ApiResponse<ChannelSmsTemplateView> updateSmsTemplateStatus(@PathVariable Long id,
                                                                       @Valid @RequestBody ChannelSmsTemplateStatusUpdateRequest request) {
        // Only the enabled flag is forwarded, after the body has passed validation.
        return ApiResponse.success("模板状态更新成功", messageChannelService.updateSmsTemplateStatus(id, request.getEnabled()));
    }

    @GetMapping("/{id}")
    public ApiResponse<ChannelConfigView> getChannel(@PathVariable Long id) {
        return ApiResponse.success(messageChannelService.getChannel(id));
    }

    @PostMapping
    public ApiResponse<ChannelConfigView> createChannel(@Valid @RequestBody ChannelConfigSaveRequest request) {
        // The write endpoints return the saved view together with a fixed success message that the
        // admin page can show.
        return ApiResponse.success("创建成功", messageChannelService.createChannel(request));
    }

    @PutMapping("/{id}")
    public ApiResponse<ChannelConfigView> updateChannel(@PathVariable Long id,
                                                        @Valid @RequestBody ChannelConfigSaveRequest request) {
        // The same request type as create; the path id, not the body, decides which channel is
        // changed.
        return ApiResponse.success("更新成功", messageChannelService.updateChannel(id, request));
    }

    @PostMapping("/{id}/status")
    public ApiResponse<ChannelConfigView> updateStatus(@PathVariable Long id,
                                                       @Valid @RequestBody ChannelStatusUpdateRequest request) {
        // Toggles the channel through its own small request type instead of resubmitting the whole
        // configuration.
        return ApiResponse.success("状态更新成功", messageChannelService.updateChannelStatus(id, request.getEnabled()));
    }

    @PostMapping("/{id}/health-check")
    public ApiResponse<ChannelConfigView> runHealthCheck(@PathVariable Long id) {
        // POST because the check runs now; its outcome comes back inside the returned channel
        // view.
        return ApiResponse.success("检测完成", messageChannelService.runHealthCheck(id));
    }

    @PostMapping("/test-send")
    public ApiResponse<String> testSend(@Valid @RequestBody ChannelConfigTestRequest request) {
        // Returns the service's String result as data with the default message, unlike the other
        // write endpoints.
        return ApiResponse.success(messageChannelService.sendTest(request));
    }

}
