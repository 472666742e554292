CREATE TABLE IF NOT EXISTS message_source_system (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    system_code VARCHAR(64) NOT NULL,
    system_name VARCHAR(100) NOT NULL,
    enabled TINYINT NOT NULL DEFAULT 1,
    remark VARCHAR(255),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_message_source_system_code (system_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS message_source_system_channel (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    system_id BIGINT NOT NULL,
    channel_type VARCHAR(16) NOT NULL,
    channel_id BIGINT NOT NULL,
    UNIQUE KEY uk_message_source_system_channel (system_id, channel_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
