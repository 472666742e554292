/*
 * Redirects both admin entry paths to the static index.html. The "redirect:" prefix makes Spring
 * send a redirect instead of resolving a view.
 */
package com.zentevex.messagehub.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * MessageHub 管理页入口控制器。
 */
@Controller
public class MessageHubAdminPageController {

    @GetMapping({"/messagehub-admin", "/messagehub-admin/"})
    public String index() {
        return "redirect:/messagehub-admin/index.html";
    }
}
