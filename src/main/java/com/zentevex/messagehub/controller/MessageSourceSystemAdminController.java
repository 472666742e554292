/*
 * Exposes source-system administration (list, get, create, update and enable/disable) as JSON
 * endpoints. Each endpoint hands its work to MessageSourceSystemService and wraps the result in
 * ApiResponse.success. Bodies are checked with @Valid before the service runs. Validation,
 * conversion and service exceptions become error envelopes in the global exception handler, so
 * these methods contain no error handling. Write endpoints return the saved view with a fixed
 * success message.
 */
package com.zentevex.messagehub.controller;

import com.zentevex.messagehub.dto.admin.SourceSystemSaveRequest;
import com.zentevex.messagehub.dto.admin.SourceSystemStatusUpdateRequest;
import com.zentevex.messagehub.dto.admin.SourceSystemView;
import com.zentevex.messagehub.dto.common.ApiResponse;
import com.zentevex.messagehub.service.source.MessageSourceSystemService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 来源系统管理接口。
 */
@Validated
@RestController
@RequestMapping("/admin/api/source-systems")
public class MessageSourceSystemAdminController {

    private final MessageSourceSystemService sourceSystemService;

    public MessageSourceSystemAdminController(MessageSourceSystemService sourceSystemService) {
        this.sourceSystemService = sourceSystemService;
    }

    @GetMapping
    public ApiResponse<List<SourceSystemView>> listSourceSystems() {
        return ApiResponse.success(sourceSystemService.listSourceSystems());
    }

    @GetMapping("/{id}")
    public ApiResponse<SourceSystemView> getSourceSystem(@PathVariable Long id) {
        return ApiResponse.success(sourceSystemService.getSourceSystem(id));
    }

    @PostMapping
    public ApiResponse<SourceSystemView> createSourceSystem(@Valid @RequestBody SourceSystemSaveRequest request) {
        // Create and update share SourceSystemSaveRequest, so its constraints apply equally to
        // both.
        return ApiResponse.success("来源系统创建成功", sourceSystemService.createSourceSystem(request));
    }

    @PutMapping("/{id}")
    public ApiResponse<SourceSystemView> updateSourceSystem(@PathVariable Long id,
                                                            @Valid @RequestBody SourceSystemSaveRequest request) {
        return ApiResponse.success("来源系统更新成功", sourceSystemService.updateSourceSystem(id, request));
    }

    @PostMapping("/{id}/status")
    public ApiResponse<SourceSystemView> updateSourceSystemStatus(@PathVariable Long id,
                                                                  @Valid @RequestBody SourceSystemStatusUpdateRequest request) {
        // The status change uses its own request type and forwards only the enabled flag, so the
        // rest of the record is left as it is.
        return ApiResponse.success("来源系统状态更新成功", sourceSystemService.updateSourceSystemStatus(id, request.getEnabled()));
    }
}
