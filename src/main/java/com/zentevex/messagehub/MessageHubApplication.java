/*
 * Sets the Nacos log and snapshot path system properties before Spring Boot starts. Each path
 * points to a directory under the working directory, and that directory is created first. A value
 * already set, for example with -D, is kept unless it is blank.
 */
package com.zentevex.messagehub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * MessageHub 启动类。
 */
@SpringBootApplication
public class MessageHubApplication {

    public static void main(String[] args) {
        // This runs first so the properties are already in place when the application context
        // starts.
        configureNacosRuntimePaths();
        SpringApplication.run(MessageHubApplication.class, args);
    }

    /**
     * 未配置时，将 Nacos 日志和快照目录指向当前工作目录下的本地目录。
     */
    private static void configureNacosRuntimePaths() {
        // Both paths are resolved, and their directories created, before the presence check runs.
        // So the directories are made even when the property is already set.
        configurePathIfAbsent("JM.LOG.PATH", resolveRuntimePath("logs", true));
        configurePathIfAbsent("JM.SNAPSHOT.PATH", resolveRuntimePath("nacos-snapshot", false));
    }

    /**
     * 在当前工作目录下创建运行目录（可选附带 nacos 子目录），并返回其绝对路径。
     */
    private static String resolveRuntimePath(String child, boolean includeNacosDir) {
        // For example, user.dir /opt/app with child "logs" gives /opt/app/logs; with
        // includeNacosDir it also creates /opt/app/logs/nacos but still returns only
        // /opt/app/logs.
        Path path = Paths.get(System.getProperty("user.dir"), child);
        try {
            // createDirectories succeeds when the directory already exists, so repeated starts
            // work. Any IOException aborts startup as an IllegalStateException.
            Files.createDirectories(path);
            if (includeNacosDir) {
                Files.createDirectories(path.resolve("nacos"));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare runtime directory: " + path, exception);
        }
        return path.toAbsolutePath().toString();
    }

    private static void configurePathIfAbsent(String key, String value) {
        String currentValue = System.getProperty(key);
        // A value that is only whitespace counts as unset and is overwritten.
        if (currentValue == null || currentValue.trim().isEmpty()) {
            System.setProperty(key, value);
        }
    }
}
