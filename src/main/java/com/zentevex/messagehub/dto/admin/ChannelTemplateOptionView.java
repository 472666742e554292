package com.zentevex.messagehub.dto.admin;

import java.util.List;

import lombok.Data;

@Data
public class ChannelTemplateOptionView {

    private Long id;

    private String templateCode;

    private String templateName;

    private String channelType;

    private String contentPattern;

    private List<String> placeholders;
}
